/*
 * Drives the tab strip and page area of a screen that shows one element or one user. It can build
 * one of three layouts: a ViewPager2 with a TabLayout (taken while useViewPager keeps its initial
 * true), a TabsController strip, or a classic TabHost. setupPager builds whichever layout applies,
 * launchFragment turns a localized tab name into a pager page or a fragment transaction, and
 * refresh redraws the header, the tab badges and the tab icons once setReady(true) has been
 * called. Selection queries read the current pager page key from pageKeys, and the menu methods
 * (isActionVisible, getActionTitle, onActionClicked) build on those answers. pageKeys, pageHistory
 * and the remembered public-files mode and element are shared by the click handlers,
 * launchFragment, refresh and back handling, so the usual order is construct, bindHeaderViews,
 * setupPager, setReady(true), then onResume/refresh, with onPause or onDestroy stopping the status
 * refresh timer.
 */
package app.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.marks.BaseFragment;
import app.marks.ChannelPage;
import app.marks.ChatSectionLinks;
import app.marks.ElementInfoFragment;
import app.marks.ForumFragment;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserMessagesFragment;
import app.marks.OtherUserPublicFilesFragment;
import app.marks.UserInfoFragment;

import app.ui.adapter.BlinkState;
import app.ui.adapter.ElementMarksArgs;
import app.ui.adapter.MenuBuilder;

import app.animation.ActivityMessenger;
import app.animation.ActivityNames;
import app.animation.AddToContactsDialog;
import app.animation.BundleUtils;
import app.animation.ConnectivityUtils;
import app.animation.ContactNameFormatter;
import app.animation.DrawableHelper;
import app.animation.ElementActions;
import app.animation.HandlerUtils;
import app.animation.Logger;
import app.animation.MoveFromContactsDialog;
import app.animation.PreferencesStore;
import app.animation.ResourceUtils;
import app.animation.SearchHelper;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import app.element.BlacklistUser;
import app.contacts.ContactActions;
import model.Element;
import app.element.ElementFactory;
import app.element.FileAreaResolver;

import app.tabs.TabViewFactory;
import app.build.BuildFlavor;
import app.config.AppConfig;
import settings.AppState;
import app.core.MessageCodes;
import app.access.AccessChecker;
import app.access.ClientUtils;
import app.access.CounterUtils;
import app.access.ScheduleUtils;
import app.text.StringUtils;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.OneElementActivity;
import ru.talvovan.app_288000040891.OtherUserActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.ElementUtils;
import ru.talvovan.app_288000040891.utils.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Manages tabs for one element/user: tab widgets, view pager, fragment launching and actions.
 */
public class ElementTabsController implements View.OnClickListener {
    /**
     * Host activity; supplies resources, localized tab names, the support fragment manager for the
     * pager adapter, and invalidateOptionsMenu after page changes and handled messages.
     */
    private BaseActivity activity;
    /**
     * Classic tab widget. selectTab checks it for null before doing anything, even when
     * useCustomTabs is set, so selecting by name needs it on every path.
     */
    private TabHost tabHost;
    /**
     * The element or user whose pages are shown; isUserType treats type 2 as a user, and several
     * methods then cast it to BlacklistUser.
     */
    private Element element;
    /**
     * Appended to fragment names to form fragment tags on the non-pager path; findTabByName also
     * accepts a tab name followed by exactly this suffix.
     */
    private String tagSuffix;
    /**
     * Container that receives fragment transactions on the non-pager path of launchFragment.
     */
    private int containerId;
    private boolean useCustomTabs = true;
    /**
     * Filled on first use by getFragmentManager from the provider and cached afterwards.
     */
    FragmentManager fragmentManager = null;
    private LinearLayout tabsContainer = null;
    private HorizontalScrollView tabsScroll = null;
    /**
     * Created only by the custom-tabs branch of setupPager; getTabView and updateTabWidths return
     * early while it is null.
     */
    private TabsController tabsController;
    private LinearLayout actionLayout = null;
    private TextView actionButton = null;
    /**
     * Receives every click delivered to this controller's own onClick.
     */
    private View.OnClickListener tabClickListener;
    private FragmentManagerProvider fragmentManagerProvider;
    private WidthProvider widthProvider;
    /**
     * Availability callbacks answer the is...Selected queries only when the pager is not used; on
     * the pager path the current page key decides.
     */
    private Availability feedAvailability;
    private ActionChecker actionChecker;
    private Availability publicFilesAvailability;
    private Availability messagesAvailability;
    private Availability marksAvailability;
    private Availability infoAvailability;
    /**
     * refresh does nothing until setReady(true), so the header and badges are not drawn before the
     * views are bound.
     */
    private boolean ready;
    /**
     * Passed to ViewAnimations as the life-cycle owner of header and badge animations.
     */
    private Object badgeOwner;

    private LinearLayout headerLayout;
    private ImageView avatarImg;
    private ImageView subImage;
    private ImageView statusImg;
    private ImageView alarmImg;
    private ImageView markerImg;
    private LinearLayout elementUser;
    private LinearLayout elementIcon;
    private LinearLayout elementTitle;
    private TextView titleText;
    private TextView statusText;

    private boolean useViewPager = true;
    private ViewPager2 pager;
    private TabLayout tabLayout;
    private int initialTab;
    /**
     * Per-page state map handed to the pager adapter when it is created.
     */
    private HashMap<Integer, ElementMarksArgs.ElementMarksState> pageStates;
    /**
     * Keys of the tab widgets in display order; a key missing from pageKeys still gets a tab, but
     * it is drawn disabled and has no click listener.
     */
    private ArrayList<String> tabKeys;
    /**
     * Keys of the pager pages; a page's position in this list is its pager position, and refresh
     * inserts or removes "feed_tab" in place when the feed availability changes.
     */
    private ArrayList<String> pageKeys;
    /**
     * Serialized history stack parsed once when the pager is first built; saveState writes the
     * live stack back under the same key that the caller passes in.
     */
    private String savedHistory;
    private ElementMarksArgs pagerAdapter;     // Pager adapter
    private int currentPage = -1;           // Номер текущей вкладки
    /**
     * Holds pager positions; the page-change callback pushes the page being left, and
     * onBackPressed pops it to go back.
     */
    private Stack<Integer> pageHistory;    // История вкладок
    /**
     * When false, only the next page change skips the push; the callback then sets it true again.
     */
    private boolean recordHistory;              // Запоминать историю вкладок
    private ArrayList<String> tabNames = new ArrayList<>(); // ArrayList of names for tabs (for custom implementation)
    /**
     * Set by selectTab just before a programmatic TabHost switch so the tab-change listener skips
     * launchFragment once and clears the flag.
     */
    private boolean ignoreTabChange = false;
    private boolean actionButtonReady = false;               // TRUE - Кнопка действий настроена

    private RelativeLayout messagesTabLayout = null;
    /**
     * Blink state for the messages badge; created on first update and reused so later updates
     * address the same animation target.
     */
    private BlinkState messagesCounter = null;
    private TextView messagesCountText = null;

    private RelativeLayout forumTabLayout = null;
    /**
     * Blink state for the feed badge, reused across updates in the same way.
     */
    private BlinkState forumCounter = null;
    private TextView forumCountText = null;

    /**
     * Gates the public-files tab, its special click handling, its page state and
     * setPublicFilesMode.
     */
    private boolean publicFilesEnabled;
    private boolean feedEnabled;
    private PopupWindow popupWindow = null;
    /**
     * Last folder mode used for public files; -1 means none yet, in which case launches fall back
     * to 7 for the own user and 2 for anyone else.
     */
    private int publicFilesMode = -1;
    /**
     * Element whose files were last opened; reused when a launch does not name one.
     */
    private Element publicFilesElement = null;
    private LinearLayout searchContainer;
    private EditText searchField;
    private LinearLayout searchBar;

    /**
     * Single runnable posted by scheduleRefresh; kept so the same instance can be cancelled.
     */
    Runnable refreshTask = null;
    boolean refreshEnabled = true;
    /**
     * True while a post is pending; together with refreshAt it stops repeated refresh() calls from
     * posting the same second again.
     */
    boolean refreshScheduled = false;
    int refreshAt = 0;

    /**
     * Bundle keys that carry the public-files page arguments from click handlers through
     * launchFragment into createPageState.
     */
    private static final String WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE = "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE";
    private static final String WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO = "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO";
    private static final String WEBDAV_USER_PUBLIC_FILES_START_URL = "WEBDAV_USER_PUBLIC_FILES_START_URL";
    private static final String WEBDAV_USER_PUBLIC_FILES_CURRENT_URL = "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL";
    private static final String WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL = "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL";

    /**
     * Tags given to the two badge blink states.
     */
    private static final String ELEMENT_TAB_MESSAGES_TAG = "OERC.ELEMENT_TAB_MESSAGES_TAG";
    private static final String ELEMENT_TAB_FORUM_TAG = "OERC.ELEMENT_TAB_FORUM_TAG";

    /**
     * Only stores the collaborators; no view is touched here, and ready starts false so nothing
     * draws before setupPager and setReady(true).
     */
    public ElementTabsController(BaseActivity activity, TabHost tabHost, Element element, String tagSuffix, int containerId, LinearLayout tabsContainer, HorizontalScrollView tabsScroll, LinearLayout actionLayout, TextView actionButton, View.OnClickListener tabClickListener, FragmentManagerProvider fragmentManagerProvider, WidthProvider widthProvider, Availability feedAvailability, ActionChecker actionChecker, Availability publicFilesAvailability, Availability messagesAvailability, Availability marksAvailability, Availability infoAvailability, Object badgeOwner, ViewPager2 pager, TabLayout tabLayout, int initialTab, HashMap<Integer, ElementMarksArgs.ElementMarksState> pageStates, ArrayList<String> tabKeys, ArrayList<String> pageKeys, String pagerHistory, boolean publicFilesEnabled, boolean feedEnabled, LinearLayout searchContainer, EditText searchField, LinearLayout menuLayout) {
        this.activity = activity;
        this.tabHost = tabHost;
        this.element = element;
        this.tagSuffix = tagSuffix;
        this.containerId = containerId;
        this.tabsContainer = tabsContainer;
        this.tabsScroll = tabsScroll;
        this.actionLayout = actionLayout;
        this.actionButton = actionButton;
        this.tabClickListener = tabClickListener;
        this.fragmentManagerProvider = fragmentManagerProvider;
        this.widthProvider = widthProvider;
        this.feedAvailability = feedAvailability;
        this.actionChecker = actionChecker;
        this.publicFilesAvailability = publicFilesAvailability;
        this.messagesAvailability = messagesAvailability;
        this.marksAvailability = marksAvailability;
        this.infoAvailability = infoAvailability;
        this.ready = false;
        this.badgeOwner = badgeOwner;
        this.pager = pager;
        this.tabLayout = tabLayout;
        this.initialTab = initialTab;
        this.pageStates = pageStates;
        this.tabKeys = tabKeys;
        this.pageKeys = pageKeys;
        this.savedHistory = pagerHistory;
        this.publicFilesEnabled = publicFilesEnabled;
        this.feedEnabled = feedEnabled;
        this.searchContainer = searchContainer;
        this.searchField = searchField;
        this.searchBar = menuLayout;
    }

    /**
     * Adds a TabHost tab drawn at full opacity.
     */
    private void addIconTab(String tabName, String iconName) {
        addTab(tabName, iconName, true);
    }

    /**
     * Type 2 marks a user; null is never a user. Callers cast type-2 elements to BlacklistUser, so
     * they rely on such elements being of that class.
     */
    public static boolean isUserType(Element e_) {
        if (e_ == null)
            return false;
        return e_.getType() == 2;
    }

    /**
     * Builds a TabHost indicator from custom_tab_indicator with its text hidden, so the tab shows
     * only the icon.
     */
    private void addTab(String tabName, String iconName, boolean show) {
        if (tabHost != null) {
            TabHost.TabSpec spec_ = tabHost.newTabSpec(tabName);
            // Copying the constant state and mutating gives this tab its own drawable, so changes
            // made to it do not alter other drawables loaded from the same resource.
            Drawable drawable_ = ResourceUtils.getDrawable(iconName).getConstantState().newDrawable().mutate();
            View view_ = BaseActivity.getInflater(activity).inflate(R.layout.custom_tab_indicator, null, false);
            View label_ = view_.findViewById(R.id.tabIndicatorText);
            if (label_ != null)
                label_.setVisibility(View.GONE);
            ImageView image_ = (ImageView) view_.findViewById(R.id.tabIndicatorImg);
            // The icon is sized to half of the width and height that ResourceUtils.getScreenSize
            // reports, the same size the custom-tab factory uses.
            ViewUtils.setSize(image_, (int) (ResourceUtils.getScreenSize().width * .5f), (int) (ResourceUtils.getScreenSize().height * .5f));
            image_.setScaleType(ImageView.ScaleType.FIT_XY);
            // A tab added with show false is dimmed to 30% opacity; setupPager does this for an
            // element's messages tab.
            image_.setAlpha(show ? 1.0f : 0.3f);
            image_.setImageDrawable(drawable_);
            spec_.setIndicator(view_);
            spec_.setContent(android.R.id.tabcontent);
            tabHost.addTab(spec_);

            // tabNames keeps the same order as the widget's children, so its indexOf result can be
            // used as a child index by getTabView.
            tabNames.add(tabName);

            // The tab just added is the last child of the widget.
            int pos = tabHost.getTabWidget().getTabCount() - 1;

            tabHost.getTabWidget().getChildAt(pos).setBackgroundResource(R.drawable.tab_background);
            tabHost.getTabWidget().getChildAt(pos).setEnabled(true);
        } else
            Logger.warn("OERC", tagSuffix + "addTab !!! no tab host !!!");
    }

