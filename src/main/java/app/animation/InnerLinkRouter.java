/*
 * Routes links inside the app to the screen they name and reports what it did as an integer code.
 * processUrl passes the link to processUrlAsInnerLink, which parses it with
 * ActivityNames.parseLink and sends it down one of three paths: a global section (contacts,
 * dialogs, settings, search and so on), an element section (dialog, feed, info or app of one user
 * or element), or a plain address opened as a web app or in the browser. Each section path first
 * asks NotificationResponseActivity whether the target tab is already active, and launches only
 * when it is not. A launch builds a descriptor (GlobalIntentInfo or ElementIntentInfo) whose
 * string extras are copied into the Intent, reuses the current activity when it already shows the
 * target, and otherwise starts a new activity. A link that carries a unique name is first resolved
 * to an element by ElementIdFetchTask, and the section path runs in its callback.
 */
package app.animation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.access.AccessChecker;
import app.marks.AllMarksFragment;
import app.marks.ChannelPage;
import app.marks.ChatSectionLinks;
import app.marks.ContactListFragment;
import app.marks.DialogsLinks;
import app.marks.ElementInfoFragment;
import app.marks.ForumFragment;
import app.marks.TalvovanHomepageFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.UserInfoFragment;
import model.Element;
import ru.talvovan.app_288000040891.ApplicationSettingsActivity;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.GlobalSearchActivity;
import ru.talvovan.app_288000040891.NotificationResponseActivity;
import ru.talvovan.app_288000040891.OneElementActivity;
import ru.talvovan.app_288000040891.OtherUserActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.ServicesFragment;
import ru.talvovan.app_288000040891.WebAppUrlActivity;
import session.SessionState;
import app.data.DataUtils;
import app.data.ElementStore;
import util.ParamParser;
import app.text.StringUtils;

/**
 * Stateless router: every member is static, and the state it reads lives in SessionState,
 * ElementStore and the activities it asks about.
 */
public class InnerLinkRouter {
	
	/**
	 * Result of buildElementIntentInfo, read by launchMinitelSection and createElementIntent; kind
	 * selects the target activity and extras become Intent string extras.
	 */
	public static class ElementIntentInfo {

		public int kind; // 3-other_user_info 4-one_element_info, 5-planet_element_url 6-browser_url
		/**
		 * Element type; throughout this router type 2 marks a user, which switches dialog, feed
		 * and info to the user screens.
		 */
		public int type;
		public int id;
		/**
		 * Every value is copied into the Intent as a string, including flags such as "true".
		 */
		public HashMap<String, String> extras;
		/**
		 * Original link; it is used as the browser address when kind is 6 and as the default app
		 * address for kind 5.
		 */
		public String url;
		/**
		 * When non-null, launchMinitelSection shows it in a Toast and opens nothing.
		 */
		public String error = null;
        
	}
	
	/**
	 * Result of buildGlobalIntentInfo; only kinds 0 to 2 are ever stored, because other section
	 * names yield null.
	 */
	public static class GlobalIntentInfo {
		
		public int kind; // 0-contacts_activity 1-application_settings_activity 2-global_search_activity
		public HashMap<String, String> extras;

	}
	
