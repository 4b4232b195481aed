/*
 * Hosts one element, identified by a category id and an element id parsed from the start bundle,
 * in a paged tab view whose tabs, header and menu behaviour are run by an ElementTabsController.
 * onCreate sets the layout and passes the start bundle to setupFromBundle. That method builds
 * per-tab state and a map of string parameters, constructs the controller with callbacks that
 * query the activity, launches the first fragment and calls updateTitle to inflate and bind the
 * custom action bar header. Many later overrides either delegate to the controller or test the
 * type of its current fragment, usually falling back to BaseActivity and logging through
 * Logger.logNull while the controller is missing. Menu state for a fixed set of option ids comes
 * from which options are visible and which fragment type is current. setupFromBundle must run
 * after setContentView because it looks views up by id, and the initialized flag keeps it from
 * running twice.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.marks.BaseFragment;
import app.marks.ElementInfoFragment;
import app.marks.ForumFragment;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.OtherUserPublicFilesFragment;

import com.google.android.material.tabs.TabLayout;

import app.about.ElementTabsController;
import app.about.FontSettings;

import app.ui.adapter.ElementMarksArgs;

import model.Element;
import app.element.ElementFactory;

import app.animation.Logger;
import app.core.MessageCodes;

import app.access.CounterUtils;
import app.access.ScheduleUtils;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ActivityResultDispatcher;
import app.animation.BundleUtils;
import app.animation.ConnectivityUtils;
import app.animation.MenuOption;
import app.animation.ViewUtils;

import ru.talvovan.app_288000040891.utils.VerticalViewPager;

/**
 * The View.OnClickListener implementation does nothing; the header views get the controller as
 * their listener, and the controller receives a separate listener through its constructor.
 */