    /**
     * @param e_           - element or user
     * @param typingImg    - typing (pencil) image
     * @param iconImg      - icon image
     * @param draftImg     - small image in right-bottom corner
     * @param frameImg     - image sized together with the icon
     * @param alarmImg     - alarm image
     * @param fixedWidth   - minimal width of the icon
     * @param fixedHeight  - minimal height of the icon
     * @param lifeCallback - life cycle callback (to stop blink/rotation)
     * @return resulting icon size
     */
    public static Point bindHeader(Element e_, ImageView typingImg, ImageView iconImg, ImageView draftImg, ImageView frameImg, ImageView alarmImg, int fixedWidth, int fixedHeight, Object lifeCallback) {
        // Non-user elements never show the typing image.
        boolean user_ = isUserType(e_);
        if (!user_)
            typingImg.setVisibility(View.GONE);
        // The draft overlay only appears for users that report a draft.
        boolean draft_ = user_ && ((BlacklistUser) e_).hasDraft();
        // Users are drawn from their photo name and other elements from their image key; both go
        // through ResourceUtils.getDrawable.
        iconImg.setImageDrawable(ResourceUtils.getDrawable((user_ ? ((BlacklistUser) e_).getPhotoName() : e_.getImageKey()).toString()));
        // Measuring reads the icon's natural size, which then raises the minimum size the caller
        // passed.
        iconImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (draft_) {
            draftImg.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
            draftImg.setVisibility(View.VISIBLE);
        } else
            draftImg.setVisibility(View.GONE);

        // The result is the larger of the caller's minimum and the measured size in each
        // direction: minimum 40x40 with a measured 48x36 gives 48x40.
        int h_ = iconImg.getMeasuredHeight();
        int w_ = iconImg.getMeasuredWidth();
        if (h_ > fixedHeight)
            fixedHeight = h_;
        if (w_ > fixedWidth)
            fixedWidth = w_;

        // If either dimension is zero the three images keep their current size.
        if (fixedHeight * fixedWidth != 0) {
            ViewUtils.setSize(frameImg, fixedWidth, fixedHeight);
            ViewUtils.setSize(iconImg, fixedWidth, fixedHeight);
            ViewUtils.setSize(draftImg, fixedWidth, fixedHeight);
        }
        iconImg.setVisibility(View.VISIBLE);

        // A value above zero in counter 3 switches the alarm image on.
        boolean hasAlarms_ = (e_.getCounter(3) > 0);
        if (hasAlarms_) {
            // A negative id leaves the alarm image as it is; only a positive id reloads the
            // drawable and resizes it, while any non-negative id starts the animation and shows
            // the image.
            int id_ = ViewAnimations.updateTarget(111, alarmImg, true, "oneElementAppBarAlarm", lifeCallback);
            if (id_ >= 0) {
                if (id_ > 0) {
                    alarmImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
                    // Width and height come from the same one-third fraction, and the size is
                    // applied only when both are non-zero.
                    int ah_ = (int) ResourceUtils.getDimension(0.33333334f, false);
                    int aw_ = (int) ResourceUtils.getDimension(0.33333334f, true);
                    if (ah_ * aw_ != 0)
                        ViewUtils.setSize(alarmImg, aw_, ah_);
                }
                BaseActivity.startAlarmAnimation(alarmImg);
                alarmImg.setVisibility(View.VISIBLE);
            }
        } else {
            // When the alarm is switched off and updateTarget returns 0, pivot and rotation are
            // reset so the next animation starts from an upright image.
            if (ViewAnimations.updateTarget(111, alarmImg, false, "oneElementAppBarAlarm", lifeCallback) == 0) {
                alarmImg.setPivotX(0);
                alarmImg.setPivotY(0);
                alarmImg.setRotation(0);
            }
            alarmImg.setVisibility(View.GONE);
        }

        // Typing is only shown for users; unlike the alarm, the image is made visible only when
        // updateTarget returns a positive id.
        boolean isTyping_ = user_ && ((BlacklistUser) e_).isTyping();
        if (isTyping_) {
            int id_ = ViewAnimations.updateTarget(222, typingImg, true, "oneElementAppBarTyping", lifeCallback);
            if (id_ > 0) {
                typingImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_pencil"));
                int th_ = (int) ResourceUtils.getDimension(0.33333334f, false);
                int tw_ = (int) ResourceUtils.getDimension(0.33333334f, true);
                if (th_ * tw_ != 0)
                    ViewUtils.setSize(typingImg, tw_, th_);
                typingImg.setVisibility(View.VISIBLE);
            }
        } else {
            // A result of 0 clears the sideways offset left by the typing animation before the
            // image is hidden.
            if (ViewAnimations.updateTarget(222, typingImg, false, "oneElementAppBarTyping", lifeCallback) == 0)
                typingImg.setTranslationX(0);
            typingImg.setVisibility(View.GONE);
        }
        // Returns the size worked out above even when it was not applied because one side was
        // zero; updateHeader uses its width for the header block.
        return new Point(fixedWidth, fixedHeight);
    }

    /**
     * True for any BlacklistUser instance whatever its type code; messages, contacts, blacklist
     * and public-files actions depend on this test.
     */
    private boolean isChannelOrUser() {
        if (element == null)
            return false;
        return element instanceof BlacklistUser;
    }

    /**
     * Without a checker every delegated action is hidden.
     */
    private boolean isActionEnabled(int menuId) {
        if (actionChecker != null) {
            return actionChecker.isEnabled(menuId);
        }
        return false;
    }