	/**
	 * Maps a section name and an element to a target kind and extras, and never returns null: an
	 * unknown name still yields an object, with kind -1 and an error. For example fullName "info"
	 * with useType 2 and useId 7 gives kind 3, the user-activity tag and UserInfoFragment's key as
	 * NPA_INTENT_LAST_INFO.
	 */
	public static ElementIntentInfo buildElementIntentInfo(String url, String fullName, final int useId, 
			final int useType, Context context, int forumSerId, int forumNumId, boolean fromPush) {
		ElementIntentInfo intentInfo = null;
		boolean elementIntentInfoHasError = false;
		
		HashMap<String, String> extras = new HashMap<String, String>();
		String lastInfo = null;
		String tag = null;
		int kind = -1;
		String error = null;
		
		// Type 2 means the target is a user, so the user screens (kind 3) are chosen instead of
		// the element screens (kind 4).
		boolean isDialogWithUser = (useType == 2);
		
		if (fullName.equals("dialog")) {
			
			if (!isDialogWithUser) {
				
				tag = StringUtils.getString(context, R.string.action_element_messages);
				// lastInfo is the tab key that isMinitelSectionOpened later checks for the same
				// section, so both must build it the same way.
				lastInfo = OneElementMessagesFragment.buildMessagesKey(useType, useId);
				kind = 4;
				
			} else {
				
				tag = StringUtils.getString(context, R.string.action_messages_with_user);
				lastInfo = ChatSectionLinks.buildUserKey(useId);
				kind = 3;
				
			}
			
		} else if (fullName.equals("feed")) {
			
			// The element's EL_CONTENT is parsed as parameters; a missing value is replaced by the
			// text "null" before parsing, so the parser always receives a string.
			final String descriptionStr = ElementStore.ElementStoreReader.getElement(useId, useType).getField("EL_CONTENT");
			final String descriptionStr2 = StringUtils.orDefault(descriptionStr, "null");
			final HashMap<String, String> descriptionParams = ParamParser.parse(descriptionStr2);
			
			// Feeds are on by default for elements but off by default for users. For example a
			// user (type 2) whose content has no feed_enabled gets "0" and therefore the error.
			String defaultForumEnabledStr = "0";
			if (!isDialogWithUser) defaultForumEnabledStr = "1";
			
			if (isDialogWithUser) {
				
				tag = StringUtils.getString(context, R.string.action_forum_with_user);
				kind = 3;
				
			} else {
				
				tag = StringUtils.getString(context, R.string.action_element_forums);
				kind = 4;
				
			}
			
			final String feedEnabledStr = StringUtils.orDefault(descriptionParams.get("feed_enabled"), defaultForumEnabledStr);
			
			// Only the exact value "1" counts as enabled; the error is recorded, but kind and
			// extras are still filled in.
			if (!feedEnabledStr.equals("1")) {
				
				error = "Канал не доступен";
				elementIntentInfoHasError = true;
				
			}
			
			// A specific forum message is added only when both parts are positive; otherwise the
			// feed opens without a target message.
			if ((forumSerId > 0) && (forumNumId > 0)) {
				
				extras.put("forum_msg_ser_id", String.valueOf(forumSerId));
				extras.put("forum_msg_num_id", String.valueOf(forumNumId));
				
			}
			
			lastInfo = ForumFragment.buildKey(useType, useId);
		
		} else if (fullName.equals("info")) {
			
			if (!isDialogWithUser) {
				
				tag = StringUtils.getString(context, R.string.action_element_info);
				lastInfo = ElementInfoFragment.buildKey(useType, useId);
				kind = 4;
				
			} else {
				
				tag = StringUtils.getString(context, R.string.action_other_user_info);
				lastInfo = UserInfoFragment.buildKey(useId);
				kind = 3;
				
			}
			
		} else if (fullName.equals("app")) {
			
			// Apps get their lastInfo later, and only when they open inside the app.
			lastInfo = null;
			kind = 5;
			
		}
		
		if (fromPush) {
			extras.put("bundle_param_from_push", String.valueOf(true));
		}
		
		// The routing extras apply only to the in-app screens 3 and 4; an unknown name leaves kind
		// at -1 and tag null, so it gets none.
		if (kind != 5) {
			
			if ((kind > 0) && (tag != null)) {
				
				// OtherUserActivity reads the start screen from user_activity and
				// OneElementActivity reads it from one_element_start_fragment, so the key follows
				// the kind.
				if (isDialogWithUser) {
					extras.put("user_activity", tag);
				} else {
					extras.put("one_element_start_fragment", tag);
				}
				
				extras.put("bundle_param_element", Element.formatParam(useType, useId));
				
				extras.put("GO_BACK_BY_DEFAULT_ONLY_TAG", String.valueOf(true));
				
			}
		
		} else { // for kind == 5
			
			// Without a session and without access to the element, the app is opened as a browser
			// link (kind 6) instead, with no web-app extras and no lastInfo.
			if (!SessionState.isSignedIn() && (!AccessChecker.hasAccess(useId, useType))) {
				
				// no access inside the app: open the link in the browser
				kind = 6;
				
			} else {
			
				final String descriptionStr = ElementStore.ElementStoreReader.getElement(useId, useType).getField("EL_CONTENT");
				final String descriptionStr2 = StringUtils.orDefault(descriptionStr, "null");
				final HashMap<String, String> descriptionParams = ParamParser.parse(descriptionStr2);
				
				final String defaultAppNameStr = "Сервис";
				
				// The content's app_name and app_url win over the defaults; the link itself is the
				// fallback address and is completed with completeUrl.
				final String appName = StringUtils.orDefault(descriptionParams.get("app_name"), defaultAppNameStr);
				final String defaultAppUrlStr = url;
				
				final String appUrlStr0 = StringUtils.orDefault(descriptionParams.get("app_url"), defaultAppUrlStr);
				final String appUrlStr = StringUtils.completeUrl(appUrlStr0);
				
				extras.put("web_app_title_param", appName);
				extras.put("web_app_start_url_param", appUrlStr);
				
				// For example type 5 and id 42 give "5:42" and the log tag "portal_app5:42".
				final String elementIdsForAppStr = String.format("%d:%d", useType, useId);
				extras.put("web_app_element_ids_param", elementIdsForAppStr);
				
				final String debugTagForAppStr = String.format("portal_app%s", elementIdsForAppStr);				
				extras.put("web_app_tag_for_log_param", debugTagForAppStr);
				
				lastInfo = WebAppUrlActivity.formatElementKey(useType, useId);
				
			}
			
		}
		
		// NPA_INTENT_LAST_INFO carries the tab key that identifies the opened screen.
		if (lastInfo != null) {
			extras.put("NPA_INTENT_LAST_INFO", lastInfo);
		}
		
		// Any kind outside 3 to 6 (only -1 reaches here) overwrites the error with the
		// unknown-action message.
		if ((kind != 3) && (kind != 4) && (kind != 5) && (kind != 6)) {
			
			intentInfo = new ElementIntentInfo();
			
			elementIntentInfoHasError = true;
			error = "Неизвестное действие";
			
		} else {
			intentInfo = new ElementIntentInfo();	
		}
		
		intentInfo.kind = kind;		
		intentInfo.type = useType;
		intentInfo.id = useId;
		
		intentInfo.extras = extras;
		
		intentInfo.url = url;
		
		// The error is copied only when a flag was raised, so a disabled feed keeps its own
		// message.
		if (elementIntentInfoHasError) {
			intentInfo.error = error;
		}
		
		return intentInfo;
	}
	
