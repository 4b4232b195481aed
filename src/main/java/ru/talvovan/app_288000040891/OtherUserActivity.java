/*
 * An Android activity that shows one user element (type code 2) as a set of paged tabs, with a
 * custom header and an options menu. onCreate reads the start bundle and resolves the user through
 * ElementFactory. It builds one ElementMarksState per tab slot plus ordered lists of tab tags, and
 * hands them with a set of callback providers to an ElementTabsController. From then on, that
 * controller owns the pager and fragments, and nearly every other method asks it for the current
 * fragment and branches on that fragment's class. Lifecycle calls, menu queries, back handling and
 * new intents are forwarded to the controller. requestLocation runs a separate one-shot location
 * request through Google Play Services.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.about.ElementTabsController;
import app.about.FontSettings;
import app.animation.ActivityResultDispatcher;
import app.animation.BundleUtils;
import app.animation.ConnectivityUtils;
import app.animation.MenuOption;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.config.AppConfig;
import app.animation.Logger;
import app.core.MessageCodes;
import app.element.BlacklistUser;
import model.Element;
import app.element.ElementFactory;
import app.marks.BaseFragment;
import app.marks.ChatSectionLinks;
import app.marks.ForumFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserPublicFilesFragment;
import app.marks.UserInfoFragment;
import app.text.StringUtils;
import app.ui.adapter.ElementMarksArgs;
import app.access.CounterUtils;
import app.access.ScheduleUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import ru.talvovan.app_288000040891.utils.VerticalViewPager;

public class OtherUserActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Id of the shown user. It is -1 until onCreate reads the start bundle, and 0 when the element
     * parameter is not of type 2. The shouldDraw methods and isSameUserTab compare it against the
     * ids they are given.
     */
    public int userId;
    /**
     * Created only in onCreate, and only when the user resolves. It stays null otherwise, so
     * almost every method null-checks it and logs through Logger.logNull instead of failing.
     */
    public ElementTabsController userRepresentationController;

    /**
     * These four location objects are created together on the first requestLocation call, so after
     * that call none of them is null.
     */
    private FusedLocationProviderClient locationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;

    /**
     * Reloaded from ElementFactory in onCreate, onStart and onResume. It is null when userId is
     * not positive or the factory finds nothing, and onCreate then finishes the activity.
     */
    private BlacklistUser user = null;

    /**
     * Filled lazily by the FragmentManagerProvider built in onCreate, so the support fragment
     * manager is looked up once and then reused.
     */
    FragmentManager fragmentManager = null;
    /**
     * These two flags choose where onBackIconClick sends the user. They come from the start bundle
     * or are inferred from the requested action in onCreate, and saveState writes them back.
     */
    private boolean goBackToMessages = false;
    private boolean goBackToForums = false;
    /**
     * When set, onCreate does not infer the go-back flags from the requested action name.
     */
    private boolean fromDefault = false;

    /**
     * When true, onBackIconClick always just finishes, whatever the two go-back flags say.
     */
    private boolean goBackByDefaultOnly = false;
    /**
     * Read from the start bundle and passed unchanged to the controller constructor.
     */
    private String oneElementPagerHistory = "";
    /**
     * Set in onCreate only when the user resolves. reloadPage does nothing while it is null.
     */
    private ViewPager2 viewPager = null;

    /**
     * Written by locationCallback with the most recent location of the first result.
     */
    private Location lastLocation = null;

    /**
     * Returned by isLocationRequested; cleared when the location settings check fails with status
     * 8502.
     */
    private boolean locationRequested = false;


    /**
     * Type code 2 is the same user type this class checks in isSameUserTab and the shouldDraw
     * methods. The cast assumes the factory returns a BlacklistUser for that type.
     */
    private void reloadUser()
    {
        this.user = (userId > 0) ?
            (BlacklistUser)ElementFactory.getElement(userId, 2) :
            null;
    }

    /**
     * These three readers return false, -1 and "" when the bundle is null, and otherwise pass
     * those same values to BundleUtils as defaults for a missing key.
     */
    private boolean readBoolean(Bundle intent, String key) {
        return (intent != null) ? BundleUtils.getBoolean(intent, key, false) : false;
    }

    private int readInt(Bundle intent, String key) {
        return (intent != null) ? BundleUtils.getInt(intent, key, -1) : -1;
    }

    private String readString(Bundle intent, String key) {
        return (intent != null) ? BundleUtils.getString(intent, key, "") : "";
    }

    /**
     * Returns true only when the current fragment is a chat or forum fragment that took the
     * request, so callers can fall back for any other tab.
     */
    @Override
    public boolean scrollToTop() {
        Fragment chg = GetCurrentFragment();
        if (chg != null) {
            if (chg instanceof ChatSectionLinks) {
                ((ChatSectionLinks)chg).scrollToTop();
                return true;
            }
            else if (chg instanceof ForumFragment) {
                ((ForumFragment)chg).scrollToTop();
                return true;
            }
        }
        return false;
    }

    @Override
    public void updateTitle() {
        // The base title update runs first. This override then replaces the default action bar
        // content with its own header.
        super.updateTitle();
        if (!isActionBarHidden()) {
            if (defaultActionBarView != null && actionBarCustomLayout != null && actionBarView != null) {
                defaultActionBarView.setVisibility(View.GONE);

                // Clearing the custom layout first keeps repeated updateTitle calls from stacking
                // several inflated headers.
                actionBarCustomLayout.removeAllViews();
                View customView = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout ll = customView.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout ll1 = customView.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout ll2 = customView.findViewById(R.id.AppBarUserRightLayout);
                ImageButton ib = customView.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden here even though it gets an icon; header clicks are
                // handled through the controller instead.
                ib.setVisibility(View.GONE);
                ib.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));

                ImageView iv1 = customView.findViewById(R.id.AppBarUserPhoto);
                ImageView iv2 = customView.findViewById(R.id.AppBarUserStatus);
                ImageView iv3 = customView.findViewById(R.id.AppBarUserDraftImg);
                ImageView iv4 = customView.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView iv5 = customView.findViewById(R.id.AppBarUserTypingAnimation);

                TextView tv = customView.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTextStyle(tv, this);
                ViewUtils.setTextSize(tv, FontSettings.getTitleTextSize());
                tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                // The name text and the three header layouts use the controller as their click
                // listener.
                tv.setOnClickListener(userRepresentationController);

                TextView tv2 = customView.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTextStyle(tv2, this);
                ViewUtils.setTextSize(tv2, FontSettings.getSubtitleTextSize());

                // Both paddings are 5 dp converted to pixels for this screen's density; the left
                // value is reused for the custom layout below.
                int pd = ViewUtils.dpToPx(5f, this);
                int pd2 = ViewUtils.dpToPx(5f, this);
                actionBarView.setPadding(pd, 0, pd2, 0);

                if (ll != null) { ll.setOnClickListener(userRepresentationController); }
                if (ll1 != null) { ll1.setOnClickListener(userRepresentationController); }
                if (ll2 != null) { ll2.setOnClickListener(userRepresentationController); }
                
                actionBarCustomLayout.addView(customView);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarCustomLayout.setPadding(pd, 0, 0, 0);
                
                if (userRepresentationController != null) {
                    // The header views are bound before the controller is marked ready, so the
                    // refresh that follows has views to draw into.
                    userRepresentationController.bindHeaderViews(null, iv1, iv2, iv3, iv4, iv5, ll, ll1, ll2, tv, tv2);
                    userRepresentationController.setReady(true);
                    userRepresentationController.refresh();
                }
                else {
                    Logger.logNull("userRepresentationController", "user.invalidateActionBarForActivity - init");
                }
            }

            setCustomActionBarShown(true);
        }
        
        // This refresh runs on every call, including when the action bar is hidden and no header
        // was rebuilt, so the controller's header state still updates.
        if (userRepresentationController != null) {
            userRepresentationController.refresh();
        }
        else {
            Logger.logNull("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
        }
        if (actionBarCustomLayout != null) {
            // Forces a new measure and redraw after the header views were swapped.
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }

    @Override
    public String getCurrentObjectLink() {
        if (userRepresentationController != null) {
            return userRepresentationController.getCurrentTabKey();
        }
        else {
            Logger.logNull("userRepresentationController", "user.getCurrentObjectLink");
            return "";
        }
    }

    @Override
    public Element getElement() {
        return null;
    }

    @Override
    public int getGlobalSearchType() {
        if (userRepresentationController != null) {
            if (isMarksFragment()) {
                return 3;
            }
        }
        else {
            Logger.logNull("userRepresentationController", "user.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    @Override
    public String getInfoForRvsid(Logger.ElementId elemId) {
        Fragment chg = GetCurrentFragment();
        if (chg != null) {
            if (chg instanceof ChatSectionLinks) {
                return ((ChatSectionLinks)chg).describeElement(elemId);
            }
            else if (chg instanceof ForumFragment) {
                return ((ForumFragment)chg).describeElement(elemId);
            }
        }
        return null;
    }

    /**
     * True only when the current fragment is a forum fragment whose current element has a positive
     * CounterUtils count. The pending-messages provider built in onCreate calls this.
     */
    public boolean hasPendingItems() {
        boolean ret = false;
        Fragment fr = GetCurrentFragment();
        if (fr != null) {
            if (fr instanceof ForumFragment) {
                Element el2 = ((ForumFragment)fr).getCurrentElement();
                if (el2 != null) {
                    ret = (CounterUtils.getCount(el2, true) > 0);
                }
            }
        }
        return ret;
    }

    /**
     * Like the other is*Fragment checks, this returns false when there is no controller, because
     * GetCurrentFragment then returns null.
     */
    public boolean isForumFragment() {
        Fragment cf = GetCurrentFragment();
        if (cf != null) {
            return (cf instanceof ForumFragment);
        }
        return false;
    }

    @Override
    public int getNewMessagesCount() {
        int ret = super.getNewMessagesCount();
        if (isMessagesFragment()) {
            if (user != null) {
                HashMap<Element, Integer> counters = BlacklistUser.unreadCounters;
                if (counters != null) {
                    int counter1 = MessageCodes.orDefault(counters.get(user), 0);
                    if (counter1 > 0) {
                        ret -= counter1;
                    }
                    ret = (ret < 0) ?
                        0 :
                        ret;
                }
            }
        }
        return ret;
    }

    public boolean isInfoFragment() {
        Fragment fr = GetCurrentFragment();
        if (fr != null) {
            return (fr instanceof UserInfoFragment);
        }
        return false;
    }

    @Override
    public int getUnreadChatsCount() {
        int ret = super.getUnreadChatsCount();
        if (isMessagesFragment()) {
            if (user != null) {
                HashMap<Element, Integer> counters = BlacklistUser.unreadCounters;
                if (counters != null) {
                    int counter1 = MessageCodes.orDefault(counters.get(user), 0);
                    if (counter1 > 0) {
                        ret--;
                    }
                    ret = (ret < 0) ?
                        0 :
                        ret;
                }
            }
        }
        return ret;
    }

    public boolean isMarksFragment() {
        Fragment fr = GetCurrentFragment();
        if (fr != null) {
            return (fr instanceof OtherUserMarksFragment);
        }
        return false;
    }

    @Override
    public int getForumsCount() {
        int ret = super.getForumsCount();
        if (isForumFragment()) {
            if (user != null) {
                HashMap<Element, Integer> counters = CounterUtils.unreadCounts;
                if (counters != null) {
                    int counter1 = MessageCodes.orDefault(counters.get(user), 0);
                    if (counter1 > 0) {
                        ret--;
                    }
                    ret = (ret < 0) ?
                        0 :
                        ret;
                }
            }
        }
        return ret;
    }

    public boolean isMessagesFragment() {
        Fragment fr = GetCurrentFragment();
        if (fr != null) {
            return (fr instanceof ChatSectionLinks);
        }
        return false;
    }

    public boolean isPublicFilesFragment() {
        // Unlike the other is*Fragment checks, this asks the controller for its best fragment
        // through findFragment(true) instead of the current one.
        Fragment fr = findFragment(true);
        if (fr != null) {
            return (fr instanceof OtherUserPublicFilesFragment);
        }
        return false;
    }

    @Override
    public boolean shouldDrawForForumFragment(int idVal, int typeId) {
        boolean ret = true;
        if (isForumFragment()) {
            if ((idVal == userId) && (typeId == 2)) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public boolean shouldDrawForInfoFragment(int idVal, int typeId) {
        boolean ret = true;
        if (isInfoFragment()) {
            if ((idVal == userId) && (typeId == 2)) {
                ret = false;
            }
        }
        return ret;
    }

    @Override
    public String getOptionCaptionById(int op) {
        String str = null;
        if (userRepresentationController != null) {
            str = userRepresentationController.getActionTitle(op);
            if (str != null) {
                return str;
            }
        }
        else {
            Logger.logNull("userRepresentationController", "user.getOptionCaptionById");
        }
        return super.getOptionCaptionById(op);
    }

    /**
     * Central lookup used by most methods here. It is null whenever the controller is missing.
     */
    public Fragment GetCurrentFragment() {
        if (userRepresentationController != null) {
            return userRepresentationController.getCurrentFragment();
        }
        else {
            return null;
        }
    }

    @Override
    public boolean shouldDrawForMarksTab(int idVal, int typeId, int tabId) {
        boolean ret = true;
        if ((idVal == userId) && (typeId == 2)) {
            OtherUserMarksFragment fr = getMarksFragment();
            if (fr != null) {
                if (fr.getSelectedPosition() == tabId) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    @Override
    public void reloadPage() {
        if (viewPager != null) {
            int newPage = viewPager.getCurrentItem();
            int newPage2 = newPage - 1;
            newPage2 = (newPage2 < 0) ?
                0 :
                newPage2;
            viewPager.setCurrentItem(newPage2, false);
            viewPager.setCurrentItem(newPage, false);

            if (userRepresentationController != null) {
                if (newPage2 != newPage) {
                    userRepresentationController.refreshCurrentFragment();
                    userRepresentationController.refreshCurrentFragment();
                }
            }
        }
    }

    /**
     * Passes selectBest straight to the controller's getFragment; it is null without a controller.
     */
    public Fragment findFragment(boolean selectBest) {
        if (userRepresentationController != null) {
            return userRepresentationController.getFragment(selectBest);
        }
        else {
            return null;
        }
    }

    @Override
    public boolean shouldDrawForMessagesFragment(int recipientId) {
        boolean ret = true;
        if (isMessagesFragment()) {
            if (this.userId == recipientId) {
                ret = false;
            }
        }
        return ret;
    }

    public OtherUserMarksFragment getMarksFragment() {
        Fragment fr = GetCurrentFragment();
        if (fr != null) {
            if (fr instanceof OtherUserMarksFragment) {
                return (OtherUserMarksFragment)fr;
            }
        }
        return null;
    }

    @Override
    public void handleScrollRequest(boolean checkTop) {
        if (userRepresentationController != null) {
            userRepresentationController.updateFragmentFlag(checkTop);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN ||
                ev.getAction() == MotionEvent.ACTION_UP)
        {
            // A touch outside of the shown popup closes it
            if (userRepresentationController != null && userRepresentationController.isSearchVisible()) {
                // Raw coordinates are screen-based, so the rectangle is compared in screen space.
                // Returning true consumes the touch so it never reaches the views underneath.
                Rect rect1 = userRepresentationController.getSearchBarRect();
                if (rect1 != null) {
                    if (!rect1.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                        closeActivity();
                        return true;
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * True when the given type and id name the user this activity shows.
     */
    public boolean isSameUserTab(int typeId, int idVal) {
        return (typeId == 2) && (userId == idVal);
    }

    public boolean isLocationRequested() {
        return locationRequested;
    }

    public boolean isOptionEnabled(int op) {
        // An option that is not visible is never enabled. The options form two priority chains:
        // 10007, 10020, 10021, 10010, 10011, 10012, 10013, and then 10014 through 10019. In each
        // chain, only the first visible option is enabled. For example, if 10007 is hidden and
        // 10020 is visible, then 10020 is enabled while 10021 and 10010 to 10013 are not. Ids not
        // listed in the switch return false even when visible.
        boolean allowed = isOptionVisible(op);
        if (!allowed) { return false; }
        boolean ret = false;
        switch (op) {
            case 10007:
                ret = true;
                break;

            case 10010:
                ret = !isOptionVisible(10007) &&
                !isOptionVisible(10020) &&
                !isOptionVisible(10021);
                break;

            case 10011:
                ret = !isOptionVisible(10007) &&
                !isOptionVisible(10020) &&
                !isOptionVisible(10021) &&
                !isOptionVisible(10010);
                break;

            case 10012:
                ret = !isOptionVisible(10007) &&
                !isOptionVisible(10020) &&
                !isOptionVisible(10021) &&
                !isOptionVisible(10010) &&
                !isOptionVisible(10011);
                break;

            case 10013:
                ret = !isOptionVisible(10007) &&
                !isOptionVisible(10020) &&
                !isOptionVisible(10021) &&
                !isOptionVisible(10010) &&
                !isOptionVisible(10011) &&
                !isOptionVisible(10012);
                break;

            case 10014:
                ret = true;
                break;

            case 10015:
                ret = !isOptionVisible(10014);
                break;

            case 10016:
                ret = !isOptionVisible(10014) &&
                !isOptionVisible(10015);
                break;

            case 10017:
                ret = !isOptionVisible(10014) &&
                !isOptionVisible(10015) &&
                !isOptionVisible(10016);
                break;

            case 10018:
                ret = !isOptionVisible(10014) &&
                !isOptionVisible(10015) &&
                !isOptionVisible(10016) &&
                !isOptionVisible(10017);
                break;

            case 10019:
                ret = !isOptionVisible(10014) &&
                !isOptionVisible(10015) &&
                !isOptionVisible(10016) &&
                !isOptionVisible(10017) &&
                !isOptionVisible(10018);
                break;

            case 10020:
                ret = !isOptionVisible(10007);
                break;

            case 10021:
                ret = !isOptionVisible(10007) &&
                !isOptionVisible(10020);
                break;

            case 10022:
                ret = true;
                break;
        }
        return ret;
    }

    
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }
        if (userRepresentationController != null) {
            return userRepresentationController.handleMessage(msg);
        }
        else {
            Logger.logNull("userRepresentationController", "user.handleMessage");
            return false;
        }
    }

    @Override
    public boolean isOptionVisible(int op) {
        if (userRepresentationController == null) {
            Logger.logNull("userRepresentationController", "user.isOptionVisible");
            return super.isOptionVisible(op);
        }
        else {
            boolean allowed = userRepresentationController.isActionVisible(op);
            if (!allowed) {
                allowed = super.isOptionVisible(op);
            }
            return allowed;
        }
    }

    @Override
    public void refreshMarksFragment() {
        Fragment fr = GetCurrentFragment();
        if (fr != null) {
            if (fr instanceof OtherUserMarksFragment) {
                ((OtherUserMarksFragment)fr).showCreateFolderDialog();
            }
        }
    }

    public boolean hasVisibleSuccessor(int op) {
        // Feeds the hasNext flag in getOptionState. It is true when any of the listed later
        // options in the same chain is visible; for example, 10017 has a successor if 10018 or
        // 10019 is visible. Ids without a case, including 10019 and 10013, give false.
        boolean ret = false;
        switch (op) {
        case 10007:
            ret = isOptionVisible(10010) ||
                isOptionVisible(10012) ||
                isOptionVisible(10013);
            break;

        case 10008:
            ret = isOptionVisible(10009);
            break;

        case 10010:
            ret = isOptionVisible(10011) ||
                isOptionVisible(10012) ||
                isOptionVisible(10013);
            break;

        case 10011:
            ret = isOptionVisible(10012) ||
                isOptionVisible(10013);
            break;

        case 10012:
            ret = isOptionVisible(10013);
            break;

        case 10014:
            ret = isOptionVisible(10015) ||
                isOptionVisible(10016) ||
                isOptionVisible(10017) ||
                isOptionVisible(10018) ||
                isOptionVisible(10019);
            break;

        case 10015:
            ret = isOptionVisible(10016) ||
                isOptionVisible(10017) ||
                isOptionVisible(10018) ||
                isOptionVisible(10019);
            break;

        case 10016:
            ret = isOptionVisible(10017) ||
                isOptionVisible(10018) ||
                isOptionVisible(10019);
            break;

        case 10017:
            ret = isOptionVisible(10018) ||
                isOptionVisible(10019);
            break;

        case 10018:
            ret = isOptionVisible(10019);
            break;

        default:
            ret = false;
            break;
        }

        return ret;
    }

    public boolean isOptionChecked(int op) {
        // Decides which options show a tick. 10014, 10015, 10018 and 10019 follow the fragment on
        // screen. The public-files tick goes to 10016 for another user and to 10017 for the
        // signed-in user, as given by AppConfig.getMyUserId. 10011 reflects ScheduleUtils for this
        // user, and 10022 is always ticked.
        boolean ret = false;
        switch (op) {
        case 10011:
            ret = ScheduleUtils.isEnabled(2, userId);
            break;

        case 10022:
            ret = true;
            break;

        case 10014:
            ret = isMessagesFragment();
            break;

        case 10015:
            ret = isForumFragment();
            break;
            
        case 10016:
            ret = userId > 0 && (userId != AppConfig.getMyUserId()) && isPublicFilesFragment();
            break;

        case 10017:
            ret = userId > 0 && (userId == AppConfig.getMyUserId()) && isPublicFilesFragment();
            break;

        case 10018:
            ret = isMarksFragment();
            break;

        case 10019:
            ret = isInfoFragment();
            break;
        }

        return ret;
    }

    public boolean isOptionSelectable(int op) {
        // Roughly the mirror of isOptionEnabled: an option is selectable when at least one of the
        // listed options ahead of it in its chain is visible. For example, 10012 is selectable if
        // 10011, 10010 or 10007 is visible. 10007, 10014, 10022 and other ids without a case give
        // false.
        boolean ret = false;
        switch (op) {
        case 10008:
            ret = isOptionVisible(10007) ||
                isOptionVisible(10020) ||
                isOptionVisible(10021);
            break;

        case 10009:
            ret = isOptionVisible(10007) ||
                isOptionVisible(10020) ||
                isOptionVisible(10021) ||
                isOptionVisible(10008);
            break;

        case 10010:
            ret = isOptionVisible(10007);
            break;

        case 10011:
            ret = isOptionVisible(10010) ||
                isOptionVisible(10007);
            break;

        case 10012:
            ret = isOptionVisible(10011) ||
                isOptionVisible(10010) ||
                isOptionVisible(10007);
            break;

        case 10013:
            ret = isOptionVisible(10012) ||
                isOptionVisible(10011) ||
                isOptionVisible(10010) ||
                isOptionVisible(10007);
            break;

        case 10015:
            ret = isOptionVisible(10014);
            break;

        case 10016:
            ret = isOptionVisible(10015) ||
                isOptionVisible(10014);
            break;

        case 10017:
            ret = isOptionVisible(10016) ||
                isOptionVisible(10015) ||
                isOptionVisible(10014);
            break;

        case 10018:
            ret = isOptionVisible(10017) ||
                isOptionVisible(10016) ||
                isOptionVisible(10015) ||
                isOptionVisible(10014);
            break;

        case 10019:
            ret = isOptionVisible(10018) ||
                isOptionVisible(10017) ||
                isOptionVisible(10016) ||
                isOptionVisible(10015) ||
                isOptionVisible(10014);
            break;

        case 10020:
            ret = isOptionVisible(10007);
            break;

        case 10021:
            ret = isOptionVisible(10007) ||
                isOptionVisible(10020);
            break;
        }

        return ret;
    }

    public boolean performPrimaryAction() {
        // Action 1 runs the forum fragment's toolbar action; performSecondaryAction uses 0 for the
        // chat fragment.
        return performFragmentAction(1);
    }

    public boolean performFragmentAction(int op) {
        // Any exception from the fragment call is swallowed and reported as false, the same result
        // as having no matching fragment.
        try {
            Fragment chg = GetCurrentFragment();
            if (chg != null) {
                if (op == 1) {
                    if (chg instanceof ForumFragment) {
                        ((ForumFragment)chg).onToolbarAction();
                        return true;
                    }
                }
                if (op == 0) {
                    if (chg instanceof ChatSectionLinks) {
                        ((ChatSectionLinks)chg).onToolbarAction();
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    public boolean performSecondaryAction() {
        return performFragmentAction(0);
    }

    /** Keeps the first location that arrives in lastLocation and ends the updates. */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            lastLocation = result.getLastLocation();
            locationClient.removeLocationUpdates(this);
        }
    };

    /**
     * The listeners are registered with this activity, so Play Services drops them when the
     * activity stops. Updates are delivered on the looper of the calling thread until the first
     * location arrives. The clients are made on the first request.
     */
    public void requestLocation() {
        if (locationClient == null) {
            // Created once and reused. The settings request is built from the same location
            // request, so the settings check matches what will later be requested.
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            settingsClient = LocationServices.getSettingsClient(this);
            // High accuracy with a 10000 ms interval. Because locationCallback removes itself
            // after the first result, the interval matters only until that first fix.
            locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L).build();
            settingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
        }
        settingsClient.checkLocationSettings(settingsRequest).addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }).addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int st = ((ApiException)e).getStatusCode();
                // Status codes other than the two handled below are ignored.
                switch (st) {
                    case 6: // resolution required
                        try {
                            ResolvableApiException resolvableApiException = (ResolvableApiException)e;
                            resolvableApiException.startResolutionForResult(OtherUserActivity.this, 1);
                        }
                        catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;

                    case 8502: // settings change unavailable
                        Toast.makeText(OtherUserActivity.this, "Не удается получить доступ к геолокации, измените разрешения в Настройках", Toast.LENGTH_LONG).show();
                        locationRequested = false;
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3113 && resultCode == RESULT_OK) {
            int markId = BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
            Logger.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(markId));
            if (markId > 0) {
                Fragment frag1 = GetCurrentFragment();
                if (frag1 != null) {
                    if (frag1 instanceof OtherUserMarksFragment) {
                        ((OtherUserMarksFragment)frag1).changeFiltersForMarkToBeVisible(markId);
                    }
                }
            }
        }
        else if (requestCode == 118) {
            Fragment chg = GetCurrentFragment();
            if (chg != null) {
                if (chg instanceof OtherUserPublicFilesFragment) {
                    ActivityResultDispatcher.dispatch(requestCode, resultCode, data, ((OtherUserPublicFilesFragment)chg).presenter);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (popupView != null && popupView.getVisibility() == View.VISIBLE) {
            closeActivity();
        }
        else {
            boolean shouldCallSuperOnBackPressed = true;
            if (userRepresentationController != null) {
                shouldCallSuperOnBackPressed = !userRepresentationController.onBackPressed();
            }
            if (shouldCallSuperOnBackPressed) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onClick(View btn) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (userRepresentationController != null) {
            userRepresentationController.updateTabWidths();
        }
        else {
            Logger.logNull("userRepresentationController", "user.onConfigurationChanged");
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The returned value is handed back to the closing trace call at the end of onCreate.
        long lst = Logger.trace("OUA.create>", 0L);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_pager);

        // String copies of the launch parameters, passed to launchFragment so the opened tab can
        // read them.
        HashMap<String, String> dl = new HashMap<>();
        userId = -1;
        goBackToMessages = false;
        goBackToForums = false;
        fromDefault = false;
        goBackByDefaultOnly = false;

        ArrayList<String> infos123 = null;
        ArrayList<String> tabs123 = null;
        HashMap<Integer, ElementMarksArgs.ElementMarksState> states123 = null;
        String actName = "";
        boolean isFirstLaunch = true;
        boolean forumAvailable = false;
        // Public-files availability comes from connectivity settings, independent of the bundle.
        boolean publicFilesAvailable = ConnectivityUtils.isPublicFilesEnabled();

        // saveState writes first_launch_tag as false, so a recreated activity reads isFirstLaunch
        // as false here.
        Bundle intent = getStartParams(savedInstanceState);

        if (intent != null) {
            isFirstLaunch = BundleUtils.getBoolean(intent, "first_launch_tag", true);
            fromDefault = BundleUtils.getBoolean(intent, "from_default", false);
            goBackToMessages = BundleUtils.getBoolean(intent, "go_back_to_messages_tag", false);
            goBackToForums = BundleUtils.getBoolean(intent, "go_back_to_forums_tag", false);
            goBackByDefaultOnly = BundleUtils.getBoolean(intent, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
            oneElementPagerHistory = BundleUtils.getString(intent, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
            int wsMode = BundleUtils.getInt(intent, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);

            String elemStr = BundleUtils.getString(intent, "bundle_param_element", "");
            Element publicFilesElement = null;

            Logger.ElementId eId1 = Element.parseId(elemStr);
            // Any element that is not of type 2 gives userId 0. reloadUser then leaves user null,
            // and onCreate finishes below.
            userId = (eId1.type == 2) ? eId1.id : 0;

            if (userId > 0) {
                dl.put("bundle_param_element", Element.formatParam(2, userId));
            }

            String idFromPush = BundleUtils.getString(intent, "bundle_param_from_push", "");
            // Only the string "true", in any letter case, counts as launched from a push.
            boolean fromPush = idFromPush.toLowerCase().equals("true");
            dl.put("bundle_param_from_push", String.valueOf(fromPush));

            reloadUser();
            forumAvailable = (user != null) ? user.hasForum() : false;

            dl.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(wsMode));

            String elemStr2 = BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null);
            Logger.ElementId eId2 = Element.parseId(elemStr2);
            if (eId2 != null) {
                if ((eId2.type > 0) && (eId2.id > 0)) {
                    publicFilesElement = ElementFactory.getElement(eId2.id, eId2.type);
                    if (publicFilesElement != null) {
                        dl.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", Element.formatParam(publicFilesElement.getType(), publicFilesElement.getId()));
                    }
                }
            }

            actName = BundleUtils.getString(intent, "user_activity", "");

            // When no origin flag was passed, the flags are inferred: opening with the messages
            // action sets goBackToMessages, and opening with the forum action sets goBackToForums.
            if (!fromDefault && !goBackToMessages && !goBackToForums) {
                if (actName.length() > 0) {
                    String msgStr1 = StringUtils.getString(this, R.string.action_messages_with_user);
                    String forumStr1 = StringUtils.getString(this, R.string.action_forum_with_user);

                    if (actName.equals(msgStr1)) {
                        goBackToMessages = true;
                    }
                    else if (actName.equals(forumStr1)) {
                        goBackToForums = true;
                    }
                }
            }
            
            String idd = Element.formatParam(2, userId);

            // states123 is keyed by fixed slots: 0 for messages, 1 for feed, 2 for public files, 3
            // for marks and 4 for info. All five are stored even when a tab is not shown. tabs123
            // lists only the tabs that are shown, in display order, and infos123 follows it except
            // that marks is left out in simple mode.
            states123 = new HashMap<>();
            tabs123 = new ArrayList<String>();
            infos123 = new ArrayList<String>();

            ElementMarksArgs.ElementMarksState mState1 = new ElementMarksArgs.ElementMarksState(false, idd, actName, "", "", -1, -1, -1, -1, -1, "");
            mState1.messagesSearchString = BundleUtils.getString(intent, "messages_start_search_string", "");
            mState1.needToScrollTypeMsg = BundleUtils.getBoolean(intent, "need_to_scroll_type_msg", false);
            mState1.scrollToMsgFromMark = BundleUtils.getBoolean(intent, "scroll_to_msg_from_mark", false);

            String scrollToMsgId = BundleUtils.getString(intent, "msg_to_scroll_to_on_start", "");

            if (scrollToMsgId.length() > 0) {
                dl.put("msg_to_scroll_to_on_start", scrollToMsgId);
                Element.MessageRef messageRef = Element.parseRef(scrollToMsgId);
                // A scroll target is stored only when at least one part of the parsed reference is
                // positive. Its element type and id become the serial and numeric message ids.
                if ((messageRef.elementType > 0) || (messageRef.elementId > 0)) {
                    mState1.scrollToMsgSerId = messageRef.elementType;
                    mState1.scrollToMsgNumId = messageRef.elementId;
                }
            }

            dl.put("scroll_to_msg_from_mark", String.valueOf(mState1.scrollToMsgFromMark));

            mState1.tabTag = "messages_tab";
            states123.put(0, mState1);
            tabs123.add("messages_tab");
            infos123.add("messages_tab");
            
            dl.put("messages_start_search_string", mState1.messagesSearchString);
            dl.put("need_to_scroll_type_msg", String.valueOf(mState1.needToScrollTypeMsg));

            // Missing forum ids read as -1 through readInt.
            int forumMsgSerId = readInt(intent, "forum_msg_ser_id");
            int forumMsgNumId = readInt(intent, "forum_msg_num_id");
            int forumMsgRootSerId = readInt(intent, "forum_msg_root_ser_id");
            int forumMsgRootNumId = readInt(intent, "forum_msg_root_num_id");
            
            String forumSearchStr = readString(intent, "forums_start_search_string");
            ElementMarksArgs.ElementMarksState mState2 = new ElementMarksArgs.ElementMarksState(false, idd, actName, "", "", -1, forumMsgSerId, forumMsgNumId, forumMsgRootSerId, forumMsgRootNumId, forumSearchStr);
            mState2.tabTag = "feed_tab";
            mState2.scrollToMsgFromMark = readBoolean(intent, "scroll_to_msg_from_corresponding_mark");
            states123.put(1, mState2);
            
            dl.put("forum_msg_ser_id", String.valueOf(mState2.forumMsgSerId));
            dl.put("forum_msg_num_id", String.valueOf(mState2.forumMsgNumId));
            dl.put("forum_msg_root_ser_id", String.valueOf(mState2.forumMsgRootSerId));
            dl.put("forum_msg_root_num_id", String.valueOf(mState2.forumMsgRootNumId));
            dl.put("forums_start_search_string", mState2.forumSearchString);

            // The feed tab appears only outside simple mode and when the user has a forum. Its
            // state in slot 1 is kept either way.
            if (!Logger.isSimpleMode()) {
                if (forumAvailable) {
                    tabs123.add("feed_tab");
                    infos123.add("feed_tab");
                }
            }

            ElementMarksArgs.ElementMarksState mState3 = new ElementMarksArgs.ElementMarksState(false, idd, "", "", "", -1, -1, -1, -1, -1, "");
            mState3.foldersMode = wsMode;
            mState3.filesElement = publicFilesElement;

            mState3.startUrl = BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
            mState3.currentUrl = BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
            mState3.topParentUrl = BundleUtils.getString(intent, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);

            dl.put("WEBDAV_USER_PUBLIC_FILES_START_URL", mState3.startUrl);
            dl.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", mState3.currentUrl);
            dl.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", mState3.topParentUrl);

            String marks_try_open_reminder = readString(intent, "marks_try_open_reminder");
            String marks_search_string = readString(intent, "marks_search_string");
            int marks_folder_id = readInt(intent, "marks_folder_id");

            ElementMarksArgs.ElementMarksState mState4 = new ElementMarksArgs.ElementMarksState(false, idd, actName, marks_try_open_reminder, marks_search_string, marks_folder_id, -1, -1, -1, -1, "");
            mState4.startMarkIncrementId = readInt(intent, "start_mark_increment_id");
            mState4.startMarkSerId = readInt(intent, "start_mark_ser_id");
            mState4.startMarkNumId = readInt(intent, "start_mark_num_id");

            dl.put("marks_try_open_reminder", mState4.tryOpenReminder);
            dl.put("marks_search_string", mState4.searchString);
            dl.put("marks_folder_id", String.valueOf(mState4.folderId));
            dl.put("start_mark_increment_id", String.valueOf(mState4.startMarkIncrementId));
            dl.put("start_mark_ser_id", String.valueOf(mState4.startMarkSerId));
            dl.put("start_mark_num_id", String.valueOf(mState4.startMarkNumId));

            // The info state is created here but tagged and stored only after the marks state.
            ElementMarksArgs.ElementMarksState mState5 = new ElementMarksArgs.ElementMarksState(false, idd, actName, "", "", -1, -1, -1, -1, -1, "");
            mState3.tabTag = "public_files_tab";
            states123.put(2, mState3);

            if (!Logger.isSimpleMode()) {
                if (publicFilesAvailable) {
                    tabs123.add("public_files_tab");
                    infos123.add("public_files_tab");
                }
            }

            mState4.tabTag = "marks_tab";
            states123.put(3, mState4);
            // Marks is always a tab. In simple mode, tabs123 is therefore messages, marks and
            // info, while infos123 is messages and info.
            tabs123.add("marks_tab");

            if (!Logger.isSimpleMode()) {
                infos123.add("marks_tab");
            }

            mState5.tabTag = "info_tab";
            states123.put(4, mState5);
            tabs123.add("info_tab");
            infos123.add("info_tab");
        }

        // Without a resolved user, nothing is built and the activity finishes in the else branch.
        if (user != null) {
            Logger.debug(user);
            String debugInfo = String.format(" e->%d:%d", user.getType(), user.getId());

            viewPager = findViewById(R.id.activityOtherUserPagerViewPager);
            VerticalViewPager.configure(viewPager);

            TabLayout tbs = findViewById(R.id.activityOtherUserPagerTabLayout);
            // Tab index depends on which of the optional tabs are present
            int selTab = -1;
            if (actName.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                selTab = 0;
            }
            else if (actName.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                selTab = tabs123.indexOf("feed_tab");
            }
            else if (actName.equals(StringUtils.getString(this, R.string.action_public_files_with_user))) {
                selTab = (!forumAvailable) ? 1 : 2;
            }
            else if (actName.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                // Marks comes after messages and whichever of the feed and public files tabs were
                // added above (neither in simplified mode).
                selTab = tabs123.indexOf("marks_tab");
            }
            else if (actName.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                // Info comes last, one past marks.
                selTab = tabs123.indexOf("info_tab");
            }

            LinearLayout popup1 = findViewById(R.id.oneUserMessagePopupEditTextLayout);
            EditText popup2 = findViewById(R.id.oneUserMessagePopupEditText);
            LinearLayout popup3 = findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);

            // The controller keeps the object loaded now. Later reloadUser calls replace the field
            // but not this reference.
            BlacklistUser user1 = user;

            View.OnClickListener toolbarClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View btn) {
                    if (btn != null) {
                        switch (btn.getId()) {
                        case R.id.AppBarBackBtn:
                            onBackIconClick();
                            break;

                        case R.id.AppBarUserClickableLayout:
                        case R.id.AppBarUserLeftLayout:
                        case R.id.AppBarUserName:
                        case R.id.AppBarUserRightLayout:
                            // The info tab opens only when it is not already current, so repeated
                            // header taps do not relaunch it.
                            if (!isInfoFragment()) {
                                userRepresentationController.launchFragment(StringUtils.getString(OtherUserActivity.this, R.string.action_other_user_info), null, false);
                            }
                            break;

                        default:
                            break;
                        }
                    }
                }
            };

            ElementTabsController.FragmentManagerProvider fragmentProvider = new ElementTabsController.FragmentManagerProvider() {
                @Override
                public FragmentManager getFragmentManager() {
                    // Caches the support fragment manager in the field on first use.
                    if (fragmentManager == null) {
                        fragmentManager = getSupportFragmentManager();
                    }
                    return fragmentManager;
                }
            };
            ElementTabsController.WidthProvider widthProvider = new ElementTabsController.WidthProvider() {
                @Override
                public int getWidth() {
                    // The width is read on each call, so it follows rotation without being
                    // rebuilt.
                    return getScreenSize().x;
                }
            };
            ElementTabsController.Availability forumFragmentProvider = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isForumFragment();
                }
            };
            ElementTabsController.ActionChecker actionCheckerProvider = new ElementTabsController.ActionChecker() {
                @Override
                public boolean isEnabled(int menuAction) {
                    // Action 1 is enabled only when the user has a forum. This reads the field at
                    // call time, so a reloaded user is used here, unlike the user1 reference given
                    // to the controller.
                    if (user != null && menuAction == 1) {
                        return user.hasForum();
                    }
                    return true;
                }
            };
            ElementTabsController.Availability pendingMessagesProvider = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return hasPendingItems();
                }
            };
            ElementTabsController.Availability messagesFragmentProvider = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isMessagesFragment();
                }
            };
            ElementTabsController.Availability marksFragmentProvider = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isMarksFragment();
                }
            };
            ElementTabsController.Availability infoFragmentProvider = new ElementTabsController.Availability() {
                @Override
                public boolean isAvailable() {
                    return isInfoFragment();
                }
            };

            userRepresentationController = new ElementTabsController(OtherUserActivity.this, null, user1, debugInfo, R.id.otherUserFragmentContent, null, null, null, null, toolbarClickListener, fragmentProvider, widthProvider, forumFragmentProvider, actionCheckerProvider, pendingMessagesProvider, messagesFragmentProvider, marksFragmentProvider, infoFragmentProvider, OtherUserActivity.this, viewPager, tbs, selTab, states123, tabs123, infos123, oneElementPagerHistory, publicFilesAvailable, forumAvailable, popup1, popup2, popup3);

            // The pager must be set up before the first launchFragment. With no action name, the
            // messages tab is launched.
            userRepresentationController.setupPager(null, -1);
            if (actName.length() > 0) {
                userRepresentationController.launchFragment(actName, dl, isFirstLaunch);
            }
            else {
                userRepresentationController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), dl, isFirstLaunch);
            }
            Logger.trace("OUA.create<", lst);
        }
        else {
            Logger.warn("OUA", "!!!user==null!!! intent=" + BundleUtils.describe(intent));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent reuses the existing controller. Only values that are present are copied
        // into the launch map.
        if (intent != null) {
            boolean update = true;
            HashMap<String, String> dl = new HashMap<>();

            BundleUtils.getBoolean(intent, "from_default", false);

            String elemStr1 = BundleUtils.getString(intent, "bundle_param_element", "");
            int elemType1 = Element.parseId(elemStr1).type;

            String actName = BundleUtils.getString(intent, "user_activity", "");
            String marks_try_open_reminder = BundleUtils.getString(intent, "marks_try_open_reminder", "");
            boolean need_to_scroll_to_first_unread = BundleUtils.getBoolean(intent, "need_to_scroll_to_first_unread", false);
            boolean need_to_scroll_type_msg = BundleUtils.getBoolean(intent, "need_to_scroll_type_msg", false);

            dl.put("marks_try_open_reminder", marks_try_open_reminder);

            String searchString = BundleUtils.getString(intent, "messages_start_search_string", "");
            if (searchString.length() > 0) {
                dl.put("messages_start_search_string", searchString);
            }

            if (need_to_scroll_type_msg) {
                dl.put("need_to_scroll_type_msg", String.valueOf(true));
            }

            String markSearchString = BundleUtils.getString(intent, "marks_search_string", "");
            if (markSearchString.length() > 0) {
                dl.put("marks_search_string", markSearchString);
            }

            String msgToScrollInfo = BundleUtils.getString(intent, "msg_to_scroll_to_on_start", "");
            if (msgToScrollInfo.length() > 0) {
                dl.put("msg_to_scroll_to_on_start", msgToScrollInfo);
            }

            BundleUtils.copyExtra(intent, dl, "bundle_param_element");
            BundleUtils.copyExtra(intent, dl, "marks_folder_id");
            BundleUtils.copyExtra(intent, dl, "forum_msg_ser_id");
            BundleUtils.copyExtra(intent, dl, "forum_msg_num_id");
            BundleUtils.copyExtra(intent, dl, "forum_msg_root_ser_id");
            BundleUtils.copyExtra(intent, dl, "forum_msg_root_num_id");
            BundleUtils.copyExtra(intent, dl, "forums_start_search_string");

            // When the messages action asks to scroll to the first unread message and the chat
            // fragment is already shown, the chat scrolls in place and no tab is relaunched.
            if (need_to_scroll_to_first_unread && actName != null && actName.length() > 0 && actName.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                Fragment fr = GetCurrentFragment();
                if (fr != null) {
                    if (fr instanceof ChatSectionLinks) {
                        ((ChatSectionLinks)fr).scrollToFirstUnread();
                        update = false;
                    }
                }
            }
            
            if (update) {
                if (userRepresentationController != null) {
                    if (actName != null && actName.length() > 0) {
                        // Relaunches are always treated as first launches, unlike onCreate, which
                        // honours first_launch_tag.
                        userRepresentationController.launchFragment(actName, dl, true);
                    }
                    else {
                        userRepresentationController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), dl, true);
                    }
                }
                else {
                    Logger.logNull("userRepresentationController", "user.onNewIntent");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // The controller pauses after the base class.
        super.onPause();
        if (userRepresentationController != null) {
            userRepresentationController.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        long lst = Logger.trace("OUA.resume>", 0L);
        // The user is reloaded before any resume work here, so the controller and counters see the
        // current element.
        reloadUser();

        super.onResume();
        if (userRepresentationController != null) {
            userRepresentationController.onResume();
        }
        Logger.trace("OUA.end<", lst);
    }
    
    @Override
    public void onStart() {
        long lst = Logger.trace("OUA.start>", 0L);
        // Same reload as in onResume. The controller's onShow follows the base start.
        reloadUser();

        super.onStart();
        if (userRepresentationController != null) {
            userRepresentationController.onShow();
        }
        Logger.trace("OUA.start<", lst);
    }
    
    @Override
    public void onStop() {
        // The controller's onDestroy runs on every stop, and onStart later calls onShow on the
        // same controller object.
        super.onStop();
        if (userRepresentationController != null) {
            userRepresentationController.onDestroy();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Fragment fr = GetCurrentFragment();
        if (fr != null) {
            if (fr instanceof ChatSectionLinks) {
                ((ChatSectionLinks)fr).onUserInteraction("onUserInteraction");
            }
            else if (fr instanceof ForumFragment) {
                ((ForumFragment)fr).onUserInteraction("onUserInteraction");
            }
        }
    }

    public void switchToForumsTab() {
        // Switching tabs goes through launchFragment with the localized action name and no launch
        // parameters.
        if (userRepresentationController != null) {
            String sr2 = StringUtils.getString(this, R.string.action_forum_with_user);
            userRepresentationController.launchFragment(sr2, null, false);
        }
        else {
            Logger.logNull("userRepresentationController", "user.switchToForumsTab");
        }
    }
    public void switchToMessagesTab() {
        if (userRepresentationController != null) {
            String sr1 = StringUtils.getString(this, R.string.action_messages_with_user);
            userRepresentationController.launchFragment(sr1, null, false);
        }
        else {
            Logger.logNull("userRepresentationController", "user.switchToMessagesTab");
        }
    }

    @Override
    public void saveState(Bundle outIntent) {
        if (outIntent == null) {
            return;
        }
        try {
            BundleUtils.putBoolean(outIntent, "first_launch_tag", false);

            BundleUtils.putBoolean(outIntent, "from_default", fromDefault);

            String eId1 = Element.formatParam(2, userId);
            BundleUtils.putString(outIntent, "bundle_param_element", eId1);

            BundleUtils.putBoolean(outIntent, "go_back_to_messages_tag", goBackToMessages);
            BundleUtils.putBoolean(outIntent, "go_back_to_forums_tag", goBackToForums);
            
            if (userRepresentationController != null) {
                userRepresentationController.saveState(outIntent, true);
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onBackIconClick() {
        if (!goBackByDefaultOnly && (goBackToMessages || goBackToForums)) {
            Intent intent = new Intent(this, ContactsMainMenuActivity.class);

            if (goBackToForums) {
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.buildStartTab("forums_last_fragment"));
            }
            else if (goBackToMessages) {
                BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.buildStartTab("messages_last_fragment"));
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseActivity.launchActivity(this, intent, "oua:onBackIconClick");
            overridePendingTransition(R.anim.back_icon_show, R.anim.back_icon_hide);
        }
        else {
            finish();
        }
    }

    @Override
    public void closeActivity() {
        if (userRepresentationController != null) {
            userRepresentationController.updateSearchBar(null, false, null, null);
        }
        super.closeActivity();
    }

    @Override
    public BaseActivity.MenuItemState getOptionState(int op) {
        if (!isOptionVisible(op)) { return null; }

        switch (op) {
        case 10007:
        case 10010:
        case 10011:
        case 10012:
        case 10013:
        case 10014:
        case 10015:
        case 10016:
        case 10017:
        case 10018:
        case 10019:
        case 10020:
        case 10021:
        case 10022:
            break;

        default:
            return super.getOptionState(op);
        }

        boolean enabled = isOptionEnabled(op);
        boolean selected = isOptionChecked(op);
        boolean selectable = isOptionSelectable(op);
        boolean hasNext = hasVisibleSuccessor(op);

        // A ticked option gets the tick icon, but the three fixed icons below replace it for
        // 10007, 10020 and 10021. For 10007, the icon depends on whether the user is in contacts
        // and is set only when the user is loaded.
        String iconRes = (selected) ?
            "vmg_menu_tick" :
            null;

        if (op == 10007) {
            if (user != null) {
                iconRes = user.isInContacts() ?
                    "vmg_context_menu_delete" :
                    "vmg_plus_white";
            }
        }
        else if (op == 10020) {
            iconRes = "vmg_context_menu_complaint";
        }
        else if (op == 10021) {
            iconRes = "vmg_context_menu_black_list";
        }

        boolean hasSubmenu = false;
        ArrayList<MenuOption> subItems = null;
        // 10022 carries a submenu: 10014 and 10015, then 10016 and 10017 if visible, then 10018
        // and 10019. Each item shows a tick when isOptionChecked says so.
        if (op == 10022) {
            String subIcon1 = (isOptionChecked(10014)) ?
                "vmg_menu_tick" :
                null;
            String subIcon2 = (isOptionChecked(10015)) ?
                "vmg_menu_tick" :
                null;
            String subIcon3 = (isOptionChecked(10018)) ?
                "vmg_menu_tick" :
                null;
            String subIcon4 = (isOptionChecked(10019)) ?
                "vmg_menu_tick" :
                null;

            MenuOption item1 = new MenuOption(10014, false, false, true, subIcon1, null, false, true);
            MenuOption item2 = new MenuOption(10015, false, true, true, subIcon2, null, false, true);
            MenuOption item3 = new MenuOption(10018, false, true, true, subIcon3, null, false, true);
            MenuOption item4 = new MenuOption(10019, false, true, false, subIcon4, null, false, true);

            subItems = new ArrayList<>();
            subItems.add(item1);
            subItems.add(item2);

            if (isOptionVisible(10016)) {
                String subIcon5 = (isOptionChecked(10016)) ?
                    "vmg_menu_tick" :
                    null;
                subItems.add(new MenuOption(10016, false, true, true, subIcon5, null, false, true));
            }

            if (isOptionVisible(10017)) {
                String subIcon5 = (isOptionChecked(10017)) ?
                    "vmg_menu_tick" :
                    null;
                subItems.add(new MenuOption(10017, false, true, true, subIcon5, null, false, true));
            }

            subItems.add(item3);
            subItems.add(item4);

            hasSubmenu = true;
        }

        return createMenuItemState(op, enabled, selectable, hasNext, iconRes, subItems, false, false, hasSubmenu);
    }

    @Override
    public void fillOptionIds(ArrayList<Integer> ids) {
        if (ids == null) {
            return;
        }

        ids.add(10022);
        ids.add(10007);
        ids.add(10020);
        ids.add(10021);
        ids.add(10010);
        ids.add(10011);
        ids.add(10012);
        ids.add(10013);
    }

    @Override
    public Element getContextMenuElement() {
        return null;
    }

    @Override
    public String getLogTag() {
        return String.format("OtherUserActivity>%s", BaseFragment.describeFragment(GetCurrentFragment()));
    }

    @Override
    public boolean processOptionClick(int op) {
        boolean ret = false;
        if (userRepresentationController != null) {
            ret = userRepresentationController.onActionClicked(op);
        }
        else {
            Logger.logNull("userRepresentationController", "user.processOptionClick");
        }
        return (!ret) ?
            super.processOptionClick(op) :
            ret;
    }
}