    /**
     * Планирование периодического обновления статуса элемента (0 - без расписания)
     */
    private void scheduleRefresh(boolean enabled_, int refreshTime_) {
        // Stored first so a runnable that has already been posted returns without sending anything
        // after refreshing is disabled.
        refreshEnabled = enabled_;
        if (enabled_) {
            // The runnable is built once and reused so it can later be cancelled by identity.
            if (refreshTask == null) {
                refreshScheduled = false;
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        if (!refreshEnabled)
                            return;
                        if (element != null) {
                            // Cleared before the message is sent so the next scheduleRefresh call
                            // is free to post again.
                            refreshScheduled = false;
                            // Sends message code 9 with the element through ActivityMessenger.
                            ActivityMessenger.send(9, 0, 1, element);
                        }
                    }
                };
            }
            // Posts only for a non-zero time, and only when nothing is pending or the target
            // second changed: two calls in a row with 15 post once, while a call with 15 followed
            // by one with 30 posts again.
            if ((refreshTime_ != 0) && (!refreshScheduled || (refreshTime_ != refreshAt))) {
                // x is the current second and y the firing second, both in epoch seconds, passed
                // to HandlerUtils.postAt.
                Point pp_ = computeRefreshWindow(refreshTime_);
                int now_ = pp_.x;
                int at_ = pp_.y;
                refreshScheduled = true;
                refreshAt = refreshTime_;
                HandlerUtils.postAt(refreshTask, at_, now_);
            }
        } else {
            // Disabling cancels the pending post and resets all three fields, so the next enable
            // builds a new runnable.
            if (refreshTask != null)
                HandlerUtils.cancel(refreshTask);
            refreshTask = null;
            refreshScheduled = false;
            refreshAt = 0;
        }
    }

    /**
     * Извлечь основной статус Элемента/пользователя для отображения
     */
    public static BlacklistUser.ElementStatus getElementStatus(Element e_) {
        // A null element gets an empty status with refresh time 0, and updateHeader then schedules
        // nothing.
        if (e_ == null)
            return new BlacklistUser.ElementStatus("", 0);
        if (isUserType(e_)) {
            BlacklistUser user_ = (BlacklistUser) e_;
            BlacklistUser.ContactInfo info_ = user_.contactInfo;
            // With no contact info, or info that has a contact, the status is hidden while
            // AppConfig.isFeatureEnabled() is false; a user whose info has no contact always gets
            // the user status.
            boolean check_ = (info_ == null) || info_.hasContact();
            if (check_ && !AppConfig.isFeatureEnabled())
                return new BlacklistUser.ElementStatus("", 0);
            return user_.getUserStatus();
        }
        // Non-user elements get formatted status text and refresh time 0, so they are never
        // refreshed by timer.
        return new BlacklistUser.ElementStatus(ContactNameFormatter.getStatusText(e_), 0);
    }

    /**
     * Извлечь заголовок Элемента
     */
    public static String getElementTitle(Element e_) {
        // Users use their own title; other elements go through ContactNameFormatter.
        if (e_ == null)
            return "";
        return isUserType(e_) ? e_.getTitle() : ContactNameFormatter.format(e_);
    }

    /**
     * The provider, when given, overrides the activity's screen width for tab width math.
     */
    private int getScreenWidth() {
        return (widthProvider != null) ? widthProvider.getWidth() : activity.getScreenSize().x;
    }

    /**
     * x - current time in seconds, y - time of the next refresh at the given second of a minute
     */
    private Point computeRefreshWindow(int second_) {
        // Current time in whole seconds since the epoch.
        int now_ = (int) (System.currentTimeMillis() / 1000L);
        // Zero or a negative second means "as soon as possible": one second from now.
        if (second_ <= 0)
            return new Point(now_, now_ + 1);
        // Worked example: now 1000 gives cur 40. For second 15, target 15 is not above 40, so
        // delta is 15-40+60 = 35 and y is 1036, which is second 16 of the next minute, one second
        // after the target. For second 50, delta is 10 and y is 1011. An equal second waits a full
        // minute.
        int cur_ = now_ % 60;
        int target_ = second_ % 60;
        int delta_ = (target_ > cur_) ? target_ - cur_ : target_ - cur_ + 60;
        return new Point(now_, now_ + 1 + delta_);
    }

    /**
     * Builds a popup row for public files of kind 0 to 5, or null when the kind does not apply.
     * Kinds 0 and 1 need a user other than the current one, 2 needs that user's department to be
     * accessible, 3 the current user's own accessible department, 4 a root element, and 5 the
     * current user.
     */
    public static MenuBuilder.MenuRow buildFilesMenuItem(int itemType, BlacklistUser user) {
        Element elm_ = user;
        String title = "";
        boolean common_ = false;
        switch (itemType) {
            case 0:// Общие
                if ((user != null) && (user.getId() != AppConfig.getMyUserId())) {
                    title = String.format("Общие файлы с \"%s\"", getElementTitle(user));
                    common_ = true;
                } else
                    elm_ = null;
                break;
            case 1:// Пользователь
                if ((user != null) && (user.getId() != AppConfig.getMyUserId()))
                    title = String.format("Файлы \"%s\"", getElementTitle(user));
                else
                    elm_ = null;
                break;
            case 2:// Отдел пользователя
                // The assignment inside the condition replaces elm_ with the department, so the
                // row opens the department's files rather than the user's.
                if ((user != null) && (user.getId() != AppConfig.getMyUserId()) && ((elm_ = user.group) != null) && BaseActivity.isAccessible(elm_.getId(), elm_.getType()))
                    title = String.format("Файлы отдела \"%s\"", elm_.getTitle());
                else
                    elm_ = null;
                break;
            case 3: {// Свой отдел
                BlacklistUser me_ = AppConfig.getMyUser();
                if ((me_ != null) && ((elm_ = me_.group) != null) && BaseActivity.isAccessible(elm_.getId(), elm_.getType()))
                    title = String.format("Файлы отдела \"%s\"", elm_.getTitle());
                else
                    elm_ = null;
                break;
            }
            case 4:// Корень
                elm_ = FileAreaResolver.getRoot();
                if (elm_ != null)
                    title = String.format("Файлы %s \"%s\"", (!BuildFlavor.isBusinessBuild() && !BuildFlavor.isCommunityBuild()) ? "организации" : "сообщества", elm_.getTitle());
                break;
            case 5: {// Свои
                BlacklistUser me_ = AppConfig.getMyUser();
                elm_ = me_;
                if (me_ != null)
                    title = "Мои файлы";
                break;
            }
            default:
                elm_ = null;
                break;
        }
        // An empty title means no row, which covers every branch that failed its checks as well as
        // unknown kinds.
        if (title.length() == 0)
            return null;

        // Only kind 0 gets the common-files icon; every other kind uses the plain files icon.
        String icon_ = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;", common_ ? "vmg_public_files_common_icon_yellow" : "vmg_public_files_icon_yellow");
        MenuBuilder.MenuRow item_ = new MenuBuilder.MenuRow(title, itemType, false, icon_);
        // The element stored on the row tells the popup listener whose files to open.
        item_.element = elm_;
        return item_;
    }

    /**
     * Icon description of the marks tab: checkmark, favorite star, clock and flag
     */
    public static String buildHeaderIcons(boolean favorite_, int alarms_, int flag_) {
        // Builds a layered drawable spec: an empty base scaled 0.64 by 1, a checkmark at bottom
        // right, and a star at top left that uses the enabled variant for favorites. Float values
        // print through %s, so 0.64f becomes "0.64" in the string.
        StringBuilder sb_ = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", Float.valueOf(0.64f), Float.valueOf(1.0f)));
        sb_.append(";");
        sb_.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", Float.valueOf(1.55f), Float.valueOf(0.9919999f)));
        sb_.append(";");
        sb_.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", String.format("vmg_marks_favorite_star%s", favorite_ ? "_enabled" : ""), Float.valueOf(3.2f), Float.valueOf(2.048f)));
        // The clock is added only when alarms are zero or less: a coloured clock at 0 and an empty
        // clock when negative. With active alarms updateMarksTab shows a separate animated clock
        // instead.
        if (alarms_ <= 0) {
            String clock_ = (alarms_ >= 0) ? "vmg_clock_color" : "vmg_clock_empty";
            sb_.append(";");
            sb_.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", clock_, Float.valueOf(3.0f), Float.valueOf(1.92f)));
        }
        // A positive flag uses that flag's own icon; otherwise a generic flag is drawn. %% in the
        // format gives a literal percent sign.
        String flag_str_ = "@drawable;" + ((flag_ > 0) ? ElementMarksController.getFlagIcon(flag_, false) : "vmg_tabs_flag")
                + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", Float.valueOf(4.0f), Float.valueOf(2.56f));
        return sb_.append(";").append(flag_str_).toString();
    }

    /**
     * Returns the first tab name that equals the given name or equals it without the trailing
     * tagSuffix. With tabs "A" and "B" and suffix "_x", "B_x" gives "B". A name that is null,
     * empty or unmatched gives "".
     */
    private String findTabByName(String name) {
        if ((name != null) && (name.length() > 0)) {
            for (int i = 0; i < tabNames.size(); i++) {
                String tabName = tabNames.get(i);
                boolean same_ = name.equals(tabName);
                if (!same_ && name.startsWith(tabName) && name.substring(tabName.length()).equals(tagSuffix))
                    same_ = true;
                if (same_)
                    return tabName;
            }
        }
        return "";
    }

    /**
     * The custom strip is asked first; on the TabHost path an index out of range, such as -1 from
     * a missing name, is caught and gives null.
     */
    private View getTabView(int tabIndex_) {
        if (useCustomTabs) {
            if (tabsController == null)
                return null;
            return tabsController.viewAt(tabIndex_);
        }
        if (tabHost == null)
            return null;
        try {
            return tabHost.getTabWidget().getChildAt(tabIndex_);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tells the current page it became visible; the pager's page-change callback calls this after
     * every selection.
     */
    public void refreshCurrentFragment() {
        Fragment f_ = getCurrentFragment();
        if ((f_ != null) && (f_ instanceof BaseFragment))
            ((BaseFragment) f_).onVisibilityChanged();
    }

    /**
     * Redraws the info tab icon: an info symbol, plus a live badge at top right for online users
     * and a green plus at bottom right for users not in contacts or for channel elements not
     * joined.
     */
    private void invalidateInfoTab() {
        View tabView = null;
        if (useViewPager) {
            if (tabLayout != null) {
                // A key that is missing gives -1, and TabLayout.getTabAt returns null for it, so
                // nothing is redrawn.
                int titleIdx = tabKeys.indexOf("info_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(titleIdx);
                if (tab != null)
                    tabView = tab.getCustomView();
            }
        } else if (tabHost != null) {
            // On the TabHost path the tab is located by its localized title in tabNames.
            int res_ = isUserType(element) ? R.string.action_other_user_info : R.string.action_element_info;
            tabView = getTabView(tabNames.indexOf(activity.getResources().getString(res_)));
        } else
            Logger.warn("OERC", "invalidateInfoTab !!! no tab host !!!");

        // Only tab views built from the with-number layout have the image this method replaces.
        if ((tabView != null) && (tabView.findViewById(R.id.tabWithNumberLayout) != null)) {
            ImageView infoImg = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
            ViewUtils.dpToPx(5.0f, activity);
            ResourceUtils.getScreenSize();
            if (infoImg != null) {
                String opts_ = String.format("scaleXY=%sf|%sf", String.valueOf(1.32f), String.valueOf(1.1f));
                StringBuilder sb_ = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s", String.valueOf(0.8333333f), opts_));

                if (isUserType(element)) {
                    if (element != null) {
                        if (((BlacklistUser) element).isOnline()) {
                            sb_.append(";");
                            sb_.append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f)));
                        }
                        if (!((BlacklistUser) element).isInContacts()) {
                            sb_.append(";");
                            sb_.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                        }
                    }
                } else if (Element.isChannelType(element) && !AccessChecker.isJoined(element)) {
                    sb_.append(";");
                    sb_.append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
                }
                // The image is 1.2 times as wide as other tab icons, matching the base layer's
                // 0.8333 scale.
                ViewUtils.setSize(infoImg, (int) (ResourceUtils.getScreenSize().width * 0.5f * 1.2f), (int) (ResourceUtils.getScreenSize().height * 0.5f * 1.0f));
                infoImg.setScaleType(ImageView.ScaleType.FIT_XY);
                infoImg.setImageDrawable(ResourceUtils.getDrawable(sb_.toString()));
            }
        }
    }

    private void bindHeaderViews() {
    }

    /**
     * Gives the tab of the current page the selected colour and every other tab, including tabs
     * without a page, the primary colour. With the indicator height set to 0 in setupPager, this
     * background is the only selection cue.
     */
    private void updateTabColors() {
        if ((pager == null) || (tabLayout == null))
            return;
        int sz_ = tabLayout.getTabCount();
        int currItem_ = pager.getCurrentItem();
        // pageKeys must contain an entry for the current pager item.
        String pp_ = pageKeys.get(currItem_);
        for (int i_ = 0; i_ < sz_; i_++) {
            String kk_ = tabKeys.get(i_);
            boolean current_ = kk_.equals(pp_);
            TabLayout.Tab tab = tabLayout.getTabAt(i_);
            if (tab != null) {
                View view = tab.getCustomView();
                if (view != null) {
                    boolean page_ = pageKeys.contains(kk_);
                    int resID = page_ ? (current_ ? R.color.colorTabSelected : R.color.colorPrimary) : R.color.colorPrimary;
                    view.setBackgroundColor(ResourceUtils.getColor(activity, resID));
                }
            }
        }
    }

    /**
     * Wires one tab's click. Three outcomes: a tab whose key has no page loses its listener, an
     * ordinary page tab jumps to its page, and the public-files tab of a user gets the folder
     * chooser.
     */
    private void bindTabClick(final String tabKey, TabLayout.Tab tab) {
        final View view = tab.getCustomView();
        if (view == null)
            return;
        if ((tabKey == null) || (pageKeys == null) || !pageKeys.contains(tabKey)) {
            view.setOnClickListener(null);
            return;
        }
        if (!(publicFilesEnabled && isChannelOrUser() && tabKey.equals("public_files_tab"))) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time because refresh can insert or remove
                    // "feed_tab" and shift later pages.
                    int idx_ = pageKeys.indexOf(tabKey);
                    if (idx_ < 0)
                        return;
                    try {
                        pager.setCurrentItem(idx_);
                    } catch (Exception ignored) {
                    }
                }
            });
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While offline, tapping the files tab does nothing.
                if (!ConnectivityUtils.isOnline())
                    return;
                final String tabName_ = StringUtils.getString(activity, R.string.action_public_files_with_user);
                final BlacklistUser user_ = isChannelOrUser() ? (BlacklistUser) element : null;
                boolean case_ = (user_ != null);
                boolean my_ = case_ && (user_.getId() == AppConfig.getMyUserId());
                String keyOfCurrentTab = getCurrentTabKeyOf();
                // Tapping the files tab from another page goes straight to files with the
                // remembered mode and element; only a tap while files is already showing, or with
                // no known current key, opens the chooser popup.
                if ((pager != null) && (keyOfCurrentTab != null) && !keyOfCurrentTab.equals("public_files_tab")) {
                    // Переход на вкладку файлов в последнем выбранном режиме
                    HashMap<String, String> arg_ = new HashMap<>();
                    int mode_ = publicFilesMode;
                    // Without a remembered mode the own user starts in mode 7 and anyone else in
                    // mode 2.
                    if (mode_ < 0)
                        mode_ = my_ ? 7 : 2;
                    Element elm_ = publicFilesElement;
                    if (elm_ == null)
                        elm_ = element;
                    String info_ = Element.serialize(elm_);
                    arg_.put(WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE, String.valueOf(mode_));
                    arg_.put(WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO, info_);
                    setPublicFilesMode(mode_);
                    publicFilesElement = elm_;
                    launchFragment(tabName_, arg_, false);
                    return;
                }
                // The chooser needs a user element; channel elements stop here.
                if (!case_)
                    return;
                // Any earlier popup is closed before a new one is built.
                BaseActivity.dismissPopup(popupWindow);
                popupWindow = null;
                ScrollView scroller_ = new ScrollView(activity);
                scroller_.setScrollbarFadingEnabled(false);
                scroller_.setFillViewport(true);
                LinearLayout submenu_ = new LinearLayout(activity);
                submenu_.setOrientation(LinearLayout.VERTICAL);
                // Maps the chosen row kind to a folder mode, 0 to 2, 1 to 3, 2 to 4, 3 to 5, 4 to
                // 6 and 5 to 7, then opens the files page with that mode; the popup is dismissed
                // after every tap.
                View.OnClickListener listener_ = new View.OnClickListener() {
                    @Override
                    public void onClick(View itemView) {
                        if (itemView != null) {
                            Object tag_ = itemView.getTag();
                            if ((tag_ != null) && (tag_ instanceof MenuBuilder.MenuRow)) {
                                MenuBuilder.MenuRow item_ = (MenuBuilder.MenuRow) tag_;
                                int mode = -1;
                                Element elm_ = item_.element;
                                switch (item_.type) {
                                    case 0:// Общие
                                        mode = 2;
                                        break;
                                    case 1:// Пользователь
                                        mode = 3;
                                        break;
                                    case 2:// Отдел пользователя
                                        mode = 4;
                                        break;
                                    case 3:// Свой отдел
                                        mode = 5;
                                        break;
                                    case 4:// Корень
                                        mode = 6;
                                        break;
                                    case 5:// Мои
                                        mode = 7;
                                        break;
                                }
                                if (mode >= 0) {
                                    HashMap<String, String> arg_ = new HashMap<>();
                                    arg_.put(WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE, String.valueOf(mode));
                                    // Element info is added only when the row names one; the files
                                    // page then falls back to the remembered element or the shown
                                    // one.
                                    if (elm_ != null)
                                        arg_.put(WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO, Element.serialize(elm_));
                                    setPublicFilesMode(mode);
                                    publicFilesElement = elm_;
                                    launchFragment(tabName_, arg_, false);
                                }
                            }
                        }
                        popupWindow.dismiss();
                    }
                };
                // pMax_ tracks the widest row so the popup and its list share one width.
                int pMax_;
                boolean myFirst_;
                MenuBuilder.MenuRow item_;
                // For the own user the "my files" row comes first; for others it is appended last,
                // after the root row.
                if (my_ && ((item_ = buildFilesMenuItem(5, user_)) != null)) {
                    pMax_ = addMenuItemView(activity, submenu_, item_, listener_);
                    if (pMax_ <= 0)
                        pMax_ = 0;
                    myFirst_ = true;
                } else {
                    pMax_ = 0;
                    myFirst_ = false;
                }
                item_ = buildFilesMenuItem(0, user_);
                if (item_ != null) {
                    int max_ = addMenuItemView(activity, submenu_, item_, listener_);
                    if (max_ > pMax_)
                        pMax_ = max_;
                }
                item_ = buildFilesMenuItem(1, user_);
                if (item_ != null) {
                    int max_ = addMenuItemView(activity, submenu_, item_, listener_);
                    if (max_ > pMax_)
                        pMax_ = max_;
                }
                item_ = buildFilesMenuItem(2, user_);
                Element md_ = null;
                if (item_ != null) {
                    md_ = item_.element;
                    int max_ = addMenuItemView(activity, submenu_, item_, listener_);
                    if (max_ > pMax_)
                        pMax_ = max_;
                }
                item_ = buildFilesMenuItem(3, user_);
                // The own department row is skipped when it is the same department as the shown
                // user's row.
                if ((item_ != null) && ((md_ == null) || !md_.equals(item_.element))) {
                    int max_ = addMenuItemView(activity, submenu_, item_, listener_);
                    if (max_ > pMax_)
                        pMax_ = max_;
                }
                item_ = buildFilesMenuItem(4, user_);
                if (item_ != null) {
                    int max_ = addMenuItemView(activity, submenu_, item_, listener_);
                    if (max_ > pMax_)
                        pMax_ = max_;
                }
                if (!myFirst_) {
                    item_ = buildFilesMenuItem(5, user_);
                    if (item_ != null) {
                        int max_ = addMenuItemView(activity, submenu_, item_, listener_);
                        if (max_ > pMax_)
                            pMax_ = max_;
                    }
                }
                scroller_.setLayoutParams(new LinearLayout.LayoutParams(pMax_, ViewGroup.LayoutParams.WRAP_CONTENT));
                submenu_.setLayoutParams(new LinearLayoutCompat.LayoutParams(pMax_, ViewGroup.LayoutParams.MATCH_PARENT));
                scroller_.addView(submenu_);
                popupWindow = new PopupWindow(activity);
                popupWindow.setContentView(scroller_);
                popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));
                // If no row measured any width, the popup wraps its content.
                popupWindow.setWidth((pMax_ > 0) ? pMax_ : ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setClippingEnabled(false);
                // Clearing the field on dismiss makes the next tap build a fresh popup.
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        popupWindow = null;
                    }
                });
                scroller_.forceLayout();
                Rect r_ = new Rect();
                view.getGlobalVisibleRect(r_);
                // The popup's right edge lines up with the tab's right edge and it opens just
                // below the tab. A tab ending at x 1000 with a 300-wide popup gives x 700, and a
                // 1200-wide popup is clamped to x 0.
                int popupX_ = r_.right - pMax_;
                if (popupX_ < 0)
                    popupX_ = 0;
                int popupY_ = r_.bottom;
                popupWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, popupX_, popupY_);
            }
        });
    }

    /**
     * Добавить пункт меню в список, вернуть его ширину
     */
    public static int addMenuItemView(Context context_, LinearLayout popupMenu, MenuBuilder.MenuRow item_, View.OnClickListener listener_) {
        // Returns the measured width of the added row, or 0 when either input is null or
        // MenuBuilder produced no view.
        if ((popupMenu != null) && (item_ != null)) {
            View cv_ = MenuBuilder.createView(context_, item_, listener_);
            if (cv_ != null) {
                popupMenu.addView(cv_);
                cv_.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                return cv_.getMeasuredWidth();
            }
        }
        return 0;
    }

    /**
     * Is Element created in channel-like way?
     */
    public boolean isChannelElement() {
        // False without an element.
        if (element == null)
            return false;
        return Element.isChannelType(element);
    }

    public boolean isActionVisible(int action_) {
        // Decides menu item visibility by action id; ids listed together in a case behave
        // identically.
        switch (action_) {
            // Contacts toggle: only for a user other than the current one, and only while the
            // messages or info page is selected.
            case 10007:
                if (!isChannelOrUser())
                    return false;
                if ((element != null) && (element.getId() != AppConfig.getMyUserId()))
                    return isMessagesSelected() || isInfoSelected();
                return false;
            case 10010:
            case 10023:
                // Subscription or service item: shown on the feed page, or on any page for channel
                // elements.
                return isFeedSelected() || isChannelElement();
            case 10011:
            case 10024:
                return isFeedSelected();
            case 10012:
            case 10025:
                return isPublicFilesAvailable();
            case 10013:
            case 10026:
                return isMarksSelected();
            case 10014:
            case 10027:
            case 10015:
            case 10028:
            case 10018:
            case 10030:
            case 10019:
            case 10031:
                // These page-switch items defer entirely to the supplied ActionChecker, which
                // hides them when absent.
                return isActionEnabled(action_);
            case 10016:
                // Shared-files item is only for other users; 10017 below is its counterpart for
                // the own user.
                if (isChannelOrUser() && (element.getId() != AppConfig.getMyUserId()))
                    return publicFilesEnabled;
                return false;
            case 10017:
                if (isChannelOrUser() && (element.getId() == AppConfig.getMyUserId()))
                    return publicFilesEnabled;
                return false;
            case 10020:
            case 10021:
                if (!isChannelOrUser())
                    return false;
                return (element != null) && (element.getId() != AppConfig.getMyUserId());
            case 10022:
            case 10033:
                return true;
            case 10029:
                // Department or organization files need an element that is accessible to the
                // current user.
                return (element != null) && BaseActivity.isAccessible(element.getId(), element.getType());
            default:
                return false;
        }
    }

    /**
     * Start fragment or update it
     */
    public synchronized void launchFragment(String fragmentName_, HashMap<String, String> args_, boolean force_) {
        // The element is needed for the page argument and for choosing between user and element
        // tab names.
        if (element == null) {
            Logger.warn("OERC", tagSuffix + "launchFragment !!!element==null!!!");
            return;
        }
        boolean user_ = isUserType(element);
        int elementSerId_ = element.getId();
        int elementType_ = element.getType();
        // Folder mode handed to an existing files page; it stays 1 unless the files branch below
        // sets it, and becomes -1 for other pages.
        int ftMode_ = 1;
        // Pager path: the localized name picks a page key. Unknown names, and the feed while
        // disabled, give null, and the method returns without changing page.
        if (useViewPager) {
            Element filesElement_ = null;
            String pageKey_ = null;
            if (user_) {
                if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_messages_with_user)))
                    pageKey_ = "messages_tab";
                else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_forum_with_user)))
                    pageKey_ = feedEnabled ? "feed_tab" : null;
                else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_public_files_with_user)))
                    pageKey_ = "public_files_tab";
                else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_marks_with_user)))
                    pageKey_ = "marks_tab";
                else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_other_user_info)))
                    pageKey_ = "info_tab";
            } else {
                if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_forums)))
                    pageKey_ = feedEnabled ? "feed_tab" : null;
                else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_public_files)))
                    pageKey_ = "public_files_tab";
                else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_marks)))
                    pageKey_ = "marks_tab";
                else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_info)))
                    pageKey_ = "info_tab";
            }
            if (pageKey_ != null) {
                if ((pager != null) && (pagerAdapter != null)) {
                    Bundle bundle_ = new Bundle();
                    // Every page gets the element as a type/id parameter, followed by the caller's
                    // arguments.
                    BundleUtils.putString(bundle_, "bundle_param_element", Element.formatParam(elementType_, elementSerId_));

                    if (args_ != null) {// Put arguments back into Bundle
                        for (Map.Entry<String, String> entry_ : args_.entrySet())
                            BundleUtils.putString(bundle_, entry_.getKey(), entry_.getValue());
                    }

                    // The state built from the bundle is what the adapter uses if it must create
                    // the page now.
                    ElementMarksArgs.ElementMarksState state_ = createPageState(pageKey_, bundle_);
                    // Mode priority: an explicit mode in the arguments, then the remembered
                    // publicFilesMode, then a default that applies only to users (7 for the own
                    // user, 2 for others). An own user with no arguments and no remembered mode
                    // gets 7; a non-user element with neither stays at 1.
                    if (publicFilesEnabled && pageKey_.equals("public_files_tab")) {
                        int defMode_ = 2;
                        if ((element != null) && (element.getType() == 2) && (element.getId() == AppConfig.getMyUserId()))
                            defMode_ = 7;
                        if (user_)
                            ftMode_ = defMode_;
                        int tabMode_ = BundleUtils.getInt(bundle_, WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE, -1);
                        if ((tabMode_ >= 0) || ((tabMode_ = publicFilesMode) >= 0))
                            ftMode_ = tabMode_;
                        // The files element comes from the serialized info in the arguments when
                        // it parses to a positive type and id, otherwise from the remembered
                        // element, otherwise the shown element.
                        Logger.ElementId iid_ = Element.parseId(BundleUtils.getString(bundle_, WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO, null));
                        if ((iid_.type > 0) && (iid_.id > 0))
                            filesElement_ = ElementFactory.getElement(iid_.id, iid_.type);
                        if (filesElement_ == null)
                            filesElement_ = (publicFilesElement == null) ? element : publicFilesElement;
                        if (state_ != null) {
                            state_.foldersMode = ftMode_;
                            state_.filesElement = filesElement_;
                        }
                        // Remembering mode and element here lets the next tab tap reopen the same
                        // folder view.
                        setPublicFilesMode(ftMode_);
                        publicFilesElement = filesElement_;
                    } else {
                        filesElement_ = null;
                        ftMode_ = -1;
                    }

                    int titleIdx = pageKeys.indexOf(pageKey_);
                    // An existing page fragment is reused; a files page receives the new mode,
                    // URLs and element in place, while a missing one is created after its state
                    // has been handed to the adapter.
                    BaseFragment f_ = (BaseFragment) pagerAdapter.findFragment(titleIdx);
                    if (f_ == null) {
                        if (pagerAdapter != null)
                            pagerAdapter.addArgs(state_);
                        f_ = (BaseFragment) pagerAdapter.createFragment(titleIdx);
                    } else if (f_ instanceof OtherUserPublicFilesFragment) {
                        ((OtherUserPublicFilesFragment) f_).updateElement(ftMode_, state_.startUrl, state_.currentUrl, state_.topParentUrl, filesElement_);
                    }
                    if (f_ != null)
                        f_.setSavedArgs(bundle_);
                    // A forced launch stores titleIdx as currentPage and turns off recording, so
                    // the jump adds no history entry. If the pager is already on that page no
                    // callback fires, and recordHistory stays false until the next page change.
                    if (force_) {
                        recordHistory = false;
                        currentPage = titleIdx;
                    }
                    pager.setCurrentItem(titleIdx, false);
                }
            }
            // The pager path always returns here; the code below serves only the
            // fragment-container layout.
            return;
        }
        try {
            if ((fragmentManager = getFragmentManager()) == null) {
                Logger.warn("OERC", tagSuffix + "launchFragment !!!fragmentManager==null!!!");
                return;
            }
            // Tag form name+suffix, which findTabByName also accepts.
            String fragmentID = fragmentName_ + tagSuffix;
            // Whatever occupies the container is detached before the requested fragment is added
            // or attached.
            Fragment current_ = fragmentManager.findFragmentById(containerId);       // Найти по контейнеру (для совместимости)
            boolean containerOK_ = (current_ != null);
            Fragment f_ = fragmentManager.findFragmentByTag(fragmentID);   // Найти по уникальному тэгу фрагмента
            boolean fragmentOK_ = (f_ != null);
            // A fragment is created only when no fragment carries the tag; unknown names leave f_
            // null and nothing is committed.
            if (!fragmentOK_) {
                if (user_) {
                    if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_messages_with_user)))
                        f_ = new ChatSectionLinks();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_forum_with_user)))
                        f_ = new ForumFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_other_user_info)))
                        f_ = new UserInfoFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_reminders_with_user)))
                        f_ = new OtherUserMessagesFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_marks_with_user)))
                        f_ = new OtherUserMarksFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_public_files_with_user)))
                        f_ = new OtherUserPublicFilesFragment();
                } else {
                    if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_forums)))
                        f_ = new ForumFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_public_files)))
                        f_ = new OtherUserPublicFilesFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_marks)))
                        f_ = new OneElementMarksFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_info)))
                        f_ = new ElementInfoFragment();
                    else if (fragmentName_.equals(StringUtils.getString(activity, R.string.action_element_messages)))
                        f_ = new OneElementMessagesFragment();
                }
            }
            if (f_ != null) {
                Bundle args_data = new Bundle();
                BundleUtils.putString(args_data, "bundle_param_element", Element.formatParam(elementType_, elementSerId_));
                if (args_ != null) {// Put arguments back into Bundle
                    for (Map.Entry<String, String> entry_ : args_.entrySet()) {
                        BundleUtils.putString(args_data, entry_.getKey(), entry_.getValue());
                    }
                }
                // Arguments are replaced on reused fragments too, so a fragment always sees the
                // latest launch parameters.
                f_.setArguments(args_data);
            }
            if ((f_ != null) && (f_ instanceof BaseFragment)) {
                ((BaseFragment) f_).setMessageCallback(new BaseFragment.OnResultListener() {
                    @Override
                    public void onResult(String fName_) {
                        selectTab(fName_);
                    }
                });
                ((BaseFragment) f_).setFinishCallback(new BaseFragment.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        refresh();
                    }
                });
            }
            if (f_ != null) {// Add/replace fragment
                FragmentTransaction t_ = fragmentManager.beginTransaction();
                if (containerOK_)
                    t_.detach(current_);
                if (!fragmentOK_) {
                    t_.add(containerId, f_, fragmentID);
                    t_.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                } else
                    t_.attach(f_);
                // Each switch is placed on the back stack under a name built by
                // BaseActivity.transitionFor from the tag and the force flag.
                t_.addToBackStack(BaseActivity.transitionFor(fragmentID, force_));
                t_.commit();
                // Running the transaction at once lets later lookups by tag or container see the
                // new fragment.
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception ex_) {
            // Any exception during lookup or commit is logged and the launch is dropped.
            Logger.logException(ex_);
            Logger.warn("OERC", "launchFragment exception " + ex_.getMessage());
        }
    }

    /**
     * Returns the label for a menu action, or null when the action has no label in the current
     * state; labels follow the element's state, such as contact membership, subscription or
     * blacklist.
     */
    public String getActionTitle(int actionID_) {
        if (element == null)
            return null;
        switch (actionID_) {
            case 10007:
                if (isChannelOrUser())
                    return (!((BlacklistUser) element).isInContacts()) ? "Добавить в контакты" : "Удалить из контактов";
                break;
            case 10008:
                if (isChannelOrUser())
                    return (((BlacklistUser) element).isInContacts()) ? "Удалить из контактов" : null;
                break;
            case 10009:
                if (isChannelOrUser())
                    return (((BlacklistUser) element).isInContacts()) ? "Добавить в другую группу" : null;
                break;
            case 10010:
            case 10023:
                // Channel elements offer removing or adding a service depending on whether they
                // are joined; others offer subscribing or unsubscribing.
                if (isChannelElement())
                    return AccessChecker.isJoined(element) ? "Удалить сервис" : "Добавить сервис";
                return ChannelPage.canSubscribe(element) ? "Подписаться на канал" : "Отписаться от канала";
            case 10011:
            case 10024:
                return "Отслеживать прочтение";
            case 10012:
            case 10025:
                return "Пометить все прочитанным";
            case 10013:
            case 10026:
                return "Создать папку пометок";
            case 10014:
            case 10027:
                return "Сообщения";
            case 10015:
            case 10028:
                return "Канал";
            case 10016:
                if (isChannelOrUser() && (element.getId() != AppConfig.getMyUserId()))
                    return "Общие файлы с пользователем";
                break;
            case 10017:
                if (isChannelOrUser() && (element.getId() == AppConfig.getMyUserId()))
                    return "Мои файлы";
                break;
            case 10018:
            case 10030:
                return "Пометки";
            case 10019:
            case 10031:
                return "Информация";
            case 10020:
                if (isChannelOrUser() && (element.getId() != AppConfig.getMyUserId()))
                    return "Пожаловаться";
                break;
            case 10021:
                if (isChannelOrUser() && (element.getId() != AppConfig.getMyUserId()))
                    return ElementUtils.isBlacklisted(element.getId()) ? "Убрать из черного списка" : "Добавить в черный список";
                break;
            case 10022:
            case 10033:
                // The generic item is named after the selected page; public files are named by the
                // kind of element being shown.
                if (isMessagesSelected())
                    return "Сообщения";
                else if (isFeedSelected())
                    return "Канал";
                else if (isMarksSelected())
                    return "Пометки";
                else if (isPublicFilesSelected()) {
                    if (isChannelOrUser())
                        return (element.getId() == AppConfig.getMyUserId()) ? "Мои файлы" : "Общие файлы с пользователем";
                    if ((element != null) && BaseActivity.isAccessible(element.getId(), element.getType())) {
                        if (FileAreaResolver.isGroupArea(element))
                            return (!BuildFlavor.isBusinessBuild() && !BuildFlavor.isCommunityBuild()) ? "Файлы организации" : "Файлы сообщества";
                        return "Файлы отдела";
                    }
                    return null;
                } else if (isInfoSelected())
                    return "Информация";
                return null;
            case 10029:
                if ((element != null) && BaseActivity.isAccessible(element.getId(), element.getType())) {
                    if (FileAreaResolver.isGroupArea(element))
                        return (!BuildFlavor.isCommunityBuild() && !BuildFlavor.isBusinessBuild()) ? "Файлы организации" : "Файлы сообщества";
                    return "Файлы отдела";
                }
                break;
            default:
                break;
        }
        return null;
    }

    public boolean handleMessage(Message msg_) {
        // Filters incoming messages by code; a message that passes leads to refresh() and an
        // options menu rebuild, and every path returns false.
        switch (msg_.what) {
            case 3:
                if (element == null)
                    return false;
                // Code 3 passes when its arg1 equals the element's type, or otherwise when its
                // object matches the element.
                if (msg_.arg1 != element.getType()) {
                    if ((msg_.obj == null) || !Element.matches(msg_.obj, element))
                        return false;
                }
                break;
            case 9:
                if (!isUserType(element))
                    return false;
                break;
            case 56:
            case 99:
            case 192:
            case 64:
            case 65:
            case 67:
                break;
            case 86:
                if ((msg_.obj == null) || !msg_.obj.equals(element))
                    return false;
                break;
            case 63:
                if (!isUserType(element))
                    return false;
                break;
            case 66: {
                // Code 66 is filtered on arg1: 113 and 123 always pass, 36 and 37 pass for users,
                // and ELEMENT_CHANGED or 333 pass for other elements, where they also re-run
                // setupActionButton.
                boolean found_ = (msg_.arg1 == 113) || (msg_.arg1 == 123);
                if (!found_) {
                    if (isUserType(element))
                        found_ = (msg_.arg1 == 36) || (msg_.arg1 == 37);
                    else {
                        found_ = (msg_.arg1 == MessageCodes.ELEMENT_CHANGED) || (msg_.arg1 == 333);
                        if (found_)
                            setupActionButton();
                    }
                }
                if (!found_)
                    return false;
                break;
            }
            default:
                return false;
        }
        refresh();
        activity.invalidateOptionsMenu(); // the options follow the element's state
        return false;
    }

    public boolean isSearchVisible() {
        // Visible means the search container is currently VISIBLE.
        return (searchContainer != null) && (searchContainer.getVisibility() == View.VISIBLE);
    }

    public boolean onBackPressed() {
        // A page that handles back itself, such as a files or marks page inside a folder, consumes
        // the press before any tab history is used.
        if (isCurrentPageBusy())
            return true;
        if (useViewPager) {
            if ((pageHistory != null) && (pageHistory.size() != 0)) {
                if (pager == null)
                    return false;
                // Recording is turned off so moving back does not push the page being left.
                recordHistory = false;
                try {
                    Integer li_ = pageHistory.pop(); // Восстановить последнюю страницу
                    // A negative entry is the initial currentPage of -1 pushed on the first page
                    // change; it re-enables recording and lets the host handle back, for example
                    // closing the screen.
                    if ((li_ != null) && (li_ >= 0)) {
                        pager.setCurrentItem(li_, true);        // Перейти на вкладку
                        return true;
                    }
                    recordHistory = true;
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Drops the newest history entry without changing page.
     */
    public void popHistory() {
        if (pageHistory != null) {
            pageHistory.pop();
        }
    }

    /**
     * Stops the status timer, turns off auto-scroll on the current page and hides search.
     */
    public void onPause() {
        scheduleRefresh(false, 0);
        updateFragmentFlag(false);
        updateSearchBar(null, false, null, null);
    }

    /**
     * Until this is called with true, refresh does nothing.
     */
    public void setReady(boolean yes) {
        ready = yes;
    }

    /**
     * Redraws header and badges when the screen is shown.
     */
    public void onShow() {
        refresh();
    }

    /**
     * Swaps the files tab icon for the given mode: modes 0 and 2 show the common-files icon, other
     * modes the plain one. The files tab sits at index 2 for BlacklistUser elements and 1
     * otherwise, one lower when the feed is off, so a user with a feed gives 2.
     */
    public void setPublicFilesMode(int mode_) {
        if (!publicFilesEnabled)
            return;
        try {
            int tabN = (element instanceof BlacklistUser) ? 2 : 1;
            if (!feedEnabled)
                tabN -= 1;
            View view = tabLayout.getTabAt(tabN).getCustomView();
            if (view != null) {
                ImageView img = (ImageView) view.findViewById(R.id.tabWithNumberIndicatorImg);
                if (img != null) {
                    boolean common_ = (mode_ == 0) || (mode_ == 2);
                    // The mode is remembered only when the tab view and its image were found; a
                    // missing tab throws inside the try and leaves the mode unchanged.
                    publicFilesMode = mode_;
                    img.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(common_ ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab", "")).getConstantState().newDrawable().mutate());
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Redraws header and badges when the screen resumes.
     */
    public void onResume() {
        refresh();
    }

    /**
     * Same shutdown as onPause.
     */
    public void onDestroy() {
        scheduleRefresh(false, 0);
        updateFragmentFlag(false);
        updateSearchBar(null, false, null, null);
    }

    /**
     * Shows the search panel only for a non-empty search string with visible true; any other call
     * hides it, and so does a tap on the container, on the field's parent or on the bar. Nothing
     * happens once the activity is gone or without the search views.
     */
    public void updateSearchBar(String stringToSearch_, boolean visible, ArrayList<SearchHelper.SearchItem> results_, SearchHelper.SearchOptions options_) {
        if (!BaseActivity.isAlive(activity))
            return;
        if ((searchField == null) || (searchContainer == null))
            return;
        boolean show_ = ((stringToSearch_ == null) || (stringToSearch_.length() == 0)) ? false : visible;
        View.OnClickListener clickL = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSearchBar(null, false, null, null);
            }
        };
        searchContainer.setOnClickListener(clickL);
        ((View) searchField.getParent()).setOnClickListener(clickL);
        if (show_) {
            // The activity overlay is shown with the search panel and hidden with it.
            if (activity.overlayView != null)
                activity.overlayView.setVisibility(View.VISIBLE);
            SearchHelper.bind(searchField, stringToSearch_, results_, options_);
            if (searchBar != null) {
                // The bar takes full width and the activity's panel height.
                LinearLayout.LayoutParams p_ = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.getPanelHeight());
                searchBar.setLayoutParams(p_);
                searchBar.setOnClickListener(clickL);
            }
            searchContainer.setVisibility(View.VISIBLE);
        } else {
            if (activity.overlayView != null)
                activity.overlayView.setVisibility(View.GONE);
            searchContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Обработать действие из Меню (выполнить действие).
     */
    public boolean onActionClicked(int actionID) {
        // Carries out a menu action. Every handled id returns true even when its checks stop it
        // early; unknown ids return false, as do 10020 and 10021 for non-user elements and any id
        // while the element is null.
        if (element == null)
            return false;
        switch (actionID) {
            case 5:
                return true;
            case 10007: {
                if (!AppConfig.isFeatureEnabled())
                    return true;
                if (!isChannelOrUser())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;
                BlacklistUser user_ = (BlacklistUser) element;
                // For a contact the dialog's mode 0 removes it and mode 1 moves it to the chosen
                // group or to a newly named one; otherwise the add dialog adds the user to a
                // chosen or newly named group.
                if (user_.isInContacts()) {// Remove from contacts or move to another group
                    MoveFromContactsDialog.show(activity, element.getId(), user_.group, user_.getContact(), new MoveFromContactsDialog.GroupChooserListener() {
                        @Override
                        public void onGroupChosen(int mode, Element.ContactGroup selectedGroup, String newGroupName) {
                            if (mode == 0) {
                                ContactActions.removeContact(element, ((BlacklistUser) element).getContact(), activity.getHost(), null);
                            } else if (mode == 1) {
                                if (selectedGroup != null)
                                    ContactActions.moveToGroup(element, ((BlacklistUser) element).getContact(), selectedGroup, activity.getHost(), null);
                                else if ((newGroupName != null) && (newGroupName.length() > 0))
                                    ContactActions.createGroupAndMove(element, null, newGroupName, activity.getHost(), null);
                            }
                        }
                    });
                } else {// Add to contacts
                    AddToContactsDialog.showAddToContactsDialog(activity, element.getId(), user_.group, null, new AddToContactsDialog.ResultCallback() {
                        @Override
                        public void onResult(int ret, Element.ContactGroup selectedGroup, String newGroupName) {
                            if (ret == 0) {
                                if (!AppConfig.isFeatureEnabled())
                                    return;
                                if (selectedGroup != null)
                                    ContactActions.addToGroup(element, selectedGroup, activity.getHost(), null);
                                else if ((newGroupName != null) && (newGroupName.length() > 0))
                                    ContactActions.addToNewGroup(element, newGroupName, activity.getHost(), null);
                            }
                        }
                    }, 0);
                }
                return true;
            }
            case 10010:
            case 10023:
                if (element == null)
                    return true;
                if (isChannelElement()) {
                    boolean subscribe_ = !AccessChecker.isJoined(element);
                    ElementActions.setService(element, activity, subscribe_, null, false);
                } else {
                    boolean subscribe_ = ChannelPage.canSubscribe(element);
                    ElementActions.subscribe(element, activity, null, subscribe_, "Оформление подписки", null, false);
                }
                return true;
            case 10011:
            case 10024: {
                if (!isFeedSelected())
                    return true;
                if (element == null)
                    return true;
                // Toggles read tracking; switching it on first shows a confirmation unless the
                // stored preference has turned that dialog off.
                final boolean enabled_ = !ScheduleUtils.isReadTracked(element);
                if (enabled_ && PreferencesStore.getBoolean("element_settings", "show_complex_scheme_dialog", true, true)) {
                    MessageDialog d_ = new MessageDialog("Канал", "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.", 2, -1);
                    d_.setButton(2, "Включить");
                    d_.setButton(-1, "Отменить");
                    d_.setCancelable(true);
                    d_.setPrefsSection("element_settings");
                    d_.setPrefsKey("show_complex_scheme_dialog");
                    DialogActivity.showDialog(activity, d_, new MessageDialog.AlertDialogListener() {
                        @Override
                        public void onDialogResult(MessageDialog dialog, int res_) {
                            // Result 2 is the id given to the confirm button above.
                            if (res_ == 2)
                                ScheduleUtils.setReadTracked(element, enabled_);
                        }
                    }, false);
                    return true;
                }
                ScheduleUtils.setReadTracked(element, enabled_);
                return true;
            }
            case 10012:
            case 10025:
                if (!isFeedSelected())
                    return true;
                if (element == null)
                    return true;
                ClientUtils.markAllRead(element);
                return true;
            case 10013:
            case 10026:
                if (!isMarksSelected())
                    return true;
                if (element == null)
                    return true;
                if (BaseActivity.isAlive(activity))
                    activity.refreshMarksFragment();
                return true;
            case 10014:
            case 10027:
                if (isMessagesSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;
                // Each page-switch action does nothing while its page is already selected, and
                // picks the user or element variant of the tab name.
                launchFragment(StringUtils.getString(activity, isUserType(element) ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
                return true;
            case 10015:
            case 10028:
                if (isFeedSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;
                launchFragment(StringUtils.getString(activity, isUserType(element) ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
                return true;
            case 10016:
            case 10017:
                if ((actionID == 10017) && (element != null)) {
                    element.getId();
                    AppConfig.getMyUserId();
                }
                if (!isChannelOrUser())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;
                // Nothing happens while the host activity already shows its files fragment.
                if ((activity instanceof OtherUserActivity) && ((OtherUserActivity) activity).isPublicFilesFragment())
                    return true;
                if (!publicFilesEnabled)
                    return true;
                launchFragment(StringUtils.getString(activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
                return true;
            case 10018:
            case 10030:
                if (isMarksSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;
                launchFragment(StringUtils.getString(activity, isUserType(element) ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
                return true;
            case 10019:
            case 10031:
                if (isInfoSelected())
                    return true;
                if (!BaseActivity.isAlive(activity))
                    return true;
                launchFragment(StringUtils.getString(activity, isUserType(element) ? R.string.action_other_user_info : R.string.action_element_info), null, false);
                return true;
            case 10020:
                if (isChannelOrUser()) {
                    ElementUtils.reportUser(activity, element, true, null, "ms_user");
                    return true;
                }
                return false;
            case 10021:
                if (isChannelOrUser()) {
                    final int serId_ = element.getId();
                    // Blacklist state 0 offers to add and 1 to remove; any other state shows no
                    // dialog but still reports the action as handled.
                    int state_ = ElementUtils.getBlacklistState(serId_);
                    String message = null;
                    boolean mode;
                    if (state_ == 0) {
                        message = "Добавить пользователя в черный список?";
                        mode = true;
                    } else if (state_ == 1) {
                        message = "Убрать пользователя из черного списка?";
                        mode = false;
                    } else
                        mode = true;
                    if (message != null) {
                        final boolean fmode = mode;
                        DialogActivity.showDialog(activity, new MessageDialog("Пользователь", message, 2, -3), new MessageDialog.AlertDialogListener() {
                            @Override
                            public void onDialogResult(MessageDialog dialog, int res_) {
                                if (res_ == 2) {
                                    ElementUtils.setBlacklisted(serId_, fmode);
                                }
                            }
                        }, false);
                    }
                    return true;
                }
                return false;
            case 10029:
                // Department or organization files are only for non-user elements that are
                // accessible to the current user.
                if (!isChannelOrUser() && (element != null)) {
                    if (!BaseActivity.isAccessible(element.getId(), element.getType()))
                        return true;
                    if (!BaseActivity.isAlive(activity))
                        return true;
                    if ((activity instanceof OneElementActivity) && ((OneElementActivity) activity).isFilesFragmentShown())
                        return true;
                    launchFragment(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Saves the current tab name under a key that depends on user_, so a restarted screen can
     * reopen it.
     */
    public void saveState(Bundle args_, boolean user_) {
        if (args_ == null)
            return;
        BundleUtils.putString(args_, user_ ? "user_activity" : "one_element_start_fragment", StringUtils.orDefault(getCurrentTitleKey(), ""));
        Fragment fragment_ = getCurrentFragment();
        // When the feed page is current, its element and message position are saved too; the pager
        // history is written only in this case.
        if ((fragment_ != null) && (fragment_ instanceof ForumFragment)) {
            ForumFragment f_ = (ForumFragment) fragment_;
            BundleUtils.putString(args_, "bundle_param_element", Element.formatParam(f_.getElementType(), f_.getElementSerId()));
            BundleUtils.putInt(args_, "forum_msg_ser_id", f_.getMsgSerId());
            BundleUtils.putInt(args_, "forum_msg_num_id", f_.getMsgNumId());
            BundleUtils.putInt(args_, "forum_msg_root_ser_id", f_.getRootSerId());
            BundleUtils.putInt(args_, "forum_msg_root_num_id", f_.getRootNumId());
            if (useViewPager)
                BundleUtils.putString(args_, "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.stackToString(pageHistory));
        }
    }

    /**
     * Разрешить автопрокрутку текущего фрагмента сообщений/канала
     */
    public void updateFragmentFlag(boolean enabled) {
        // For users with the messages page selected, the chat page gets the flag; otherwise the
        // feed page gets it while selected.
        if (isChannelOrUser() && isMessagesSelected()) {
            Fragment fragment_ = getCurrentFragment();
            if ((fragment_ != null) && (fragment_ instanceof ChatSectionLinks))
                ((ChatSectionLinks) fragment_).setAutoScroll(enabled);
            return;
        }
        if (isFeedSelected()) {
            Fragment fragment_ = getCurrentFragment();
            if ((fragment_ != null) && (fragment_ instanceof ForumFragment))
                ((ForumFragment) fragment_).setAutoScroll(enabled);
        }
    }

    /**
     * Get current page
     */
    public Fragment getCurrentFragment() {
        // Same as getFragment(true).
        return getFragment(true);
    }

    /**
     * Get required or current page
     *
     * @param takeCurrent - look for an already created page first
     */
    public Fragment getFragment(boolean takeCurrent) {
        // Pager path: the existing fragment of the current item when takeCurrent is set, otherwise
        // the adapter's createFragment for that item; any exception gives null.
        if (useViewPager && (pager != null) && (pagerAdapter != null)) {
            try {
                BaseFragment first_ = takeCurrent ? (BaseFragment) pagerAdapter.findFragment(pager.getCurrentItem()) : null;
                return (first_ == null) ? (BaseFragment) pagerAdapter.createFragment(pager.getCurrentItem()) : first_;
            } catch (Exception ignored) {
                return null;
            }
        }
        if (fragmentManager == null)
            fragmentManager = getFragmentManager();
        // Without a pager the fragment is looked up in the oneElementFragmentContent container.
        return fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
    }

    /**
     * Name of the current tab
     */
    public String getCurrentTitleKey() {
        // Returns the localized tab name of the selected page, or null for public files or when
        // nothing matches.
        boolean user_ = isUserType(element);
        if (activity == null)
            return null;
        if (isMessagesSelected())
            return StringUtils.getString(activity, user_ ? R.string.action_messages_with_user : R.string.action_element_messages);
        if (isFeedSelected())
            return StringUtils.getString(activity, user_ ? R.string.action_forum_with_user : R.string.action_element_forums);
        if (isMarksSelected())
            return StringUtils.getString(activity, user_ ? R.string.action_marks_with_user : R.string.action_element_marks);
        if (isInfoSelected())
            return StringUtils.getString(activity, user_ ? R.string.action_other_user_info : R.string.action_element_info);
        return null;
    }

    /**
     * Activity name of the current tab
     */
    public String getCurrentTabKey() {
        // Maps the selected page to a kind passed to ActivityNames: "dialog" only for the messages
        // page of a BlacklistUser, then "feed" and "info"; other pages give null.
        if (element == null)
            return null;
        String kind_;
        if (isMessagesSelected() && isChannelOrUser())
            kind_ = "dialog";
        else if (isFeedSelected())
            kind_ = "feed";
        else if (isInfoSelected())
            kind_ = "info";
        else
            return null;
        return ActivityNames.getActivityName(element, kind_);
    }

    public String getCurrentTabKeyOf() {
        if ((pager != null) && (pageKeys != null)) {
            // Out-of-range items give null rather than throwing.
            int currentItem = pager.getCurrentItem();
            if ((currentItem >= 0) && (currentItem < pageKeys.size()))
                return pageKeys.get(currentItem);
        }
        return null;
    }

    /**
     * Create new page state from the arguments
     *
     * @return new state object, or NULL for an unknown page
     */
    public ElementMarksArgs.ElementMarksState createPageState(String pageKey, Bundle args) {
        // Builds a fresh page state from launch arguments for a known page key; feed and files
        // keys are recognized only while their features are on, and other keys give null.
        if ((element == null) || (pageKey == null))
            return null;
        String stringOfElm = Element.serialize(element);
        boolean user_ = (element instanceof BlacklistUser);
        boolean sTabWithMessages = pageKey.equals("messages_tab");
        boolean sTabWithFeed = feedEnabled ? pageKey.equals("feed_tab") : false;
        boolean sTabWithPublicFiles = publicFilesEnabled ? pageKey.equals("public_files_tab") : false;
        boolean sTabWithMarks = pageKey.equals("marks_tab");
        boolean sTabWithInfo = pageKey.equals("info_tab");
        if (sTabWithMessages) {
            ElementMarksArgs.ElementMarksState ems = new ElementMarksArgs.ElementMarksState();
            ems.elementInfo = stringOfElm;
            ems.messagesSearchString = BundleUtils.getString(args, "messages_start_search_string", "");
            ems.needToScrollTypeMsg = BundleUtils.getBoolean(args, "need_to_scroll_type_msg", false);
            String str_ = BundleUtils.getString(args, "msg_to_scroll_to_on_start", "");
            boolean fromPush_ = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
            // A parsed reference is used only when either part is positive; its two parts are
            // copied into the state as the message ser and num ids.
            Element.MessageRef ref_ = Element.parseRef(str_);
            if ((ref_.elementType > 0) || (ref_.elementId > 0)) {
                ems.scrollToMsgSerId = ref_.elementType;
                ems.scrollToMsgNumId = ref_.elementId;
            }
            ems.scrollToMsgFromMark = BundleUtils.getBoolean(args, "scroll_to_msg_from_mark", false);
            ems.tabTag = "messages_tab";
            ems.fromPush = fromPush_;
            return ems;
        } else if (sTabWithFeed) {
            ElementMarksArgs.ElementMarksState ems = new ElementMarksArgs.ElementMarksState();
            ems.elementInfo = stringOfElm;
            // Missing forum positions default to -1.
            ems.forumMsgSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
            ems.forumMsgNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
            ems.forumMsgRootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
            ems.forumMsgRootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
            ems.forumSearchString = BundleUtils.getString(args, "forums_start_search_string", "");
            ems.scrollToMsgFromMark = BundleUtils.getBoolean(args, "scroll_to_msg_from_corresponding_mark", false);
            ems.tabTag = "feed_tab";
            ems.fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
            return ems;
        } else if (sTabWithMarks) {
            ElementMarksArgs.ElementMarksState ems = new ElementMarksArgs.ElementMarksState();
            ems.elementInfo = stringOfElm;
            ems.tryOpenReminder = BundleUtils.getString(args, "marks_try_open_reminder", "");
            ems.searchString = BundleUtils.getString(args, "marks_search_string", "");
            ems.folderId = BundleUtils.getInt(args, "marks_folder_id", -1);
            ems.startMarkIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
            ems.startMarkSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
            ems.startMarkNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
            ems.tabTag = "marks_tab";
            ems.fromPush = BundleUtils.getBoolean(args, "bundle_param_from_push", false);
            return ems;
        } else if (sTabWithInfo) {
            ElementMarksArgs.ElementMarksState ems = new ElementMarksArgs.ElementMarksState();
            ems.elementInfo = stringOfElm;
            ems.tabTag = "info_tab";
            return ems;
        } else if (sTabWithPublicFiles) {
            ElementMarksArgs.ElementMarksState ems = new ElementMarksArgs.ElementMarksState();
            ems.elementInfo = stringOfElm;
            // Mode defaults to 1 when the arguments give none; launchFragment overwrites it
            // afterwards for the files tab.
            ems.foldersMode = BundleUtils.getInt(args, WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE, 1);
            // A files element is read from the arguments only for BlacklistUser elements; other
            // elements leave it null.
            if (user_) {
                Logger.ElementId iid_ = Element.parseId(BundleUtils.getString(args, WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO, null));
                Element eItem_ = null;
                if ((iid_ != null) && (iid_.type > 0) && (iid_.id > 0))
                    eItem_ = ElementFactory.getElement(iid_.id, iid_.type);
                ems.filesElement = eItem_;
            }
            ems.startUrl = BundleUtils.getString(args, WEBDAV_USER_PUBLIC_FILES_START_URL, null);
            ems.currentUrl = BundleUtils.getString(args, WEBDAV_USER_PUBLIC_FILES_CURRENT_URL, null);
            ems.topParentUrl = BundleUtils.getString(args, WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL, null);
            ems.tabTag = "public_files_tab";
            return ems;
        }
        return null;
    }

    /**
     * Asks the provider once and caches the result; a null answer is asked for again on the next
     * call.
     */
    public FragmentManager getFragmentManager() {
        if (fragmentManager == null) {
            if (fragmentManagerProvider != null)
                fragmentManager = fragmentManagerProvider.getFragmentManager();
        }
        return fragmentManager;
    }

    /**
     * Screen rectangle of the search panel, or null while it is hidden.
     */
    public Rect getSearchBarRect() {
        if (isSearchVisible()) {
            Rect r = new Rect();
            searchContainer.getGlobalVisibleRect(r);
            return r;
        }
        return null;
    }

    /**
     * True only when the current page is a files or marks page that reports it can handle back
     * itself.
     */
    public boolean isCurrentPageBusy() {
        BaseFragment f_ = (BaseFragment) getFragment(true);
        if (f_ == null)
            return false;
        else if (f_ instanceof OtherUserPublicFilesFragment)
            return ((OtherUserPublicFilesFragment) f_).canHandleBack();
        else if (f_ instanceof OneElementMarksFragment)
            return ((OneElementMarksFragment) f_).canHandleBack();
        else if (f_ instanceof OtherUserMarksFragment)
            return ((OtherUserMarksFragment) f_).canHandleBack();
        else
            return false;
    }

    /**
     * Stores the header views that updateHeader draws into; updateHeader returns early while any
     * of the seven views it checks is null.
     */
    public void bindHeaderViews(LinearLayout headerLayout, ImageView avatarImg, ImageView subImage, ImageView statusImg, ImageView alarmImg, ImageView markerImg, LinearLayout elementUser, LinearLayout elementIcon, LinearLayout elementTitle, TextView titleText, TextView statusText) {
        this.headerLayout = headerLayout;
        this.avatarImg = avatarImg;
        this.subImage = subImage;
        this.statusImg = statusImg;
        this.alarmImg = alarmImg;
        this.markerImg = markerImg;
        this.elementUser = elementUser;
        this.elementIcon = elementIcon;
        this.elementTitle = elementTitle;
        this.titleText = titleText;
        this.statusText = statusText;
    }

    /**
     * The first call builds the adapter, the tab mediator, the listeners and the tabs; later calls
     * post a rebuild to the UI thread that applies keys_, recreates the tabs and selects
     * startItem. Only the later calls select startItem.
     */
    public void setupPager(final ArrayList<String> keys_, final int startItem) {
        if (useViewPager) {
            if ((pager == null) || (tabLayout == null))
                return;
            if (pagerAdapter == null) {
                pagerAdapter = new ElementMarksArgs(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, isChannelOrUser(), publicFilesEnabled, feedEnabled, !AppState.isLargeDevice(), pageStates, pageKeys);
                pager.setAdapter(pagerAdapter);
                tabLayout.setSelectedTabIndicatorHeight(0); // no underline: updateTabColors marks the tab of the page shown
                // The mediator is given an empty configuration because every tab gets a custom
                // view afterwards; attaching it keeps tab and pager selection in step.
                new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                    }
                }).attach();
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        updateTabColors();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        updateTabColors();
                    }
                });

                // Restores history saved by saveState; an empty or unparsable string yields an
                // empty stack.
                pageHistory = StringUtils.parseStack(savedHistory);
                if ((pageHistory == null) || (pageHistory.size() == 0))
                    pageHistory = new Stack<>();

                pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int pos_) {
                        // Pushes the page being left, unless a back press or forced launch asked
                        // to skip this one change.
                        if (recordHistory)
                            pageHistory.push(currentPage);
                        else
                            recordHistory = true;
                        currentPage = pos_;
                        refreshCurrentFragment();
                        updateTabColors();
                        activity.invalidateOptionsMenu(); // the options depend on the selected tab
                    }
                });
                // Keeping all other pages alive means each page keeps its state when switching
                // away. ViewPager2 rejects an offscreen limit below 1, so a single page leaves the
                // default.
                int pageCount = pageKeys.size() - 1; // при одной вкладке лимит устанавливать нельзя
                if (keys_ != null)
                    pageCount = keys_.size() - 1;
                if (pageCount > 0)
                    pager.setOffscreenPageLimit(pageCount);
                recordHistory = true;
                // For non-BlacklistUser elements each tab gets weight 1 so all tabs share the
                // width equally; this reaches into TabLayout's first child as its tab strip and
                // expects the tab views to be LinearLayouts.
                boolean noPX2 = !isChannelOrUser();
                tabLayout.removeAllTabs();
                if ((tabKeys != null) && (tabKeys.size() > 0)) {
                    boolean otherUser_ = false;
                    for (int i = 0; i < tabKeys.size(); i++) {
                        TabLayout.Tab tab = tabLayout.newTab();
                        if ((element != null) && (element instanceof BlacklistUser) && (element.getId() != AppConfig.getMyUserId()))
                            otherUser_ = true;
                        String k_ = tabKeys.get(i);
                        // Tabs whose key has no page are created disabled, and bindTabClick leaves
                        // them without a listener.
                        boolean enabled = (k_ == null) ? false : pageKeys.contains(k_);
                        tab.setCustomView(pagerAdapter.createTabView(k_, otherUser_, enabled));
                        bindTabClick(k_, tab);
                        tabLayout.addTab(tab);
                    }
                }
                LinearLayout.LayoutParams p_ = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                p_.height = pagerAdapter.tabHeight;
                tabLayout.setLayoutParams(p_);
                if (noPX2)
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        View t_ = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                        LinearLayout.LayoutParams t_p_ = (LinearLayout.LayoutParams) t_.getLayoutParams();
                        t_p_.weight = 1;
                        t_.setLayoutParams(t_p_);
                    }
            } else {
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // notifyDataSetChanged makes the mediator repopulate tabs, so
                        // removeAllTabs below clears those before the custom tabs are added.
                        pagerAdapter.setFeedEnabled(feedEnabled);
                        pagerAdapter.setTabKeys(keys_);
                        pagerAdapter.notifyDataSetChanged();
                        int pageCount = pageKeys.size() - 1; // при одной вкладке лимит устанавливать нельзя
                        if (keys_ != null)
                            pageCount = keys_.size() - 1;
                        if (pageCount > 0)
                            pager.setOffscreenPageLimit(pageCount);
                        recordHistory = true;
                        boolean noPX2 = !isChannelOrUser();
                        tabLayout.removeAllTabs();
                        if ((tabKeys != null) && (tabKeys.size() > 0)) {
                            boolean otherUser_ = false;
                            for (int i = 0; i < tabKeys.size(); i++) {
                                TabLayout.Tab tab = tabLayout.newTab();
                                if ((element != null) && (element instanceof BlacklistUser) && (element.getId() != AppConfig.getMyUserId()))
                                    otherUser_ = true;
                                String k_ = tabKeys.get(i);
                                // On rebuild, enabled tabs follow the new keys when given,
                                // otherwise the current pageKeys.
                                boolean enabled = (k_ == null) ? false : ((keys_ != null) ? keys_ : pageKeys).contains(k_);
                                tab.setCustomView(pagerAdapter.createTabView(k_, otherUser_, enabled));
                                bindTabClick(k_, tab);
                                tabLayout.addTab(tab);
                            }
                        }
                        LinearLayout.LayoutParams p_ = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
                        p_.height = pagerAdapter.tabHeight;
                        tabLayout.setLayoutParams(p_);
                        if (noPX2)
                            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                View t_ = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
                                LinearLayout.LayoutParams t_p_ = (LinearLayout.LayoutParams) t_.getLayoutParams();
                                t_p_.weight = 1;
                                t_.setLayoutParams(t_p_);
                            }
                        // The adapter is finished before the start page is selected.
                        pagerAdapter.finish();
                        pager.setCurrentItem(startItem);
                    }
                });
            }
        } else if (useCustomTabs) {
            // Custom-strip path: shows the strip and creates a TabsController with selected and
            // unselected colours.
            if (tabsContainer != null)
                tabsContainer.setVisibility(View.VISIBLE);
            if (tabsScroll != null)
                tabsScroll.setVisibility(View.VISIBLE);
            tabsController = new TabsController();
            int selectColor = ResourceUtils.getColor(activity, R.color.colorTabSelected);
            int unselectColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
            tabsController.init(StringUtils.orDefault(tagSuffix, "?") + "_tabs", activity, tabsContainer, tabsScroll, 1, selectColor, unselectColor);
            View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == null)
                        return;
                    // Each tab view carries its localized name as its tag.
                    final String tabName = (String) v.getTag();
                    if (tabName == null)
                        return;
                    boolean online_ = ConnectivityUtils.isOnline();
                    // A tap on a user's files tab while online opens a popup menu of file areas;
                    // any other tap, or a tap while offline, launches the tab's fragment by name.
                    if (online_ && tabName.equals(StringUtils.getString(activity, R.string.action_public_files_with_user))) {
                        BlacklistUser user_ = isChannelOrUser() ? (BlacklistUser) element : null;
                        int serId_ = (user_ != null) ? user_.getId() : -1;
                        boolean case_ = (user_ != null);
                        boolean byId_ = case_ && (serId_ == AppConfig.getMyUserId());
                        if (!case_)
                            return;
                        PopupMenu popup_ = new PopupMenu(new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle), v, Gravity.END);
                        popup_.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popup_.getMenu());
                        Menu m = popup_.getMenu();
                        // Upload, create-folder and downloads entries are hidden here; the popup
                        // only chooses whose files to show.
                        MenuItem m_uf_ = m.findItem(R.id.action_webdav_upload_file);
                        if (m_uf_ != null)
                            m_uf_.setVisible(false);
                        MenuItem m_cf_ = m.findItem(R.id.action_webdav_create_folder);
                        if (m_cf_ != null)
                            m_cf_.setVisible(false);
                        MenuItem m_dl_ = m.findItem(R.id.action_webdav_show_all_downloads);
                        if (m_dl_ != null)
                            m_dl_.setVisible(false);
                        MenuItem m_um_ = m.findItem(R.id.action_webdav_files_with_user);
                        // Titles with the user's name are shown only when the shown user is not
                        // the current user.
                        if ((m_um_ != null) && !byId_)
                            m_um_.setTitle(String.format("Общие файлы с \"%s\"", getElementTitle(ElementFactory.getElement(serId_, 2))));
                        MenuItem m_us_ = m.findItem(R.id.action_webdav_user_files);
                        if (m_us_ != null) {
                            boolean sm_ = !byId_;
                            if (sm_)
                                m_us_.setTitle(String.format("Файлы \"%s\"", getElementTitle(ElementFactory.getElement(serId_, 2))));
                            m_us_.setVisible(sm_);
                        }
                        MenuItem m_um_sec_ = m.findItem(R.id.action_webdav_files_of_user_main_section);
                        if (m_um_sec_ != null) {
                            boolean sm_ = false;
                            BlacklistUser user_c_ = (BlacklistUser) ElementFactory.getElement(serId_, 2);
                            Element group_;
                            if ((user_c_ != null) && ((group_ = user_c_.group) != null) && BaseActivity.isAccessible(group_.getId(), group_.getType())) {
                                m_um_sec_.setTitle(String.format("Файлы отдела \"%s\"", group_.getTitle()));
                                sm_ = true;
                            }
                            m_um_sec_.setVisible(sm_);
                        }
                        MenuItem m_my_sec_ = m.findItem(R.id.action_webdav_files_of_my_user_main_section);
                        if (m_my_sec_ != null) {
                            boolean sm_ = false;
                            BlacklistUser user_c_ = AppConfig.getMyUser();
                            Element group_;
                            if ((user_c_ != null) && ((group_ = user_c_.group) != null) && BaseActivity.isAccessible(group_.getId(), group_.getType())) {
                                m_my_sec_.setTitle(String.format("Файлы отдела \"%s\"", group_.getTitle()));
                                sm_ = true;
                            }
                            m_my_sec_.setVisible(sm_);
                        }
                        MenuItem m_root_ = m.findItem(R.id.action_webdav_files_of_root_element);
                        if (m_root_ != null) {
                            boolean sm_ = false;
                            Element org_ = FileAreaResolver.getRoot();
                            if (org_ != null) {
                                m_root_.setTitle(String.format("Файлы %s \"%s\"", (!BuildFlavor.isBusinessBuild() && !BuildFlavor.isCommunityBuild()) ? "организации" : "сообщества", org_.getTitle()));
                                sm_ = true;
                            }
                            m_root_.setVisible(sm_);
                        }
                        MenuItem m_my_ = m.findItem(R.id.action_webdav_files_of_my_user);
                        if (m_my_ != null) {
                            boolean sm_ = false;
                            if (AppConfig.getMyUser() != null) {
                                m_my_.setTitle("Мои файлы");
                                sm_ = true;
                            }
                            m_my_.setVisible(sm_);
                        }
                        ViewUtils.tintMenu(m, activity);
                        popup_.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item != null) {
                                    int itemId = item.getItemId();
                                    int mode;
                                    // Only the shared and user-files entries map to modes, 2 and
                                    // 3; other entries close the menu without doing anything.
                                    if (itemId == R.id.action_webdav_files_with_user)
                                        mode = 2;
                                    else if (itemId == R.id.action_webdav_user_files)
                                        mode = 3;
                                    else
                                        mode = -1;
                                    if (mode < 0)
                                        return true;
                                    // If files are already showing, the page switches mode in
                                    // place instead of launching again.
                                    if (isPublicFilesSelected()) {
                                        BaseFragment f2_ = (BaseFragment) getCurrentFragment();
                                        if ((f2_ != null) && (f2_ instanceof OtherUserPublicFilesFragment)) {
                                            ((OtherUserPublicFilesFragment) f2_).updateElement(mode, null, null, null, null);
                                            return true;
                                        }
                                    }
                                    HashMap<String, String> arg_ = new HashMap<>();
                                    arg_.put(WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE, String.valueOf(mode));
                                    launchFragment(tabName, arg_, false);
                                }
                                return true;
                            }
                        });
                        popup_.show();
                    } else
                        launchFragment(tabName, null, false);
                }
            };
            // Creates a tab view whose icon is chosen by localized tab name; names not recognized
            // get only the empty base image, while the element info name keeps the info icon.
            TabViewFactory factory = new TabViewFactory() {
                @Override
                public LinearLayout createTabView(String tabName, boolean showCounter) {
                    if (tabName == null)
                        return null;
                    BaseActivity host = activity;
                    if (!BaseActivity.isAlive(host))
                        return null;
                    String iconName_ = "vmg_tabs_info";
                    if (tabName.equals(StringUtils.getString(host, R.string.action_messages_with_user))) {
                        iconName_ = "vmg_new_messages";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_forum_with_user))) {
                        iconName_ = "vmg_forums_white";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_public_files_with_user))) {
                        iconName_ = (element instanceof BlacklistUser) ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_marks_with_user))) {
                        iconName_ = "vmg_flag_important";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_other_user_info))) {
                        iconName_ = "vmg_tabs_info";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_messages))) {
                        iconName_ = "vmg_new_messages";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_forums))) {
                        iconName_ = "vmg_forums_white";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_public_files))) {
                        iconName_ = "vmg_public_files_icon_yellow_for_tab";
                    } else if (tabName.equals(StringUtils.getString(host, R.string.action_element_marks))) {
                        iconName_ = "vmg_flag_important";
                    } else if (!tabName.equals(StringUtils.getString(host, R.string.action_element_info))) {
                        iconName_ = null;
                    }
                    // As in addTab, the drawable is copied and mutated so this tab does not share
                    // state with others.
                    Drawable d_ = ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(iconName_, "")).getConstantState().newDrawable().mutate();
                    int tabTextPadding = ViewUtils.dpToPx(3.75f, host);
                    View tabView_ = BaseActivity.getInflater(host).inflate(R.layout.tab_indicator_with_number, null, false);
                    RelativeLayout iconContainer = (RelativeLayout) tabView_.findViewById(R.id.tabWithNumberLayout);
                    iconContainer.setPadding(0, tabTextPadding, 0, tabTextPadding);
                    ImageView tabImg_ = (ImageView) tabView_.findViewById(R.id.tabWithNumberIndicatorImg);
                    ViewUtils.setSize(tabImg_, (int) (ResourceUtils.getScreenSize().width * .5f), (int) (ResourceUtils.getScreenSize().height * .5f));
                    tabImg_.setScaleType(ImageView.ScaleType.FIT_XY);
                    // Tabs created without a counter are dimmed to 30% opacity.
                    tabImg_.setAlpha(showCounter ? 1.0f : 0.3f);
                    tabImg_.setImageDrawable(d_);
                    View cntParent = (RelativeLayout) tabView_.findViewById(R.id.tabWithNumberRelativeLayout);
                    TextView msgCountText = (TextView) tabView_.findViewById(R.id.tabWithNumberCountText);
                    ViewUtils.applyTextStyle(msgCountText, host);
                    msgCountText.setIncludeFontPadding(false);
                    // The counter text is 17/24 of the configured font size, so 24 gives 17.
                    ViewUtils.setTextSize(msgCountText, FontSettings.getTextSize() * 17.0f / 24.0f);
                    ViewUtils.styleCounter(msgCountText, host);
                    RelativeLayout.LayoutParams pcp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    pcp.setMargins(0, 0, 0, 0);
                    pcp.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
                    pcp.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
                    cntParent.setLayoutParams(pcp);
                    // The counter badge starts hidden; the badge update methods show it when there
                    // is a count.
                    cntParent.setVisibility(View.GONE);
                    LinearLayout vp = new LinearLayout(host);
                    vp.addView(tabView_);
                    return vp;
                }
            };
            String tt_;
            // Tabs are added in the order messages, feed, optional public files, marks, info, and
            // tabNames mirrors that order for index lookups.
            if (isUserType(element)) {
                tt_ = StringUtils.getString(activity, R.string.action_messages_with_user);
                tabsController.addTab(tt_, l, factory);
                tabNames.add(tt_);
                tt_ = StringUtils.getString(activity, R.string.action_forum_with_user);
                tabsController.addTab(tt_, l, factory);
                tabNames.add(tt_);
                if (publicFilesEnabled) {
                    tt_ = StringUtils.getString(activity, R.string.action_public_files_with_user);
                    tabsController.addTab(tt_, l, factory);
                    tabNames.add(tt_);
                }
                tt_ = StringUtils.getString(activity, R.string.action_marks_with_user);
                tabsController.addTab(tt_, l, factory);
                tabNames.add(tt_);
                tt_ = StringUtils.getString(activity, R.string.action_other_user_info);
            } else {
                tt_ = StringUtils.getString(activity, R.string.action_element_messages);
                tabsController.addTab(tt_, l, factory, true, false);
                tabNames.add(tt_);
                tt_ = StringUtils.getString(activity, R.string.action_element_forums);
                tabsController.addTab(tt_, l, factory);
                tabNames.add(tt_);
                if (publicFilesEnabled) {
                    tt_ = StringUtils.getString(activity, R.string.action_element_public_files);
                    tabsController.addTab(tt_, l, factory);
                    tabNames.add(tt_);
                }
                tt_ = StringUtils.getString(activity, R.string.action_element_marks);
                tabsController.addTab(tt_, l, factory);
                tabNames.add(tt_);
                tt_ = StringUtils.getString(activity, R.string.action_element_info);
            }
            tabsController.addTab(tt_, l, factory);
            tabNames.add(tt_);
            tabsController.invalidate();
            // The first tab is selected after the strip has been laid out.
            tabsController.select(0);
        } else {
            // TabHost path: hides the custom strip and builds four icon tabs; an element's
            // messages tab is added dimmed.
            if (tabsContainer != null)
                tabsContainer.setVisibility(View.GONE);
            if (tabsScroll != null)
                tabsScroll.setVisibility(View.GONE);
            if (tabHost != null) {
                tabHost.setup();
                tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
                String tt_;
                if (isUserType(element)) {
                    addIconTab(StringUtils.getString(activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
                    addIconTab(StringUtils.getString(activity, R.string.action_forum_with_user), "@drawable;vmg_empty;vmg_forums_white");
                    addIconTab(StringUtils.getString(activity, R.string.action_marks_with_user), "@drawable;vmg_empty;vmg_flag_important");
                    tt_ = StringUtils.getString(activity, R.string.action_other_user_info);
                } else {
                    addTab(StringUtils.getString(activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
                    addIconTab(StringUtils.getString(activity, R.string.action_element_forums), "@drawable;vmg_empty;vmg_forums_white");
                    addIconTab(StringUtils.getString(activity, R.string.action_element_marks), "@drawable;vmg_empty;vmg_flag_important");
                    tt_ = StringUtils.getString(activity, R.string.action_element_info);
                }
                addIconTab(tt_, "@drawable;vmg_empty;vmg_tabs_info");
                updateTabWidths();

                // A user tap launches the tab's fragment; a switch made by selectTab only clears
                // ignoreTabChange.
                tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId_) {
                        if (!ignoreTabChange) {
                            launchFragment(tabId_, null, false);
                        } else
                            ignoreTabChange = false;
                    }
                });
            } else
                Logger.warn("OERC", tagSuffix + "initTabs !!! no tab host !!!");
        }
    }

    /**
     * Обновить все заголовочные элементы
     */
    public void refresh() {
        // Does nothing before setReady(true).
        if (!ready)
            return;
        // The header is drawn first, then the badges and tab icons.
        Logger.setCurrentElement(element);
        updateHeader(badgeOwner);
        updateMessagesTab();
        updateForumTab();
        bindHeaderViews();
        updateMarksTab();
        invalidateInfoTab();
        boolean isFeed_ = feedEnabled;
        // When the element's forum availability changed, "feed_tab" is removed or inserted (at 1
        // after messages for BlacklistUser elements, else at 0) and the pager is rebuilt. A user
        // on marks at 3 of [messages, feed, files, marks, info] stays on marks at 2 when the feed
        // goes; a user on the feed lands on 0.
        if ((feedEnabled = element.hasForum()) != isFeed_) {
            int startPos_ = pager.getCurrentItem();
            int page_idx_ = isChannelOrUser() ? 1 : 0;
            String check_key_ = pageKeys.get(startPos_);
            boolean wasFeed_ = (check_key_ != null) && check_key_.equals("feed_tab");
            pageKeys.remove("feed_tab");
            if (!feedEnabled) {
                if (!wasFeed_)
                    startPos_--;
                else
                    startPos_ = 0;
            } else {
                // Inserting the feed shifts pages at or after the insert point: a user on marks at
                // 1 of [messages, marks, info] moves to 2.
                pageKeys.add(page_idx_, "feed_tab");
                if (startPos_ >= page_idx_)
                    startPos_++;
            }
            setupPager(pageKeys, startPos_);
        }
    }

    /** Обновить заголовок Элемента */
    public void updateHeader(Object owner_) {
        // Every header image and both texts must be bound, otherwise nothing is drawn.
        if ((avatarImg == null) || (subImage == null) || (statusImg == null) || (alarmImg == null) || (markerImg == null) || (titleText == null) || (statusText == null))
            return;
        if (element != null) {
            Drawable d_ = Element.getIcon(element);
            avatarImg.setImageDrawable(d_);
            // The avatar's measured size is passed to bindHeader as the minimum icon size.
            avatarImg.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int h_ = avatarImg.getMeasuredHeight();
            int w_ = avatarImg.getMeasuredWidth();
            // The argument order makes markerImg the typing image, subImage the icon, statusImg
            // the draft overlay and avatarImg the frame; the returned width sizes the title block.
            int x_ = bindHeader(element, markerImg, subImage, statusImg, avatarImg, alarmImg, w_, h_, owner_).x;
            String title_ = getElementTitle(element);
            titleText.setText(title_);
            BlacklistUser.ElementStatus s_ = getElementStatus(element);
            String status_ = s_.text;
            // The timer runs only for users that ask for status refreshes, at the second given by
            // the status.
            scheduleRefresh(isStatusRefreshNeeded(), s_.refreshTime);
            statusText.setText(status_);
            if (elementUser != null) {
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp1.width = x_;
                elementUser.setLayoutParams(lp1);
            }
        }
    }

    /** Обновить вкладку Канал */
    public void updateForumTab() {
        // Updates the feed badge; nothing happens while the feed is disabled.
        if (!feedEnabled)
            return;
        View v_ = null;
        if (useViewPager) {
            if (tabLayout != null) {
                int titleIdx = tabKeys.indexOf("feed_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(titleIdx);
                if (tab != null)
                    v_ = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int pageIndex = tabNames.indexOf(activity.getResources().getString(isUserType(element) ? R.string.action_forum_with_user : R.string.action_element_forums));
            v_ = getTabView(pageIndex);
        }
        if (v_ != null) {
            forumTabLayout = (RelativeLayout) v_.findViewById(R.id.tabWithNumberRelativeLayout);
            forumCountText = (TextView) v_.findViewById(R.id.tabWithNumberCountText);
            if (forumCounter == null)
                forumCounter = new BlinkState();
            forumCounter.badgeView = forumTabLayout;
            forumCounter.counterView = forumCountText;
            forumCounter.tag = ELEMENT_TAB_FORUM_TAG;
            forumCounter.owner = element;
            int forumCount_ = CounterUtils.getCount(element, true);
            boolean haveUnread_ = CounterUtils.getCount(element, true) > 0;
            // With no count the badge is hidden and its blink stopped.
            if (forumCount_ <= 0) {
                if (forumTabLayout != null)
                    forumTabLayout.setVisibility(View.GONE);
                ViewAnimations.updateTarget(333, forumCounter, false, "oneElementForumsTab", badgeOwner);
                if (forumCountText != null)
                    forumCountText.setText("");
            } else {// Update forum messages count
                String countStr_ = StringUtils.formatCount(forumCount_);
                // A count that formats to an empty string hides the badge as well.
                if (countStr_.length() == 0) {// Messages not visible
                    ViewAnimations.updateTarget(333, forumCounter, false, "oneElementForumsTab", badgeOwner);
                    if (forumTabLayout != null)
                        forumTabLayout.setVisibility(View.GONE);
                } else {// Show messages count
                    if (forumCountText != null)
                        forumCountText.setText(countStr_);
                    // With unread messages the badge blinks; otherwise it is drawn as a still
                    // badge with accent text and the badge colour.
                    if (haveUnread_)
                        ViewAnimations.updateTarget(333, forumCounter, true, "oneElementForumsTab", badgeOwner);
                    else {
                        ViewAnimations.updateTarget(333, forumCounter, false, "oneElementForumsTab", badgeOwner);
                        forumCountText.setTextColor(BaseActivity.TEXT_COLOR_ACCENT);
                        DrawableHelper.setBackground(forumTabLayout, new DrawableFactory.SolidColorDrawable(BaseActivity.BADGE_COLOR));
                        BaseActivity.styleTabs(forumTabLayout, forumCountText);
                        if (forumTabLayout != null)
                            forumTabLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else
            Logger.warn("OERC", "invalidateForumTab !!! no tab host !!!");
    }

    /** Обновить вкладку Пометки */
    public void updateMarksTab() {
        // Redraws the marks tab icon from the element's favorite state, alarm counter and flag.
        View v_ = null;
        if (useViewPager) {
            if (tabLayout != null) {
                int titleIdx = tabKeys.indexOf("marks_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(titleIdx);
                if (tab != null)
                    v_ = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int pageIndex = tabNames.indexOf(activity.getResources().getString(isUserType(element) ? R.string.action_marks_with_user : R.string.action_element_marks));
            v_ = getTabView(pageIndex);
        } else
            Logger.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
        if (v_ != null) {
            ImageView iv = (ImageView) v_.findViewById(R.id.tabWithNumberIndicatorImg);
            if (iv != null) {
                boolean fav_ = (element != null) ? Element.filterStates.contains(element.getFavoriteKey()) : false;
                // -1 is used when there is no element, which selects the empty clock in
                // buildHeaderIcons.
                int alarms_ = -1;
                if (element != null)
                    alarms_ = element.getCounter(3);
                String opts_ = buildHeaderIcons(fav_, alarms_, (element != null) ? element.getFlagIndex() : 0);
                boolean needs_alarm_ = (alarms_ > 0);
                ImageView ai = (ImageView) v_.findViewById(R.id.tabWithNumberAlarmImg);
                if (ai != null) {
                    if (needs_alarm_) {
                        float screen_width = ResourceUtils.getScreenSize().width;
                        float screen_height = ResourceUtils.getScreenSize().height;
                        RelativeLayout.LayoutParams lp_ = (RelativeLayout.LayoutParams) ai.getLayoutParams();
                        // Margins are proportional to the size ResourceUtils reports: 10/400 of
                        // its width on the left and 5/400 of its height at the bottom, so 800
                        // gives 20.
                        lp_.setMargins((int) (screen_width * 10.f / 400), 0, 0, (int) (screen_height * 5.f / 400));
                        ai.setLayoutParams(lp_);
                        ai.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_clock_color_scale=4.0f"));
                        // The animated clock is shown only when updateTarget gives a non-negative
                        // id.
                        if (ViewAnimations.updateTarget(111, ai, true, "allMarksAlarmsIcon", activity) >= 0)
                            ai.setVisibility(View.VISIBLE);
                    } else {
                        // Switching off with result 0 resets the rotation so the next animation
                        // starts upright.
                        if (ViewAnimations.updateTarget(111, ai, false, "allMarksAlarmsIcon", activity) == 0) {
                            ai.setPivotX(0);
                            ai.setPivotY(0);
                            ai.setRotation(0);
                        }
                        ai.setVisibility(View.GONE);
                    }
                }
                int w_ = (int) (ResourceUtils.getScreenSize().width * .5f);
                int h_ = (int) (ResourceUtils.getScreenSize().height * .5f);
                // Dividing by 0.64 undoes the base layer's 0.64 horizontal scale: 50 becomes 78.
                ViewUtils.setSize(iv, (int) (w_ / 0.64f), (int) (h_ / 1.0f));
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.setImageDrawable(ResourceUtils.getDrawable(opts_));
            }
        }
    }

    /**
     * Обновить вкладку Сообщения
     */
    public void updateMessagesTab() {
        // Only users have a messages badge; the count comes from counter 1.
        if (!isUserType(element))
            return;
        View v_ = null;
        if (useViewPager) {
            if (tabLayout != null) {
                int titleIdx = tabKeys.indexOf("messages_tab");
                TabLayout.Tab tab = tabLayout.getTabAt(titleIdx);
                if (tab != null)
                    v_ = tab.getCustomView();
            }
        } else if (tabHost != null) {
            int pageIndex = tabNames.indexOf(activity.getResources().getString(R.string.action_messages_with_user));
            v_ = getTabView(pageIndex);
        } else
            Logger.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");

        if (v_ != null) {
            messagesTabLayout = (RelativeLayout) v_.findViewById(R.id.tabWithNumberRelativeLayout);
            messagesCountText = (TextView) v_.findViewById(R.id.tabWithNumberCountText);
            if (messagesCounter == null)
                messagesCounter = new BlinkState();
            messagesCounter.badgeView = messagesTabLayout;
            messagesCounter.counterView = messagesCountText;
            messagesCounter.tag = ELEMENT_TAB_MESSAGES_TAG;
            messagesCounter.owner = element;
            int msgCount_ = element.getCounter(1);
            if (msgCount_ <= 0) {
                if (messagesTabLayout != null)
                    messagesTabLayout.setVisibility(View.GONE);
                ViewAnimations.updateTarget(333, messagesCounter, false, "oneElementMessagesTab", badgeOwner);
                if (messagesCountText != null)
                    messagesCountText.setText("");
            } else {
                String countStr_ = StringUtils.formatCount(msgCount_);
                if (messagesCountText != null)
                    messagesCountText.setText(countStr_);
                // A count that formats to an empty string hides the badge and stops its blink.
                if (countStr_.length() == 0) {// Сообщений нет
                    ViewAnimations.updateTarget(333, messagesCounter, false, "oneElementMessagesTab", badgeOwner);
                    if (messagesTabLayout != null)
                        messagesTabLayout.setVisibility(View.GONE);
                } else {
                    ViewAnimations.updateTarget(333, messagesCounter, true, "oneElementMessagesTab", badgeOwner);
                }
            }
        }
    }

    public void setupActionButton() {
        // Styling and click wiring run once; visibility below is re-evaluated on every call.
        if (!actionButtonReady) {
            if ((actionLayout != null) && (actionButton != null)) {
                Drawable d_ = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (d_ != null) {
                    // The copy is mutated so colouring it green does not change the shared button
                    // drawable.
                    d_ = d_.getConstantState().newDrawable().mutate();
                    DrawableHelper.setBackground(actionButton, d_);
                    // The recolour expects the button background to be a GradientDrawable.
                    Drawable bk_ = actionButton.getBackground().getConstantState().newDrawable().mutate();
                    ((GradientDrawable) bk_).setColor(Color.parseColor("#00B300"));
                    DrawableHelper.setBackground(actionButton, bk_);
                }
                int P5 = ViewUtils.dpToPx(5.0f, activity);
                ViewUtils.applyTextStyle(actionButton, activity);
                actionButton.setTextColor(Color.parseColor("#FFFFFF"));
                ViewUtils.setTextSize(actionButton, FontSettings.getTextSize());
                actionButton.setTypeface(actionButton.getTypeface(), Typeface.BOLD);
                actionButton.setPadding(P5 * 4, P5, P5 * 4, P5);
                actionLayout.setVisibility(View.GONE);

                View.OnClickListener l1 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (BaseActivity.isAlive(activity))
                            BaseActivity.openApplication(element, activity);
                    }
                };
                actionButton.setOnClickListener(l1);
                actionLayout.setOnClickListener(l1);
            }
            actionButtonReady = true;
        }
        // Visible only for channel elements that are joined; a tap opens the element's
        // application.
        if (actionLayout != null) {
            boolean actionVisible_ = isChannelElement();
            actionVisible_ = actionVisible_ ? AccessChecker.isJoined(element) : actionVisible_;
            actionLayout.setVisibility(actionVisible_ ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forwards every click to the listener given at construction, if any.
     */
    @Override
    public void onClick(View v) {
        if (tabClickListener != null)
            tabClickListener.onClick(v);
    }

    /**
     * Selects the tab that matches a fragment name. A name starting with the current tab's name,
     * including name+suffix, is already selected and is skipped.
     */
    public void selectTab(String fragmentName_) {
        if (tabHost != null) {
            String currTabName = StringUtils.orDefault(useCustomTabs ? tabsController.getCurrentKey() : tabHost.getCurrentTabTag(), "");
            if ((fragmentName_ == null) || fragmentName_.startsWith(currTabName))
                return;
            String tabName_ = findTabByName(fragmentName_);
            if (tabName_.length() > 0) {
                if (useCustomTabs) {
                    if (tabsController != null)
                        tabsController.selectKey(tabName_);
                } else {
                    // Set before switching so the TabHost listener skips relaunching the fragment.
                    ignoreTabChange = true;
                    tabHost.setCurrentTabByTag(tabName_);
                }
            }
        } else
            Logger.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(fragmentName_, "(null)")));
    }

    /**
     * Refresh tabs widths (tab header)
     */
    public void updateTabWidths() {
        // The custom strip lays itself out; the TabHost path fits tab weights to the screen width.
        Logger.debug("OERC", ">tabs:elem");
        if (useCustomTabs) {
            if (tabsController != null) {
                tabsController.invalidate();
                return;
            }
            Logger.warn("OERC", tagSuffix + "invalidateTabsWidth !!! no tabsController !!!");
            return;
        }
        if (tabHost == null) {
            Logger.warn("OERC", tagSuffix + "invalidateTabsWidth !!! no tab host !!!");
            return;
        }
        ArrayList<Integer> needed = new ArrayList<>();
        int totalTabs = tabHost.getTabWidget().getTabCount();
        int maxNeed_ = 0;
        int totalNeed_ = 0;
        for (int i_ = 0; i_ < totalTabs; i_++) {
            View node = tabHost.getTabWidget().getChildAt(i_);
            int tabW_;
            if (node != null) {
                node.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tabW_ = node.getMeasuredWidth();
                if (tabW_ > maxNeed_)
                    maxNeed_ = tabW_;
                totalNeed_ += tabW_;
            } else
                tabW_ = 0;
            Logger.debug("OERC", String.format(">tabs:elem %d need %d", i_, tabW_));
            needed.add(tabW_);
        }
        int screenWidth = getScreenWidth();
        Logger.debug("OERC", String.format(">tabs:elem max -> %d", maxNeed_));
        Logger.debug("OERC", String.format(">tabs:elem screen - %d", screenWidth));
        Logger.debug("OERC", String.format(">tabs:elem total - %d", totalNeed_));
        // When the measured widths do not add up to the screen width, each tab gets an equal share
        // unless that share is narrower than the widest tab, in which case widths scale with
        // measured width.
        if ((screenWidth != totalNeed_) && (totalNeed_ > 0)) {
            float avw_ = (float) screenWidth / totalTabs;
            Logger.debug("OERC", String.format(">tabs:elem avwidth -> %d", (int) avw_));
            boolean ratio_ = (avw_ < maxNeed_);
            int sp_ = 0;
            for (int i_ = 0; i_ < totalTabs; i_++) {
                float fw_ = needed.get(i_);
                // Proportional case: screen 600 with widths 100, 200, 300, 200 (total 800, widest
                // 300) gives an average of 150, below 300, so the tabs get 75, 150, 225 and 150.
                int iw_ = (int) (ratio_ ? (fw_ * screenWidth / totalNeed_) : avw_);
                sp_ += iw_;
                needed.set(i_, iw_);
            }
            // Leftover pixels, plus one per tab after the first, go one at a time to the first
            // tabs. Screen 1000 with four tabs of 250 gives left 3, so widths become 251, 251,
            // 251, 250.
            int left_ = screenWidth - sp_ + (totalTabs - 1);
            if (left_ > 0) {
                int one_ = (int) ((float) left_ / totalTabs);
                int l_ = left_ - (one_ * totalTabs);
                Logger.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", left_, one_, l_));
                for (int i_ = 0; i_ < totalTabs; i_++) {
                    int iW_ = needed.get(i_) + one_;
                    if (l_ > 0) {
                        iW_++;
                        l_--;
                    }
                    Logger.debug("OERC", String.format(">tabs:elem %d w -> %d", i_, iW_));
                    needed.set(i_, iW_);
                }
            }
        }
        int w_ = 0;
        for (int i_ = 0; i_ < totalTabs; i_++) {
            View nodeIt = tabHost.getTabWidget().getChildAt(i_);
            if (nodeIt != null) {
                LinearLayout.LayoutParams p_ = (LinearLayout.LayoutParams) nodeIt.getLayoutParams();
                int nextW_ = needed.get(i_);
                p_.weight = nextW_;
                w_ += nextW_;
                Logger.debug("OERC", String.format(">tabs:elem %d w f -> %d", i_, nextW_));
                nodeIt.setLayoutParams(p_);
            }
        }
        // Widths serve as weights, and their sum is the weight sum.
        tabHost.getTabWidget().setWeightSum(w_);
    }

    /**
     * Only users decide whether their status needs periodic refreshing.
     */
    public boolean isStatusRefreshNeeded() {
        if ((element != null) && isUserType(element))
            return ((BlacklistUser) element).needsStatusRefresh();
        return false;
    }

    /**
     * False while the feed is disabled; otherwise decided by the pager's current key or by the
     * availability callback.
     */
    public boolean isFeedSelected() {
        if (!feedEnabled)
            return false;
        if (useViewPager) {
            if ((pager != null) && (pageKeys != null))
                return "feed_tab".equals(getCurrentTabKeyOf());
            return false;
        }
        return (feedAvailability != null) ? feedAvailability.isAvailable() : false;
    }

    /**
     * Comes only from the supplied callback; false when none is given.
     */
    public boolean isPublicFilesAvailable() {
        return (publicFilesAvailability != null) ? publicFilesAvailability.isAvailable() : false;
    }

    public boolean isInfoSelected() {
        if (useViewPager) {
            if ((pager != null) && (pageKeys != null))
                return "info_tab".equals(getCurrentTabKeyOf());
            return false;
        }
        return (infoAvailability != null) ? infoAvailability.isAvailable() : false;
    }

    public boolean isMarksSelected() {
        if (useViewPager) {
            if ((pager != null) && (pageKeys != null))
                return "marks_tab".equals(getCurrentTabKeyOf());
            return false;
        }
        return (marksAvailability != null) ? marksAvailability.isAvailable() : false;
    }

    /**
     * On the pager path only BlacklistUser elements can have the messages page selected.
     */
    public boolean isMessagesSelected() {
        if (useViewPager) {
            if ((pager != null) && (pageKeys != null) && isChannelOrUser())
                return "messages_tab".equals(getCurrentTabKeyOf());
            return false;
        }
        return (messagesAvailability != null) ? messagesAvailability.isAvailable() : false;
    }

    public boolean isPublicFilesSelected() {
        if (useViewPager) {
            // On the pager path the files page can be selected only while public files are
            // enabled.
            if ((pager != null) && (pageKeys != null) && publicFilesEnabled)
                return "public_files_tab".equals(getCurrentTabKeyOf());
            return false;
        }
        return (infoAvailability != null) ? infoAvailability.isAvailable() : false;
    }

    /**
     * Answers visibility for the page-switch menu actions delegated by isActionVisible.
     */
    public interface ActionChecker {
        boolean isEnabled(int menuId);
    }

    /**
     * Tells whether a tab is selected on the layouts that do not use the pager.
     */
    public interface Availability {
        boolean isAvailable();
    }

    /**
     * Supplies the width that updateTabWidths fits the tabs into.
     */
    public interface WidthProvider {
        int getWidth();
    }

    /**
     * Asked by getFragmentManager until it returns a manager, which is then cached.
     */
    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }
}