	/**
	 * Turns a GlobalIntentInfo into an explicit Intent for kinds 0 to 2 and returns null for any
	 * other kind. The extras map must be non-null; buildGlobalIntentInfo always sets it.
	 */
	public static Intent createGlobalIntent(GlobalIntentInfo globalIntentInfo, Context context) {
		
		if (globalIntentInfo == null) return null;
		
		Intent notifIntent = null;
		
		int resultCode = globalIntentInfo.kind;
		
		switch (resultCode) {
		
		case 0: // app main menu contacts
			notifIntent = new Intent(context, ContactsMainMenuActivity.class);
			break;
			
		case 1: // application settings
			notifIntent = new Intent(context, ApplicationSettingsActivity.class);
			break;
			
		case 2: // app global search touch
			notifIntent = new Intent(context, GlobalSearchActivity.class);
			break;
		
		default:
			break;
		}
		
		if (notifIntent != null) {

			// Each extra is copied as a string, so the NPA_INTENT_LAST_INFO and start-tab values
			// reach the started activity.
			Set<Map.Entry<String, String>> entries = globalIntentInfo.extras.entrySet();
			for (Map.Entry<String, String> entryItem : entries) {
				
				BundleUtils.putString(notifIntent, entryItem.getKey(), entryItem.getValue());
				
			}
			
		}
		
		return notifIntent;
	}
	
	/**
	 * Maps a global section name to a kind and extras, and returns null for an unknown name;
	 * fullName must not be null. For example "dialogs" gives kind 0 with start_tab_activity set to
	 * messages_history_fragment_code and DialogsLinks' main tag as NPA_INTENT_LAST_INFO.
	 */
	public static GlobalIntentInfo buildGlobalIntentInfo(String fullName) {
		
		GlobalIntentInfo intentInfo = null;
		
		final HashMap<String, String> extras = new HashMap<String, String>();
		String lastInfo = null;
		// Kind 0 (the contacts main-menu activity, which opens one of its tabs) is the default for
		// the tab sections; only settings and search change it.
		int kind = 0;
		
		if (fullName.equals("contacts")) {
			
			// ContactsMainMenuActivity opens the tab named by start_tab_activity, and
			// launchGlobalSection passes the same code to openTab.
			extras.put("start_tab_activity", "contacts_fragment_code");
			
			lastInfo = ContactListFragment.getMainTag();
			
		} else if (fullName.equals("dialogs")) {
			
			extras.put("start_tab_activity", "messages_history_fragment_code");
			
			lastInfo = DialogsLinks.getMainTag();
			
		} else if (fullName.equals("feeds")) {
			
			extras.put("start_tab_activity", "forums_fragment_code");
			
			lastInfo = ChannelPage.getMainTag();
				
		} else if (fullName.equals("apps")) {
			
			extras.put("start_tab_activity", "services_fragment_code");
			
			lastInfo = ServicesFragment.getTabName();
			
		} else if (fullName.equals("marks")) {
			
			extras.put("start_tab_activity", "all_marks_fragment_code");
			
			lastInfo = ServicesFragment.getTabName();
			
		} else if (fullName.equals("home")) {
			
			extras.put("start_tab_activity", "startpage_fragment_code");
			
			lastInfo = TalvovanHomepageFragment.getTabId();
			
		} else if (fullName.equals("settings")) {
			
			kind = 1;
			
			lastInfo = ApplicationSettingsActivity.getSettingsPageId();
				
		} else if (fullName.equals("search")) {
			
			kind = 2;
			
			lastInfo = GlobalSearchActivity.getScreenKey();
				
		} else {
			
			// -1 marks the name as unknown, and the check below returns null for it.
			kind = -1;
			
		}
		
		if (lastInfo != null) {
			extras.put("NPA_INTENT_LAST_INFO", lastInfo);
		}
		
		if ((kind == 0) || (kind == 1) || (kind == 2)) {
			intentInfo = new GlobalIntentInfo();
		}
		
		if (intentInfo != null) {
			intentInfo.kind = kind;
			intentInfo.extras = extras;
		}
		
		return intentInfo;
	}
	