public class OneElementActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Assigned in setupFromBundle once the element resolves and left null when it does not, so
     * methods below check it for null and often log the miss through Logger.logNull rather than
     * failing.
     */
    public ElementTabsController elementController;

    /**
     * Both ids start at -1, the marker that isValidElement rejects; setupFromBundle resets them to
     * -1 before parsing, so a missing bundle leaves the activity invalid.
     */
    private int elementId = -1;
    private int categoryId = -1;

    /**
     * Filled lazily on the first call of the FragmentManagerProvider built in setupFromBundle,
     * then reused by later calls.
     */
    @Nullable FragmentManager fragmentManager = null;
    /**
     * Looked up in setupFromBundle; reloadPage does nothing while it is still null.
     */
    private ViewPager2 pager = null;
    /**
     * Built as "one_element=category:element", e.g. category 5 and element 42 give
     * "one_element=5:42", and passed to the controller as its key.
     */
    private String elementKey = "";

    /**
     * Resolved by updateElement; setupFromBundle treats a null value after parsing as a failed
     * start and finishes the activity.
     */
    private Element element = null;
    /**
     * Becomes true only at the end of a successful setupFromBundle, which returns immediately on
     * any later call.
     */
    private boolean initialized = false;

    /**
     * Looks the element up through ElementFactory only when both ids are valid and otherwise
     * stores null, so the field never keeps an element for ids that failed validation.
     */
    private void updateElement() {
        Element temp;
        if (isValidElement()) {
            temp = ElementFactory.getElement(elementId, categoryId);
        } else
            temp = null;

        element = temp;
    }

    /**
     * These three helpers return fixed defaults for a null bundle: false, -1 and the empty string.
     * The -1 default is what the later ">= 0" checks treat as an absent id.
     */
    private boolean getBooleanParam(@Nullable Bundle bundle, final @NonNull String key) {
        return bundle == null ? false : BundleUtils.getBoolean(bundle, key, false);
    }

    private int getIntParam(@Nullable Bundle bundle, final @NonNull String key) {
        return bundle == null ? -1 : BundleUtils.getInt(bundle, key, -1);
    }

    private String getStringParam(@Nullable Bundle bundle, final @NonNull String key) {
        return bundle == null ? "" : BundleUtils.getString(bundle, key, "");
    }

    /**
     * Reads the start state from the bundle, builds what the tab controller needs and launches the
     * first fragment. Besides the ids it produces bundleParams, string copies of the start values
     * handed to the first launchFragment call; the map "all" of per-tab ElementMarksState objects
     * keyed 0 to 3; and the tab tag lists "available" and "support". For the profile category no
     * tab state is built. For a null bundle nothing is built, and the validity check then finishes
     * the activity.
     */
    private void setupFromBundle(@Nullable Bundle bundle) {
        if (initialized)
            return;

        this.elementId = this.categoryId = -1;

        @NonNull HashMap<String, String> bundleParams = new HashMap<>();
        // Defaults to true for a bundle without the key. saveState writes false under
        // "one_element_first_launch", so a restored activity launches its first fragment with
        // freshLaunch false.
        boolean freshLaunch = true;
        ArrayList<String> support = null;
        ArrayList<String> available = null;
        String initialFragmentTag = null;
        String currentPagerHistoryTag = "";
        HashMap<Integer, ElementMarksArgs.ElementMarksState> all = null;
        boolean isFilesAvailable = false;
        boolean isFeedAvailable = false;
        if (bundle != null) {
            @NonNull String key = "one_element_first_launch";
            freshLaunch = BundleUtils.getBoolean(bundle, key, freshLaunch);
            // The parsed type becomes the category id and the parsed id the element id; everything
            // below depends on this pair.
            Logger.ElementId elementId2 = Element.parseId(BundleUtils.getString(bundle, "bundle_param_element", ""));
            this.categoryId = elementId2.type;
            this.elementId = elementId2.id;
            initialFragmentTag = BundleUtils.getString(bundle, "one_element_start_fragment", "");
            if (isValidElement()) {
                updateElement();
            }

            // A category id of 2 is handled as a profile. It skips the whole tab setup, so "all",
            // "available" and "support" stay null and the pager history tag is reset to empty.
            boolean isProfile = this.categoryId == 2;
            boolean elementHasFeed = element != null ? element.hasForum() : false;
            // File access needs both a live connection and BaseActivity permission for this
            // element. It gates the public files tab and is also passed on to the controller.
            boolean hasFileAccess = ConnectivityUtils.isConnected() && BaseActivity.isPublicFilesAllowed(elementId, categoryId);

            String mode = "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE";

            BundleUtils.copyExtra(bundle, bundleParams, mode);
            // The element parameter is rewritten from the parsed ids in the same format saveState
            // uses, rather than copied as it stood in the bundle.
            bundleParams.put("bundle_param_element", Element.formatParam(this.categoryId, this.elementId));
            // The public files element info is forwarded only when its parsed type and id are both
            // greater than zero. This is stricter than isValidElement, which accepts zero; e.g.
            // type 3 with id 0 is dropped. The inner categoryId and elementId locals shadow the
            // fields only inside this block.
            Logger.ElementId details = Element.parseId(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if (details != null) {
                int categoryId = details.type;
                if (categoryId > 0) {
                    int elementId = details.id;
                    if (elementId > 0)
                        bundleParams.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatParam(categoryId, elementId));
                }
            }

            // Every tab state gets the same formatted element id as its start tab value.
            String startTab = Element.formatParam(this.categoryId, this.elementId);
            if (!isProfile) {
                // The map is keyed by tab position: 0 holds the "feed_tab" state, 1
                // "public_files_tab", 2 "marks_tab" and 3 "info_tab". Each state is stored whether
                // or not its tag ends up in the available list.
                all = new HashMap<>();
                available = new ArrayList<>();
                support = new ArrayList<>();

                // The forum message ids come from the bundle, with -1 when absent; the trailing
                // string argument is the forum search string.
                ElementMarksArgs.ElementMarksState forumArgs = new ElementMarksArgs.ElementMarksState(false, startTab, initialFragmentTag, "", "", -1,
                        getIntParam(bundle, "forum_msg_ser_id"),
                        getIntParam(bundle, "forum_msg_num_id"),
                        getIntParam(bundle, "forum_msg_root_ser_id"),
                        getIntParam(bundle, "forum_msg_root_num_id"),
                        getStringParam(bundle, "forums_start_search_string"));
                forumArgs.tabTag = "feed_tab";
                forumArgs.scrollToMsgFromMark = getBooleanParam(bundle, "scroll_to_msg_from_corresponding_mark");

                // Ids are forwarded only as complete pairs with both halves at least 0; e.g. a
                // serial id of 7 with a number id of -1 forwards neither key.
                if (forumArgs.forumMsgSerId >= 0 && forumArgs.forumMsgNumId >= 0) {
                    bundleParams.put("forum_msg_ser_id", String.valueOf(forumArgs.forumMsgSerId));
                    bundleParams.put("forum_msg_num_id", String.valueOf(forumArgs.forumMsgNumId));
                }

                if (forumArgs.forumMsgRootSerId >= 0 && forumArgs.forumMsgRootNumId >= 0) {
                    bundleParams.put("forum_msg_root_ser_id", String.valueOf(forumArgs.forumMsgRootSerId));
                    bundleParams.put("forum_msg_root_num_id", String.valueOf(forumArgs.forumMsgRootNumId));
                }

                if (forumArgs.forumSearchString != null)
                    bundleParams.put("forums_start_search_string", String.valueOf(forumArgs.forumSearchString));

                // Boolean start flags are forwarded as the strings "true" or "false".
                bundleParams.put("from_default", String.valueOf(BundleUtils.getBoolean(bundle, "from_default", false)));
                bundleParams.put("scroll_to_msg_from_corresponding_mark", String.valueOf(forumArgs.scrollToMsgFromMark));

                // "messages_tab" is always offered, while "feed_tab" joins the available and
                // support lists only when the element has a forum.
                all.put(0, forumArgs);
                available.add("messages_tab");
                if (elementHasFeed) {
                    available.add("feed_tab");
                    support.add("feed_tab");
                }

                // The marks state takes its reminder, search string and folder id from the bundle
                // and sets the four forum ids to -1; the start mark ids are filled in separately
                // below.
                ElementMarksArgs.ElementMarksState marksArgs = new ElementMarksArgs.ElementMarksState(false, startTab, initialFragmentTag,
                        getStringParam(bundle, "marks_try_open_reminder"),
                        getStringParam(bundle, "marks_search_string"),
                        getIntParam(bundle, "marks_folder_id"),
                        -1, -1, -1, -1, "");
                marksArgs.startMarkIncrementId = getIntParam(bundle, "start_mark_increment_id");
                marksArgs.startMarkSerId = getIntParam(bundle, "start_mark_ser_id");
                marksArgs.startMarkNumId = getIntParam(bundle, "start_mark_num_id");

                // Unlike the forum ids, the marks values are forwarded unconditionally, so absent
                // ints arrive as "-1" and absent strings as the helpers' empty default.
                bundleParams.put("marks_try_open_reminder", marksArgs.tryOpenReminder);
                bundleParams.put("marks_search_string", marksArgs.searchString);
                bundleParams.put("marks_folder_id", String.valueOf(marksArgs.folderId));
                bundleParams.put("start_mark_increment_id", String.valueOf(marksArgs.startMarkIncrementId));
                bundleParams.put("start_mark_ser_id", String.valueOf(marksArgs.startMarkSerId));
                bundleParams.put("start_mark_num_id", String.valueOf(marksArgs.startMarkNumId));

                // The public files state uses foldersMode 1, and its three URLs are read with a
                // null default. HashMap accepts null values, so absent URLs are stored as null
                // entries in bundleParams rather than skipped.
                ElementMarksArgs.ElementMarksState publicFilesArgs = new ElementMarksArgs.ElementMarksState(false, startTab, "", "", "", -1, -1, -1, -1, -1, "");
                publicFilesArgs.foldersMode = 1;
                publicFilesArgs.startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                publicFilesArgs.currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                publicFilesArgs.topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                bundleParams.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesArgs.startUrl);
                bundleParams.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesArgs.currentUrl);
                bundleParams.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesArgs.topParentUrl);

                ElementMarksArgs.ElementMarksState infoArgs = new ElementMarksArgs.ElementMarksState(false, startTab, initialFragmentTag, "", "", -1, -1, -1, -1, -1, "");
                // The pager history tag is restored only for non-profile elements; the profile
                // branch resets it to empty.
                currentPagerHistoryTag = BundleUtils.getString(bundle, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");

                publicFilesArgs.tabTag = "public_files_tab";
                all.put(1, publicFilesArgs);
                // The public files tab is offered only outside simple mode and with file access,
                // although its state at key 1 is always stored.
                if (!Logger.isSimpleMode() && hasFileAccess) {
                    available.add("public_files_tab");
                    support.add("public_files_tab");
                }

                marksArgs.tabTag = "marks_tab";
                all.put(2, marksArgs);
                available.add("marks_tab");
                // The marks tab is always available but joins the support list only outside simple
                // mode; the info tab is always in both lists.
                if (!Logger.isSimpleMode())
                    support.add("marks_tab");

                infoArgs.tabTag = "info_tab";
                all.put(3, infoArgs);
                available.add("info_tab");
                support.add("info_tab");
            } else
                currentPagerHistoryTag = "";
            isFeedAvailable = elementHasFeed;
            isFilesAvailable = hasFileAccess;
        }

        // finish only schedules closing, so execution continues past it. With invalid ids
        // updateElement was never called, and the element check below decides whether the
        // controller is built.
        if (!isValidElement()) {
            String m = "OEA";
            String info = String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", elementId, categoryId);
            Logger.warn(m, info);
            finish();
        }

        final @Nullable Element element = this.element;
        if (element != null) {
            Logger.setCurrentElement(element);
            this.elementKey = String.format("one_element=%d:%d", categoryId, elementId);
            // The pager is cleared before being looked up again below.
            pager = null;

            // Gives the controller the support fragment manager, fetched on first use and cached
            // in the fragmentManager field.
            @NonNull final ElementTabsController.FragmentManagerProvider fragmentManagerProvider = new ElementTabsController.FragmentManagerProvider() {
                @Override
                public @NonNull FragmentManager getFragmentManager() {
                    if (fragmentManager == null)
                        fragmentManager = getSupportFragmentManager();
                    return fragmentManager;
                }
            };

            // The width is read from getScreenSize at each call, so the controller sees the
            // current width after a rotation.
            @NonNull final ElementTabsController.WidthProvider widthProvider = new ElementTabsController.WidthProvider() {
                @Override
                public int getWidth() {
                    return getScreenSize().x;
                }
            };

            // Each Availability callback re-runs its fragment type check whenever the controller
            // asks, so its answer follows tab switches without stored state; this one is true
            // while a ForumFragment is current.
            @NonNull final ElementTabsController.Availability availability = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isElementFragmentShown();
                }
            };
            // Action 0 is enabled only when the element has a forum. Every other action is
            // enabled, and so is action 0 when the element field is null.
            @NonNull final ElementTabsController.ActionChecker actionChecker = new ElementTabsController.ActionChecker() {
                @Override
                public boolean isEnabled(int action) {
                    if (OneElementActivity.this.element != null && action == 0)
                        return OneElementActivity.this.element.hasForum();
                    else
                        return true;
                }
            };

            @NonNull final ElementTabsController.Availability availability2 = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return hasUnreadElementItems();
                }
            };

            @NonNull final ElementTabsController.Availability availability3 = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isForumFragmentShown();
                }
            };

            @NonNull final ElementTabsController.Availability availability4 = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isMarksFragmentShown();
                }
            };

            @NonNull final ElementTabsController.Availability availability5 = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isProfileFragmentShown();
                }
            };

            // The pager must exist in the layout set in onCreate; VerticalViewPager.configure
            // adjusts it before the controller receives it.
            pager = findViewById(R.id.activityOneElementPagerViewPager);
            VerticalViewPager.configure(pager);

            TabLayout findViewById = findViewById(R.id.activityOneElementPagerTabLayout);
            @NonNull LinearLayout linearLayout4 = findViewById(R.id.activityOneElementPagerOpenAppLayout);
            @NonNull TextView textView = findViewById(R.id.activityOneElementPagerOpenAppCaption);

            @NonNull LinearLayout linearLayout5 = findViewById(R.id.oneElementPopupEditTextLayout);
            @NonNull EditText editText = findViewById(R.id.oneElementPopupEditText);
            @NonNull LinearLayout linearLayout6 = findViewById(R.id.oneElementPopupEditTextBottomLayout);

            // Arguments are positional. getTabIndex runs here, after categoryId is parsed, so the
            // profile caption mapping applies when the category is 2. For a profile, the tab map
            // and lists passed in are null.
            elementController = new ElementTabsController(
                    this,
                    null,
                    element,
                    elementKey,
                    R.id.oneElementFragmentContent,
                    null,
                    null,
                    linearLayout4,
                    textView,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(@Nullable View view) {
                            // A null view is ignored. The four header views open the element info
                            // fragment unless an ElementInfoFragment is already current, and the
                            // back button goes to onBackIconClick; other ids do nothing.
                            if (view != null) {
                                switch (view.getId()) {
                                    case R.id.AppBarUserClickableLayout:
                                    case R.id.AppBarUserLeftLayout:
                                    case R.id.AppBarUserName:
                                    case R.id.AppBarUserRightLayout:
                                        if (!isProfileFragmentShown()) {
                                            elementController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
                                            return;
                                        }
                                        return;
                                    case R.id.AppBarBackBtn:
                                        onBackIconClick();
                                        return;
                                    default:
                                        return;
                                }
                            }
                        }
                    },
                    fragmentManagerProvider,
                    widthProvider,
                    availability,
                    actionChecker,
                    availability2,
                    availability3,
                    availability4,
                    availability5,
                    this,
                    pager,
                    findViewById,
                    getTabIndex(initialFragmentTag),
                    all,
                    available,
                    support,
                    currentPagerHistoryTag,
                    isFilesAvailable,
                    isFeedAvailable,
                    linearLayout5,
                    editText,
                    linearLayout6
            );

            // The pager is set up and the action button created before the first fragment is
            // launched. With no start tag, the element info caption string is used as the tag.
            elementController.setupPager(null, -1);
            elementController.setupActionButton();
            if (initialFragmentTag != null && initialFragmentTag.length() > 0)
                elementController.launchFragment(initialFragmentTag, bundleParams, freshLaunch);
            else {
                String e12 = StringUtils.getString(this, R.string.action_element_info);
                elementController.launchFragment(e12, bundleParams, freshLaunch);
            }
            // updateTitle runs after the controller exists, so the header it inflates can be bound
            // to the controller.
            this.updateTitle();

            initialized = true;
        } else {
            // With no resolved element, the bundle contents are logged and the activity finishes
            // without a controller.
            String m = "OEA";
            String info = "!!!element==null!!! bundle=" + BundleUtils.describe(bundle);
            Logger.warn(m, info);
            finish();
        }
    }

    /**
     * A ForumFragment consumes the back action and true is returned. With any other fragment, or
     * no controller, false leaves handling to the caller.
     */
    @Override
    public boolean handleBackInFragment() {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null) {
            Fragment currentFragment = elementTabsController.getCurrentFragment();
            if (currentFragment != null && (currentFragment instanceof ForumFragment)) {
                ((ForumFragment) currentFragment).handleBack();
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the custom action bar header on every call when the action bar is visible and its
     * container views exist. It removes the previous children and inflates
     * msg_form_action_bar_layout. It then hides the back button, the draft and typing images and
     * the left and right areas, routes header clicks to the controller and binds the header views
     * to it. The controller is refreshed at the end of every call, whether or not the header was
     * rebuilt.
     */
    @Override
    public void updateTitle() {
        super.updateTitle();

        if (!isActionBarHidden()) {
            View view = defaultActionBarView;
            if (view != null && actionBarCustomLayout != null && actionBarView != null) {
                view.setVisibility(View.GONE);

                @NonNull LinearLayout clickableLayout;
                @NonNull TextView onlineStatus;
                @NonNull TextView userName;
                @NonNull ImageView imageView5;
                @NonNull ImageView imageView6;
                @NonNull ImageView imageView3;
                @NonNull ImageView imageView7;
                @NonNull ImageView imageView4;
                @NonNull LinearLayout linearLayout5;
                @NonNull LinearLayout linearLayout6;

                // Removing the old children first keeps repeated calls from stacking several
                // copies of the header.
                actionBarCustomLayout.removeAllViews();

                View viewParent = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                clickableLayout = viewParent.findViewById(R.id.AppBarUserClickableLayout);
                linearLayout5 = viewParent.findViewById(R.id.AppBarUserLeftLayout);
                linearLayout6 = viewParent.findViewById(R.id.AppBarUserRightLayout);

                @NonNull ImageButton imageButton = viewParent.findViewById(R.id.AppBarBackBtn);
                // The inflated back button is hidden, and the views left visible get the
                // controller as their click listener below.
                imageButton.setVisibility(View.GONE);

                imageView7 = viewParent.findViewById(R.id.AppBarUserPhoto);
                imageView6 = viewParent.findViewById(R.id.AppBarUserStatus);
                imageView5 = viewParent.findViewById(R.id.AppBarUserDraftImg);
                imageView4 = viewParent.findViewById(R.id.AppBarUserAlarmAnimation);
                imageView3 = viewParent.findViewById(R.id.AppBarUserTypingAnimation);

                imageView5.setVisibility(View.GONE);
                imageView3.setVisibility(View.GONE);

                userName = viewParent.findViewById(R.id.AppBarUserName);

                ViewUtils.applyTextStyle(userName, this);
                ViewUtils.setTextSize(userName, FontSettings.getTitleTextSize());
                @NonNull Typeface typeface = userName.getTypeface();
                // Style 1 is Typeface.BOLD, applied on top of the typeface set by applyTextStyle.
                userName.setTypeface(typeface, 1);
                userName.setOnClickListener(elementController);

                onlineStatus = viewParent.findViewById(R.id.AppBarUserExStatus);

                ViewUtils.applyTextStyle(onlineStatus, this);
                ViewUtils.setTextSize(onlineStatus, FontSettings.getSubtitleTextSize());

                // Both paddings are 5 dp converted to pixels. The bar view gets them on both
                // sides, the custom layout below only on its left.
                int scaledPaddingLeftRight = ViewUtils.dpToPx(5.0f, this);
                int scaledPaddingRight = ViewUtils.dpToPx(5.0f, this);
                @NonNull LinearLayout linearLayout7 = actionBarView;
                linearLayout7.setPadding(scaledPaddingLeftRight, 0, scaledPaddingRight, 0);

                if (clickableLayout != null)
                    clickableLayout.setOnClickListener(elementController);

                if (linearLayout5 != null) {
                    linearLayout5.setOnClickListener(elementController);
                    linearLayout5.setVisibility(View.GONE);
                }

                if (linearLayout6 != null) {
                    linearLayout6.setOnClickListener(elementController);
                    linearLayout6.setVisibility(View.GONE);
                }

                actionBarCustomLayout.addView(viewParent);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                // Gravity 16 is Gravity.CENTER_VERTICAL.
                actionBarCustomLayout.setGravity(16);

                @NonNull LinearLayout linearLayout = actionBarCustomLayout;
                linearLayout.setPadding(scaledPaddingLeftRight, 0, 0, 0);

                @Nullable final ElementTabsController elementTabsController = elementController;
                if (elementTabsController != null) {
                    elementTabsController.bindHeaderViews(
                            null,
                            imageView7,
                            imageView6,
                            imageView5,
                            imageView4,
                            imageView3,
                            clickableLayout,
                            linearLayout5,
                            linearLayout6,
                            userName,
                            onlineStatus
                    );
                    // setReady follows bindHeaderViews, so the controller has its header views
                    // before it is marked ready and refreshed.
                    elementTabsController.setReady(true);
                    elementTabsController.refresh();
                } else
                    Logger.logNull("elementRepresentationController", "element.invalidateActionBarForActivity - init");
            }

            setCustomActionBarShown(true);
        }

        // This refresh runs on every call, including when the action bar is hidden and the header
        // is not rebuilt, so a rebuilt header is refreshed twice.
        if (elementController != null)
            elementController.refresh();
        else
            Logger.logNull("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");

        // requestLayout and invalidate make the container measure and redraw after its children
        // were swapped.
        if (actionBarCustomLayout != null) {
            @NonNull LinearLayout linearLayout8 = actionBarCustomLayout;
            linearLayout8.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }

    /**
     * Returns the controller's current tab key, or the empty string when there is no controller.
     */
    @Override
    public @NonNull
    String getCurrentObjectLink() {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null)
            return elementController.getCurrentTabKey();
        Logger.logNull("elementRepresentationController", "element.getCurrentObjectLink");
        return "";
    }

    /**
     * Returns 3 while a OneElementMarksFragment is current; otherwise the BaseActivity value.
     */
    @Override
    public int getGlobalSearchType() {
        @Nullable ElementTabsController controller = elementController;
        if (controller != null) {
            if (isMarksFragmentShown())
                return 3;
        } else
            Logger.logNull("elementRepresentationController", "element.getGlobalSearchType");
        return super.getGlobalSearchType();
    }

    /**
     * True only when the current fragment is a ForumFragment whose element is non-null and has a
     * CounterUtils count above zero; the controller reads it through the second Availability
     * callback.
     */
    public boolean hasUnreadElementItems() {
        boolean booleanValue = false;
        @Nullable ElementTabsController controller = elementController;
        if (controller != null) {
            Fragment currentFragment = controller.getCurrentFragment();
            if (currentFragment != null && (currentFragment instanceof ForumFragment)) {
                @Nullable Element currentElement = ((ForumFragment) currentFragment).getCurrentElement();
                if (currentElement != null)
                    booleanValue = CounterUtils.getCount(currentElement, true) > 0;
            }
        }
        return booleanValue;
    }

    /**
     * True while the current fragment is a ForumFragment. getNotificationsCount, the tick for
     * 10028 and shouldDrawForForumFragment rely on this check.
     */
    public boolean isElementFragmentShown() {
        @Nullable ElementTabsController controller = elementController;
        if (controller != null) {
            @Nullable Fragment currentFragment = controller.getCurrentFragment();
            if (currentFragment != null)
                return currentFragment instanceof ForumFragment;
        }
        return false;
    }

    /**
     * Delegates to ForumFragment.describeElement when one is current, and returns null otherwise.
     */
    @Override
    public @Nullable String getInfoForRvsid(@NonNull Logger.ElementId elementId) {
        Fragment currentFragment;
        @Nullable ElementTabsController controller = elementController;
        return (controller == null || (currentFragment = controller.getCurrentFragment()) == null || !(currentFragment instanceof ForumFragment)) ? null : ((ForumFragment) currentFragment).describeElement(elementId);
    }

    /**
     * This check and the next three follow one pattern. Each returns false without a controller or
     * current fragment. Otherwise it tests for ElementInfoFragment, OneElementMarksFragment,
     * OneElementMessagesFragment and OtherUserPublicFilesFragment respectively.
     */
    public boolean isProfileFragmentShown() {
        @Nullable ElementTabsController controller = elementController;
        if (controller != null) {
            @Nullable Fragment currentFragment = controller.getCurrentFragment();
            if (currentFragment != null)
                return currentFragment instanceof ElementInfoFragment;
        }
        return false;
    }

    public boolean isMarksFragmentShown() {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null) {
            @Nullable Fragment currentFragment = elementTabsController.getCurrentFragment();
            if (currentFragment != null)
                return currentFragment instanceof OneElementMarksFragment;
        }
        return false;
    }

    public boolean isForumFragmentShown() {
        @Nullable ElementTabsController controller = elementController;
        if (controller != null) {
            Fragment currentFragment = controller.getCurrentFragment();
            if (currentFragment != null)
                return currentFragment instanceof OneElementMessagesFragment;
        }
        return false;
    }

    public boolean isFilesFragmentShown() {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null) {
            Fragment currentFragment = elementTabsController.getCurrentFragment();
            if (currentFragment != null)
                return currentFragment instanceof OtherUserPublicFilesFragment;
        }
        return false;
    }

    /**
     * Zero counts as valid; only negative ids, such as the -1 start value, fail.
     */
    public boolean isValidElement() {
        return this.categoryId >= 0 && this.elementId >= 0;
    }

    /**
     * Starts from the BaseActivity total. While a ForumFragment is current for a resolved element
     * with a positive entry in CounterUtils.unreadCounts, it subtracts one and clamps at zero.
     * E.g. a base of 3 gives 2, and a base of 0 gives -1, returned as 0.
     */
    @Override
    public int getNotificationsCount() {
        int total = super.getNotificationsCount();
        if (isElementFragmentShown() && element != null) {
            HashMap<Element, Integer> counter = CounterUtils.unreadCounts;
            if (counter != null) {
                int previous = MessageCodes.orDefault(counter.get(element), 0).intValue();
                if (previous > 0)
                    total--;
                // Once the counter map exists, the result is clamped even when nothing was
                // subtracted.
                return total >= 0 ? total : 0;
            }
        }
        return total;
    }

    /**
     * Returns the current fragment cast to OneElementMarksFragment, or null when there is no
     * controller, no current fragment or another type.
     */
    public OneElementMarksFragment getMarksFragment() {
        Fragment currentFragment;
        @Nullable ElementTabsController controller = elementController;
        return (controller == null || (currentFragment = controller.getCurrentFragment()) == null || !(currentFragment instanceof OneElementMarksFragment)) ? null : (OneElementMarksFragment) currentFragment;
    }

    /**
     * Returns false only when a ForumFragment is current and the given ids are this element's;
     * every other combination returns true.
     */
    @Override
    public boolean shouldDrawForForumFragment(int elementId, int categoryId) {
        boolean shown = isElementFragmentShown();
        if (!shown)
            return true;

        boolean match = elementId == this.elementId && categoryId == this.categoryId;
        return !match;
    }

    /**
     * Maps a tab caption to a pager index, with null, empty or unknown captions giving 0. For the
     * profile category, the user captions map messages to 0, forum to 1, marks to 3 and info to 4.
     * Otherwise forums give 0, marks 2 and info 3. E.g. a non-profile info caption returns 3, the
     * same key the info state uses in the tab map.
     */
    public int getTabIndex(String tabName) {
        if (tabName != null && tabName.length() != 0) {
            if (categoryId == 2) {
                if (tabName.equals(StringUtils.getString(this, R.string.action_messages_with_user)))
                    return 0;
                if (tabName.equals(StringUtils.getString(this, R.string.action_forum_with_user)))
                    return 1;
                else if (tabName.equals(StringUtils.getString(this, R.string.action_marks_with_user)))
                    return 3;
                else if (tabName.equals(StringUtils.getString(this, R.string.action_other_user_info)))
                    return 4;
                else return tabName.equals(StringUtils.getString(this, R.string.action_reminders_with_user)) ? 0 : 0;
            }
            if (tabName.equals(StringUtils.getString(this, R.string.action_element_forums)))
                return 0;
            if (tabName.equals(StringUtils.getString(this, R.string.action_element_marks)))
                return 2;
            if (tabName.equals(StringUtils.getString(this, R.string.action_element_info)))
                return 3;
            return tabName.equals(StringUtils.getString(this, R.string.action_element_messages)) ? 0 : 0;
        }
        return 0;
    }

    /**
     * Returns false only when an ElementInfoFragment is current and the ids are this element's.
     */
    @Override
    public boolean shouldDrawForInfoFragment(int elementId, int categoryId) {
        boolean shown = isProfileFragmentShown();
        if (!shown)
            return true;

        boolean match = elementId == this.elementId && categoryId == this.categoryId;
        return !match;
    }

    /**
     * The controller's action title wins; a null title or a missing controller falls back to
     * BaseActivity.
     */
    @Override
    public String getOptionCaptionById(int optionId) {
        @Nullable final ElementTabsController controller = elementController;
        if (controller != null) {
            String s = controller.getActionTitle(optionId);
            if (s != null)
                return s;
        } else
            Logger.logNull("elementRepresentationController", "element.getOptionCaptionById");
        return super.getOptionCaptionById(optionId);
    }

    /**
     * Returns false only when the ids are this element's and the current marks fragment already
     * shows the given folder. E.g. folder 4 with current folder 4 gives false; folder 4 with
     * current folder 7, another element or no marks fragment gives true.
     */
    @Override
    public boolean shouldDrawForMarksTab(int elementId, int categoryId, int folderId) {
        if (elementId == this.elementId && categoryId == this.categoryId) {
            OneElementMarksFragment fragment = getMarksFragment();
            if (fragment == null)
                return true;
            return fragment.getCurrentFolderId() != folderId;
        }
        return true;
    }

    /**
     * Steps back one page and returns, both without animation. E.g. from page 2 it moves to 1 and
     * back to 2, then pops the controller history twice. At page 0 the step back is clamped to 0,
     * neither move changes the page and no history is popped.
     */
    @Override
    public void reloadPage() {
        @Nullable final ViewPager2 viewPager2 = pager;
        if (viewPager2 != null) {
            int currentPage = viewPager2.getCurrentItem();
            int pageIndex = currentPage - 1;

            if (pageIndex < 0)
                pageIndex = 0;

            // step back and return to the current page so it gets rebuilt
            pager.setCurrentItem(pageIndex, false);
            pager.setCurrentItem(currentPage, false);

            if (elementController != null && pageIndex != currentPage) {
                elementController.popHistory();
                elementController.popHistory();
            }
        }
    }

    /**
     * The parameter is compared with the element id, and a match also needs the profile category
     * 2. The result is false only while a OneElementMessagesFragment is current and both match.
     */
    @Override
    public boolean shouldDrawForMessagesFragment(int optionId) {
        boolean shown = isForumFragmentShown();
        if (!shown)
            return true;

        boolean match = elementId == optionId && categoryId == 2;
        return !match;
    }

    /**
     * This method and matchesCurrentElement both compare the first argument with the category id
     * and the second with the element id.
     */
    public boolean isCurrentElement(int serId, int numId) {
        return categoryId == serId && elementId == numId;
    }

    @Override
    public void handleScrollRequest(boolean enabled) {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null)
            elementTabsController.updateFragmentFlag(enabled);
    }

    public boolean matchesCurrentElement(int serverId, int numberId) {
        return categoryId == serverId && elementId == numberId;
    }

    /**
     * On ACTION_DOWN (0) or ACTION_UP (1) while the controller's search bar is visible, a touch
     * whose raw screen position falls outside the bar's rectangle closes the activity and consumes
     * the event. A null rectangle or any other action is dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent motionEvent) {
        if ((motionEvent.getAction() == 0 || motionEvent.getAction() == 1) && elementController != null && elementController.isSearchVisible()) {
            @Nullable final Rect searchBarRect = elementController.getSearchBarRect();
            if (searchBarRect != null) {
                if (!searchBarRect.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    closeActivity();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * An option must first be visible. In the chain 10023, 10025, 10026 and in the chain 10027 to
     * 10031, an item is available only when every earlier item in its chain is invisible. 10023,
     * 10027, 10024, 10032 and 10033 need only their own visibility. E.g. with 10025 and 10026
     * visible and 10023 not, 10025 is available and 10026 is not. Unlisted ids return false.
     */
    public boolean isMenuItemAvailable(int optionId) {
        if (!isOptionVisible(optionId))
            return false;

        switch (optionId) {
            case 10023:
                return true;

            case 10025:
                return !isOptionVisible(10023);

            case 10026:
                return !isOptionVisible(10023) && !isOptionVisible(10025);

            case 10027:
                return true;

            case 10028:
                return !isOptionVisible(10027);

            case 10029:
                return !isOptionVisible(10027) && !isOptionVisible(10028);

            case 10030:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029);

            case 10031:
                return !isOptionVisible(10027) && !isOptionVisible(10028) && !isOptionVisible(10029) && !isOptionVisible(10030);

            case 10024:
            case 10032:
            case 10033:
                return true;
        }
        return false;
    }

    /**
     * An item is selectable when any later item in its chain is visible; e.g. 10028 is selectable
     * if 10029, 10030 or 10031 is. The last items of the chains, 10026 and 10031, and all other
     * ids return false.
     */
    public boolean isMenuItemSelectable(int optionId) {
        switch (optionId) {
            case 10023:
                return isOptionVisible(10025) || isOptionVisible(10026);

            case 10025:
                return isOptionVisible(10026);

            case 10027:
                return isOptionVisible(10028) || isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);

            case 10028:
                return isOptionVisible(10029) || isOptionVisible(10030) || isOptionVisible(10031);

            case 10029:
                return isOptionVisible(10030) || isOptionVisible(10031);

            case 10030:
                return isOptionVisible(10031);
        }
        return false;
    }

    /**
     * Ticks follow the current fragment type: 10027 for OneElementMessagesFragment, 10028 for
     * ForumFragment, 10029 for OtherUserPublicFilesFragment, 10030 for OneElementMarksFragment and
     * 10031 for ElementInfoFragment. 10024 follows ScheduleUtils for this element, and 10033 is
     * always ticked.
     */
    public boolean isMenuItemTicked(int optionId) {
        switch (optionId) {
            case 10024:
                return ScheduleUtils.isEnabled(categoryId, elementId);

            case 10033:
                return true;

            case 10027:
                return isForumFragmentShown();

            case 10028:
                return isElementFragmentShown();

            case 10029:
                return isFilesFragmentShown();

            case 10030:
                return isMarksFragmentShown();

            case 10031:
                return isProfileFragmentShown();
        }
        return false;
    }

    /**
     * An item is hidden when an earlier item in its chain is visible, and 10031 is also hidden
     * whenever 10027 is not visible. 10023, 10027 and unlisted ids are never hidden here.
     */
    public boolean isMenuItemHidden(int optionId) {
        switch (optionId) {
            case 10025:
                return isOptionVisible(10023);

            case 10026:
                return isOptionVisible(10025) || isOptionVisible(10023);

            case 10028:
                return isOptionVisible(10027);

            case 10029:
                return isOptionVisible(10028) || isOptionVisible(10027);

            case 10030:
                return isOptionVisible(10029) || isOptionVisible(10028) || isOptionVisible(10027);

            case 10031:
                return isOptionVisible(10030) || isOptionVisible(10029) || isOptionVisible(10028) || !isOptionVisible(10027);
        }
        return false;
    }

    /**
     * BaseActivity handles the message first. The controller sees only messages the base class
     * declined, and false is returned without a controller.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (super.handleMessage(message))
            return true;

        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null)
            return elementTabsController.handleMessage(message);

        Logger.logNull("elementRepresentationController", "element.handleMessage");
        return false;
    }

    /**
     * An option counts as visible when either the controller or BaseActivity reports it visible; a
     * true answer from the controller skips the base check.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null) {
            boolean isVisible = elementTabsController.isActionVisible(optionId);
            return !isVisible ? super.isOptionVisible(optionId) : isVisible;
        }
        Logger.logNull("elementRepresentationController", "element.isOptionVisible");
        return super.isOptionVisible(optionId);
    }

    /**
     * Opens the create folder dialog of the current OneElementMarksFragment and does nothing for
     * other fragments.
     */
    @Override
    public void refreshMarksFragment() {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null) {
            Fragment currentFragment = elementTabsController.getCurrentFragment();
            if (currentFragment instanceof OneElementMarksFragment)
                ((OneElementMarksFragment) currentFragment).showCreateFolderDialog();
        }
    }

    /**
     * Type 1 is the only type handleElementFragmentAction acts on.
     */
    public boolean handleElementBack() {
        return handleElementFragmentAction(1);
    }

    /**
     * Only type 1 with a current ForumFragment triggers its toolbar action and returns true.
     * Anything else returns false, and so does any exception thrown on the way.
     */
    public boolean handleElementFragmentAction(int type) {
        try {
            @Nullable final ElementTabsController elementTabsController = elementController;
            if (elementTabsController != null) {
                Fragment currentFragment = elementTabsController.getCurrentFragment();
                if (currentFragment != null && type == 1 && (currentFragment instanceof ForumFragment)) {
                    ((ForumFragment) currentFragment).onToolbarAction();
                    return true;
                }
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Launches the fragment tagged with the forums caption, with no parameters and freshLaunch
     * false.
     */
    public void switchToForumsTab() {
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null)
            elementTabsController.launchFragment(StringUtils.getString(this, R.string.action_element_forums), null, false);
        else
            Logger.logNull("elementRepresentationController", "element.switchToForumsTab");
    }

    /**
     * A result for request 3113 with RESULT_OK (-1) and a positive increment id goes to
     * setFilterVisibility of the current OneElementMarksFragment. A result for request 118, with
     * any result code, goes through ActivityResultDispatcher to the current
     * OtherUserPublicFilesFragment's presenter. Both are dropped when the matching fragment is not
     * current.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3113 && resultCode == -1) {
            int id = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            Logger.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(id));
            if (id > 0) {
                @Nullable final ElementTabsController controller = elementController;
                if (controller != null) {
                    Fragment currentFragment = controller.getCurrentFragment();
                    if (currentFragment != null && (currentFragment instanceof OneElementMarksFragment))
                        ((OneElementMarksFragment) currentFragment).setFilterVisibility(id);
                }
            }
        } else if (requestCode == 118) {
            @Nullable final ElementTabsController elementTabsController = elementController;
            if (elementTabsController != null) {
                Fragment currentFragment = elementTabsController.getCurrentFragment();
                if (currentFragment != null && (currentFragment instanceof OtherUserPublicFilesFragment))
                    ActivityResultDispatcher.dispatch(requestCode, resultCode, data, ((OtherUserPublicFilesFragment) currentFragment).presenter);
            }
        }
    }

    /**
     * A visible popup view closes the activity. Otherwise the controller gets the back press
     * first, and BaseActivity handles it only when the controller is missing or returns false.
     */
    @Override
    public void onBackPressed() {
        if (!(popupView != null && popupView.getVisibility() == View.VISIBLE)) {
            if (!(elementController != null && elementController.onBackPressed()))
                super.onBackPressed();
        } else
            closeActivity();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Tab widths are recomputed after a configuration change; the width provider reads the new
     * screen size.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (elementController != null)
            elementController.updateTabWidths();
        else
            Logger.logNull("elementRepresentationController", "element.onConfigurationChanged");
    }

    /**
     * setContentView must precede setupFromBundle, which finds the pager, tab layout and header
     * views by id. The value returned by the first Logger.trace call is passed to the second as
     * its start mark.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        long start = Logger.trace("OEA.create>", 0L);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_element_pager);

        Bundle state = getStartParams(savedInstanceState);
        setupFromBundle(state);

        Logger.trace("OEA.create<", start);
    }

    /**
     * Reuses the existing controller instead of rebuilding it. The ids and tab state from onCreate
     * stay as they are, and the fragment named by the intent, or element info, is launched with
     * freshLaunch true.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            final HashMap<String, String> bundleParams = new HashMap<>();

            Logger.ElementId elementId = Element.parseId(BundleUtils.getString(intent, "bundle_param_element", ""));
            int categoryId = elementId.type;

            final String initialFragmentTag = BundleUtils.getString(intent, "one_element_start_fragment", "");
            // The reminder value is always forwarded, possibly empty, while the marks search
            // string is added only when non-empty; the remaining keys go through copyExtra.
            bundleParams.put("marks_try_open_reminder", BundleUtils.getString(intent, "marks_try_open_reminder", ""));

            String marksSearchString = BundleUtils.getString(intent, "marks_search_string", "");
            if (marksSearchString.length() > 0)
                bundleParams.put("marks_search_string", marksSearchString);

            BundleUtils.copyExtra(intent, bundleParams, "bundle_param_element");
            BundleUtils.copyExtra(intent, bundleParams, "marks_folder_id");
            BundleUtils.copyExtra(intent, bundleParams, "forum_msg_ser_id");
            BundleUtils.copyExtra(intent, bundleParams, "forum_msg_num_id");
            BundleUtils.copyExtra(intent, bundleParams, "forum_msg_root_ser_id");
            BundleUtils.copyExtra(intent, bundleParams, "forum_msg_root_num_id");
            BundleUtils.copyExtra(intent, bundleParams, "forums_start_search_string");

            if (elementController != null) {
                if (initialFragmentTag != null && initialFragmentTag.length() > 0)
                    elementController.launchFragment(initialFragmentTag, bundleParams, true);
                else
                    elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), bundleParams, true);
            } else
                Logger.logNull("elementRepresentationController", "element.onNewIntent");
        }
    }

    /**
     * Only adds timing traces around the base onResume.
     */
    @Override
    public void onResume() {
        long start = Logger.trace("OEA.resume>", 0L);
        super.onResume();
        Logger.trace("OEA.resume<", start);
    }

    /**
     * Each user interaction is passed to a current ForumFragment, tagged with the caller name.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null) {
            Fragment currentFragment = elementTabsController.getCurrentFragment();
            if (currentFragment != null && (currentFragment instanceof ForumFragment))
                ((ForumFragment) currentFragment).onUserInteraction("onUserInteraction");
        }
    }

    /**
     * Writes false for the first launch flag and the formatted element id, both of which
     * setupFromBundle reads back, then lets the controller add its own state. A null bundle is
     * ignored, and any exception silently stops the remaining writes.
     */
    @Override
    public void saveState(@Nullable Bundle outState) {
        if (outState == null)
            return;

        try {
            BundleUtils.putBoolean(outState, "one_element_first_launch", false);
            BundleUtils.putString(outState, "bundle_param_element", Element.formatParam(categoryId, elementId));
            if (elementController != null)
                elementController.saveState(outState, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * The controller's search bar is reset before BaseActivity closes the activity.
     */
    @Override
    public void closeActivity() {
        @Nullable final ElementTabsController controller = elementController;
        if (controller != null)
            controller.updateSearchBar(null, false, null, null);
        super.closeActivity();
    }

    /**
     * For the listed ids, the state combines the four menu predicates and uses the "vmg_menu_tick"
     * icon for ticked items; other ids, including 10032, go to BaseActivity. Only 10033 gets sub
     * items.
     */
    @Override
    public BaseActivity.MenuItemState getOptionState(int optionId) {
        switch (optionId) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033:
                boolean isAvailable = isMenuItemAvailable(optionId);
                boolean isTicked = isMenuItemTicked(optionId);
                boolean isHidden = isMenuItemHidden(optionId);
                boolean isClickable = isMenuItemSelectable(optionId);
                ArrayList<MenuOption> optionTabsList = null;
                String icon = null;
                if (isTicked)
                    icon = "vmg_menu_tick";

                boolean hasSubItems = false;

                // the tab switcher item carries one sub item per tab
                if (optionId == 10033) {
                    String icon1 = isMenuItemTicked(10027) ? "vmg_menu_tick" : null;
                    String icon2 = isMenuItemTicked(10028) ? "vmg_menu_tick" : null;
                    String icon3 = isMenuItemTicked(10030) ? "vmg_menu_tick" : null;
                    String icon4 = isMenuItemTicked(10031) ? "vmg_menu_tick" : null;

                    // The sub items are ordered 10027, 10028, then 10029 only when BaseActivity
                    // allows public files for this element, then 10030 and 10031, so the list has
                    // four or five entries. The 10027 and 10031 entries differ from the middle
                    // ones in their flags, and the optional 10029 entry copies the middle pattern.
                    MenuOption chip1 = new MenuOption(10027, false, false, true, icon1, null, false, false);
                    MenuOption chip2 = new MenuOption(10028, false, true, true, icon2, null, false, true);
                    MenuOption chip3 = new MenuOption(10030, false, true, true, icon3, null, false, true);
                    MenuOption chip4 = new MenuOption(10031, false, true, false, icon4, null, false, true);

                    optionTabsList = new ArrayList<>();
                    optionTabsList.add(chip1);
                    optionTabsList.add(chip2);
                    if (BaseActivity.isPublicFilesAllowed(this.elementId, this.categoryId)) {
                        String icon5 = isMenuItemTicked(10029) ? "vmg_menu_tick" : null;
                        MenuOption chip5 = new MenuOption(10029, false, true, true, icon5, null, false, true);
                        optionTabsList.add(chip5);
                    }

                    optionTabsList.add(chip3);
                    optionTabsList.add(chip4);

                    hasSubItems = true;
                }
                return createMenuItemState(optionId, isAvailable, isHidden, isClickable, icon, optionTabsList, false, false, hasSubItems);
        }
        return super.getOptionState(optionId);
    }

    /**
     * Adds 10033 and then 10023 to 10026 in that order. 10027 to 10031 are not added and appear
     * only as sub items of 10033. A null list is ignored, and duplicates are not checked.
     */
    @Override
    public void fillOptionIds(ArrayList<Integer> options) {
        if (options == null)
            return;
        options.add(10033);
        options.add(10023);
        options.add(10024);
        options.add(10025);
        options.add(10026);
    }

    @Nullable
    @Override
    public Element getElement() {
        return null;
    }

    /**
     * Formats "OneElementActivity>" followed by the description of the controller's current
     * fragment, or "???" without a controller.
     */
    @Override
    public String getLogTag() {
        return String.format("OneElementActivity>%s", elementController != null ? BaseFragment.describeFragment(elementController.getCurrentFragment()) : "???");
    }

    /**
     * The controller handles the click first; BaseActivity is asked only when it returns false or
     * there is no controller.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        boolean processed;
        @Nullable final ElementTabsController elementTabsController = elementController;
        if (elementTabsController != null)
            processed = elementTabsController.onActionClicked(optionId);
        else {
            Logger.logNull("elementRepresentationController", "element.processOptionClick");
            processed = false;
        }
        return !processed ? super.processOptionClick(optionId) : processed;
    }
}