	/**
	 * Turns an ElementIntentInfo into an Intent: kinds 3 to 5 are explicit in-app activities and
	 * kind 6 is a view action for a browser; any other kind returns null.
	 */
	public static Intent createElementIntent(ElementIntentInfo intentInfo, Context context) {
		
		if (intentInfo == null) return null;
		
		Intent elementIntent = null;
		
		int resultCode = intentInfo.kind;
		
		switch (resultCode) {
		
		case 3: // app users sections touch
			elementIntent = new Intent(context, OtherUserActivity.class);
			break;
			
		case 4: // app planet sections touch
			elementIntent = new Intent(context, OneElementActivity.class);
			break;
			
		case 5: // service planet url
			elementIntent = new Intent(context, WebAppUrlActivity.class);
			break;
			
		case 6: // service other url
			
			// The browser address is completed, trimmed, and then given the session's auth_token
			// as a URL parameter.
			final String browserUrlStr = StringUtils.completeUrl(intentInfo.url);
			final String browserUrlStr2 = StringUtils.trimUrl(browserUrlStr);
			
			final String browserUrlStr3 = StringUtils.addUrlParam(browserUrlStr2, "auth_token", SessionState.getAuthToken());
			elementIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrlStr3));
			break;
			
		default:
			break;
		}
		
		if (elementIntent != null) {

			// The extras are copied for every kind, the browser view intent included.
			Set<Map.Entry<String, String>> entries = intentInfo.extras.entrySet();
			for (Map.Entry<String, String> entryItem : entries) {
				
				BundleUtils.putString(elementIntent, entryItem.getKey(), entryItem.getValue());
				
			}

		}
		
		return elementIntent;
	}
	
	/**
	 * Returns 1 if the tab for a global section is active, 0 if it is not, -1 for an unknown name
	 * and -2 for a null or empty name. The tags must match the NPA_INTENT_LAST_INFO values from
	 * buildGlobalIntentInfo for the check to see a launched section.
	 */
	public static int isGlobalSectionOpened(String fullName, String url) {
		int res = -1; // определить не удалось
		
		if ((fullName == null) || (fullName.length() == 0)) {
			Logger.warn("BILR", String.format("isGlobalSectionAlreadyOpened no global section, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return -2; 
		}
		
		String targetTag = null;
		
		if (fullName.equals("contacts")) {
			targetTag = ContactListFragment.getMainTag();
		} else if (fullName.equals("dialogs")) {
			targetTag = DialogsLinks.getMainTag();
		} else if (fullName.equals("feeds")) {
			targetTag = ChannelPage.getMainTag();
		} else if (fullName.equals("apps")) {
			targetTag = ServicesFragment.getTabName();
		} else if (fullName.equals("marks")) {
			targetTag = AllMarksFragment.getTag2();
		} else if (fullName.equals("home")) {
			targetTag = TalvovanHomepageFragment.getTabId();
		} else if (fullName.equals("settings")) {
			targetTag = ApplicationSettingsActivity.getSettingsPageId();
		} else if (fullName.equals("search")) {
			targetTag = GlobalSearchActivity.getScreenKey();
		}
		
		if (targetTag == null) {
			res = -1; // определить не удалось
		} else {
			// NotificationResponseActivity decides whether the tab is active from its tag alone.
			final boolean isGlobalSectionAlreadyOpened = NotificationResponseActivity.isTabActive(targetTag);
			res = isGlobalSectionAlreadyOpened ? 1 : 0; 
		}
		
		return res;
	}
	
	/**
	 * Same codes as isGlobalSectionOpened for element sections, plus -3 when the id or type is
	 * negative. The tags are built with the same key functions as in buildElementIntentInfo.
	 */
	public static int isMinitelSectionOpened(String fullName, int targetId, int targetType, String url) {
		int res = -1; // определить не удалось
		
		if ((fullName == null) || (fullName.length() == 0)) {
			Logger.warn("BILR", String.format("isMinitelSectionAlreadyOpened no minitel section, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return -2;
		}
		
		if ((targetId < 0) || (targetType < 0)) {
			Logger.warn("BILR", String.format("isMinitelSectionAlreadyOpened wrong id %d:%d ???, url=\"%s\"",
					targetType, targetId, StringUtils.orDefault(url, "")));
			
			return -3;
		}
		
		final boolean isDialogWithUser = (targetType == 2);
		
		String targetTag = null;
		
		if (fullName.equals("dialog")) {
			
			if (isDialogWithUser) {
				targetTag = ChatSectionLinks.buildUserKey(targetId);
			} else {
				targetTag = OneElementMessagesFragment.buildMessagesKey(targetType, targetId);
			}
			
		} else if (fullName.equals("feed")) {

			targetTag = ForumFragment.buildKey(targetType, targetId);
				
		} else if (fullName.equals("info")) {

			if (isDialogWithUser) {
				targetTag = UserInfoFragment.buildKey(targetId);
			} else {
				targetTag = ElementInfoFragment.buildKey(targetType, targetId);
			}
				
		} else if (fullName.equals("app")) {

			// The app tag is checked even though buildElementIntentInfo sets no lastInfo when the
			// app falls back to the browser.
			targetTag = WebAppUrlActivity.formatElementKey(targetType, targetId);
				
		}

		if (targetTag == null) {
			res = -1; // определить не удалось
		} else {
			final boolean isMinitelSectionAlreadyOpened = NotificationResponseActivity.isTabActive(targetTag);
			res = isMinitelSectionAlreadyOpened ? 1 : 0; 
		}
		
		return res;
	}
	
	/**
	 * Opens a global section from the host activity, logging and returning without action when the
	 * name is empty, the host is not alive or the name is unknown.
	 */
	public static void launchGlobalSection(String fullName, BaseActivity hostActivity, String url, boolean fromPush) {
		
		if ((fullName == null) || (fullName.length() == 0)) {
			Logger.warn("BILR", String.format("launchGlobalSection no global section, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}
		
		if (!BaseActivity.isAlive(hostActivity)) {
			Logger.warn("BILR", String.format("launchGlobalSection no valid activity, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}

		GlobalIntentInfo intentInfo = buildGlobalIntentInfo(fullName);
		
		if (intentInfo == null) {
			Logger.warn("BILR", String.format("launchGlobalSection no intentInfo, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}
		
		final int kind = intentInfo.kind;
		
		// When the host already is the target activity, no new activity is started: the contacts
		// menu switches to the requested tab, and settings or search stay as they are.
		switch (kind) {
		case 0: {
			if (hostActivity instanceof ContactsMainMenuActivity) {
				
				final String fragmentCode = intentInfo.extras.get("start_tab_activity");
				((ContactsMainMenuActivity)hostActivity).openTab(fragmentCode, null, false,
						false, "bilr:link");
				
				return;
			}
			break; }
		case 1: {
			if (hostActivity instanceof ApplicationSettingsActivity) {
				return;
			}
			break; }
		case 2: {
			if (hostActivity instanceof GlobalSearchActivity) {
				return;
			}
			break; }
		default:
			break;
		}
		
		final Intent startActivityIntent = createGlobalIntent(intentInfo, hostActivity);
				
		if (startActivityIntent == null) {
			Logger.warn("BILR", String.format("launchGlobalSection no intent, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}
		
		// The from-push flag is set here because buildGlobalIntentInfo does not add it.
		BundleUtils.putString(startActivityIntent, "bundle_param_from_push",
				String.valueOf(fromPush));
		
		BaseActivity.launchActivity(hostActivity, startActivityIntent,
				String.format("%s:launchGlobalSection section=\"%s\" activity=\"%s\"",
						"BILR", fullName, hostActivity.toString()));
		
	}
	
	/**
	 * Public entry point; always allows one fetch of an element the device does not have.
	 */
	public static void launchMinitelSection(String url, String fullName, int targetId, int targetType, 
			int forumSerId, int forumNumId, BaseActivity hostActivity, boolean fromPush) {
		launchMinitelSection(url, fullName, targetId, targetType, forumSerId, forumNumId, hostActivity, fromPush, true);
	}
	
	/**
	 * With fetchUnknown, an element the device has not stored (a user, channel or service) is
	 * fetched from the server before its page opens; the page closes for one the server does not
	 * know either.
	 */
	private static void launchMinitelSection(String url, String fullName, int targetId, int targetType, 
			int forumSerId, int forumNumId, BaseActivity hostActivity, boolean fromPush, boolean fetchUnknown) {
		
		if ((fullName == null) || (fullName.length() == 0)) {
			Logger.warn("BILR", String.format("launchMinitelSection no valid minitel section, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}
		
		if ((targetId < 0) || (targetType < 0)) {
			Logger.warn("BILR", String.format("launchMinitelSection no valid ids %d:%d, url=\"%s\"",
					targetType, targetId, StringUtils.orDefault(url, "")));
			
			return;
		}
		
		if (!BaseActivity.isAlive(hostActivity)) {
			Logger.warn("BILR", String.format("launchMinitelSection no valid activity, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}
		
		// When the element is unknown, it is loaded in the Runnable handed to ServiceManager.post,
		// and the launch is retried on the host's UI thread with fetchUnknown false. The retry
		// therefore never fetches again, even if the load found nothing.
		if (fetchUnknown && app.element.ElementFactory.getElement(targetId, targetType) == null) {
			core.ServiceManager.post(new Runnable() {
				@Override
				public void run() {
					core.ServiceManager.loadElement(targetType, targetId);
					hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							launchMinitelSection(url, fullName, targetId, targetType, forumSerId, forumNumId, hostActivity, fromPush, false);
						}
					});
				}
			});
			return;
		}
		
		ElementIntentInfo intentElementInfo = buildElementIntentInfo(url, fullName, targetId, targetType,
				hostActivity, forumSerId, forumNumId, fromPush);
		
		// buildElementIntentInfo never returns null, so this check only guards against that
		// changing.
		if (intentElementInfo == null) {
			Logger.warn("BILR", String.format("launchMinitelSection no intentElementInfo, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}
		
		if (intentElementInfo.error != null) {
			Logger.warn("BILR", String.format("launchMinitelSection intentElementInfo error=\"%s\", url=\"%s\"",
					intentElementInfo.error, StringUtils.orDefault(url, "")));
			
			Toast.makeText(hostActivity, intentElementInfo.error, Toast.LENGTH_LONG).show();
			return;
		}
		
		// If the host already shows the same user or element, the requested screen is opened
		// inside it with the extras, and no new activity starts. A web app already showing this
		// element is left as it is.
		switch (intentElementInfo.kind) {
		case 3: {
			if (hostActivity instanceof OtherUserActivity) {
				
				OtherUserActivity another = (OtherUserActivity)hostActivity;
				
				if (another.isSameUserTab(intentElementInfo.type, intentElementInfo.id)) {
					
					final String userActivityMode = intentElementInfo.extras.get("user_activity");
					another.userRepresentationController.launchFragment(userActivityMode, intentElementInfo.extras, false);
					return;
				}				
			}
			break;
		}
		case 4: {
			if (hostActivity instanceof OneElementActivity) {
				
				OneElementActivity pve = ((OneElementActivity)hostActivity); 
				
				if (pve.matchesCurrentElement(intentElementInfo.type, intentElementInfo.id)) {
					
					final String startFragment = intentElementInfo.extras.get(
							"one_element_start_fragment");
					
					pve.elementController.launchFragment(startFragment, intentElementInfo.extras, false);
					
					return;
				}
				
			}
			break; }
		case 5: {
			if (hostActivity instanceof WebAppUrlActivity) {
				
				WebAppUrlActivity wae = (WebAppUrlActivity)hostActivity;
				
				if (wae.isCurrentElement(intentElementInfo.type, intentElementInfo.id)) {
					return;
				}
				
			}
			break; }
		default:
			break;
		}
		
		// Otherwise a new activity is started; for kind 6 this hands the link to whatever handles
		// the view action.
		Intent startActivityIntent = createElementIntent(intentElementInfo, hostActivity);
				
		if (startActivityIntent == null) {
			Logger.warn("BILR", String.format("launchMinitelSection no intent, url=\"%s\"",
					StringUtils.orDefault(url, "")));
			
			return;
		}
		
		BaseActivity.launchActivity(hostActivity, startActivityIntent,
				String.format("%s:launchMinitelSection url=\"%s\" activity=\"%s\"",
						"BILR", StringUtils.orDefault(url, ""), hostActivity.toString()));
		
	}
	
	/**
	 * Builds a web-app intent with a fixed title and log tag; the url is passed on unchanged,
	 * without the auth token or the completion used elsewhere.
	 */
	public static Intent createInnerLinkIntent(Context context, String url) {
		Intent xintent = new Intent(context, WebAppUrlActivity.class);
		String mtitle = "mportal";
		BundleUtils.putString(xintent, "web_app_title_param", mtitle);
		BundleUtils.putString(xintent, "web_app_start_url_param", url);
		BundleUtils.putString(xintent, "web_app_tag_for_log_param", "portal_inner_link");
		return xintent;
	}
	
	/**
	 * Returns a route code: -100 for a link parseLink rejects, 1 for a global section (already
	 * open or launched), -1 or -2 when openness could not be determined, 2 for element sections, 3
	 * for a web app, 4 for the browser and -4 when no route applies. res mirrors each return so
	 * that the finally block logs it; it stays -200 only if an exception escapes.
	 */
	public static int processUrlAsInnerLink(String url, final BaseActivity hostActivity,
			boolean allowBrowser, String title, boolean doOpenApp, boolean fromPush) {
		int res = -200;
		String targetUrl = StringUtils.trimUrl(url);
		try {
			
			final ActivityNames.ResolvedLink resolvedLink = ActivityNames.parseLink(targetUrl);
        
			if (resolvedLink == null) {
				res = -100; // unknown url
				return -100;
			}
        
			if (resolvedLink.isGlobalSection()) {
				
				final String globalSectionFullName = resolvedLink.globalSectionName;
				
				final int isGlobalSectionAlreadyOpened = isGlobalSectionOpened(globalSectionFullName, targetUrl);
				
				// Any negative code (-1 or -2) is reported as -1; 0 launches, and both 0 and 1
				// return 1.
				if (isGlobalSectionAlreadyOpened < 0) {
					res = -1;  // определить не удалось
					return -1;
				} else if (isGlobalSectionAlreadyOpened == 0) {
					launchGlobalSection(globalSectionFullName, hostActivity, targetUrl, fromPush);
				}
				
				res = 1; // global section already opened or intent launched
				return 1;
				
			} else if (resolvedLink.isMinitelSection()) {
				
				// A link with a unique name holds no numeric ids, so the element is looked up on
				// the server first and the section is handled in the callback.
				if (resolvedLink.hasUniqueName) {
					try {
						String suniq = null;
						// The name is URL-encoded as UTF-8 and sent as the talvovan_uniqname
						// parameter of the request.
						suniq = URLEncoder.encode(resolvedLink.uniqueName, "utf8");
						String post_inner = "&talvovan_uniqname=" + suniq;

						ElementIdFetchTask.ResultCallback xcallback = new ElementIdFetchTask.ResultCallback() {
							@Override
							public boolean onResult(String xuniq, Element elem) {
						        
								// The lookup counts as resolved only when an element came back and
								// the returned name is empty; otherwise the link is opened as a
								// web app or in the browser, under the same rules as plain links.
								if ((elem != null) && (StringUtils.isEmpty(xuniq))) {
									
									final int isMinitelSectionAlreadyOpened = isMinitelSectionOpened(resolvedLink.sectionName,
											elem.getId(), elem.getType(), targetUrl);
									
									if (isMinitelSectionAlreadyOpened < 0) {
										return true;  // определить не удалось
									} else if (isMinitelSectionAlreadyOpened > 0) {
										return true;  // minitel already opened
									}
									
									launchMinitelSection(targetUrl, resolvedLink.sectionName, elem.getId(),
											elem.getType(), resolvedLink.forumSerId, resolvedLink.forumNumId,
											hostActivity, fromPush);
							        
								} else {
									
									// fallback 
									if (resolvedLink.isWebApp() || doOpenApp) {
								        
										String targetBaseUrl = StringUtils.completeUrl(targetUrl);
										String targetAddUrl = StringUtils.addUrlParam(targetBaseUrl, "auth_token", SessionState.getAuthToken());
										if (doOpenApp) {
											targetAddUrl = StringUtils.addUrlParam(targetAddUrl, "run_mode", "app");
										}
										Intent intent = new Intent(hostActivity, WebAppUrlActivity.class);
										BundleUtils.putString(intent,  "web_app_title_param",
												StringUtils.orDefault(title, "Приложение"));
										BundleUtils.putString(intent,  "web_app_start_url_param",
												targetAddUrl);
										BundleUtils.putBoolean(intent,
												"web_app_back_is_arrow_param",
												false);
										BundleUtils.putBoolean(intent,
												"web_app_open_in_app",
												doOpenApp);
										BundleUtils.putString(intent, "bundle_param_from_push",
												String.valueOf(fromPush));
										
										BaseActivity.launchActivity(hostActivity, intent,
												String.format("%s:start_app=%s", "BILR", targetBaseUrl));
										
									} else if (allowBrowser) {
								        
										String targetBaseUrl = StringUtils.completeUrl(targetUrl);
										String targetAddUrl = StringUtils.addUrlParam(targetBaseUrl, "auth_token", SessionState.getAuthToken());
										Uri webLink = Uri.parse(targetAddUrl);

										BaseActivity.launchActivity(hostActivity, new Intent(Intent.ACTION_VIEW, webLink),
												String.format("%s:external_browser_url -> %s", "BILR",
														targetBaseUrl));
									}
								}		                
								 
								// The callback returns true on every path.
								return true;
							}				        
						};
				        
						ElementIdFetchTask btask = new ElementIdFetchTask(hostActivity, post_inner, xcallback);
						btask.execute();	
						
					} catch (Exception e) {
						// Failures to encode the name or start the task are only logged; the
						// method still returns 2.
						Logger.logException(e);
						
						Logger.warn("BILR", String.format("processUrlAsPortalInnerLink url=\"%s\" portalUniqueNameDetected error=%s",
								StringUtils.orDefault(url, "(null)"), e.getMessage()));
					}
					
					res = 2; // unique name request launched
					return 2;
					
				} else {
					
					// A link with numeric ids is checked directly; an open section returns 2
					// without launching anything.
					final int isMinitelSectionAlreadyOpened = isMinitelSectionOpened(resolvedLink.sectionName, resolvedLink.elementId,
							resolvedLink.elementType, targetUrl);
					
					if (isMinitelSectionAlreadyOpened < 0) {
						res = -2;  // определить не удалось
						return -2;
					} else if (isMinitelSectionAlreadyOpened > 0) {
						res = 2;  // minitel already opened
						return 2;
					}
					
					launchMinitelSection(targetUrl, resolvedLink.sectionName, resolvedLink.elementId,
							resolvedLink.elementType, resolvedLink.forumSerId, resolvedLink.forumNumId, hostActivity, fromPush);   
				}
					
				res = 2; // minitel section intent launched
				return 2;
			
			} else {
				// Plain links open in WebAppUrlActivity when they are web apps or doOpenApp is
				// set, and doOpenApp also adds run_mode=app. Both routes add the session
				// auth_token to the address.
				if (resolvedLink.isWebApp() || doOpenApp) {
		        
					String targetBaseUrl = StringUtils.completeUrl(targetUrl);
					String targetAddUrl = StringUtils.addUrlParam(targetBaseUrl, "auth_token", SessionState.getAuthToken());
					if (doOpenApp) {
						targetAddUrl = StringUtils.addUrlParam(targetAddUrl, "run_mode", "app");
					}
					Intent intent = new Intent(hostActivity, WebAppUrlActivity.class);
					BundleUtils.putString(intent,  "web_app_title_param",
							StringUtils.orDefault(title, "Приложение"));
					BundleUtils.putString(intent,  "web_app_start_url_param",
							targetAddUrl );
					BundleUtils.putBoolean(intent, 
							"web_app_back_is_arrow_param",
							false);
					BundleUtils.putString(intent, "bundle_param_from_push",
							String.valueOf(fromPush));
					BundleUtils.putBoolean(intent,
							"web_app_open_in_app",
							doOpenApp);
					
					BaseActivity.launchActivity(hostActivity, intent,
							String.format("%s:start_app=%s", "BILR", targetBaseUrl));
					
					res = 3; // web app launched
					return 3;
                
				} else if (allowBrowser) {
			        
					String targetBaseUrl = StringUtils.completeUrl(targetUrl);
					String targetAddUrl = StringUtils.addUrlParam(targetBaseUrl, "auth_token", SessionState.getAuthToken());
					Uri webLink = Uri.parse(targetAddUrl);
					
					BaseActivity.launchActivity(hostActivity, new Intent(Intent.ACTION_VIEW, webLink),
							String.format("%s:external_browser_url -> %s", "BILR",
									targetBaseUrl));
					
					res = 4; // external browser launched
					return 4;
					
				}

        
				res = -4; // unexpected handling route
				Logger.error("BILR",
						String.format("processUrlAsPortalInnerLink ??? something strange/unknown - url=\"%s\"", url));
				
				return -4;
			}
		} finally {
			Logger.info("BILR", String.format("processUrlAsPortalInnerLink url=\"%s\" res=%d", StringUtils.orDefault(url, "(null)"), res));
		}
	}
	
	/**
	 * Passes fromSynchronizedProcess as the allow-browser flag, with no title and doOpenApp off.
	 */
	public static int processUrlInternal(String url, final BaseActivity hostActivity,
			boolean fromPush, boolean fromSynchronizedProcess) {
		
		return processUrlAsInnerLink(url, hostActivity, fromSynchronizedProcess, null, false, fromPush);
	}
	
	/**
	 * Always allows the browser fallback.
	 */
	public static int processUrl(String url, final BaseActivity hostActivity, boolean fromPush) {
		
		return processUrlInternal(url, hostActivity, fromPush, true);
	}

}
