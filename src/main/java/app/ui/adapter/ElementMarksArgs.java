package app.ui.adapter;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.about.FontSettings;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.marks.ChatSectionLinks;
import app.marks.ElementInfoFragment;
import app.marks.ForumFragment;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserPublicFilesFragment;
import app.marks.UserInfoFragment;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The pager adapter of a user's or element's page (ElementTabsController): one page per page
 * key (messages_tab, feed_tab, public_files_tab, marks_tab, info_tab), each made from its
 * ElementMarksState, and the icon views of the tabs.
 */
public class ElementMarksArgs extends FragmentStateAdapter {

    /**
     * The start arguments of one page.
     */
    public static class ElementMarksState {
        /** "type:id" of the page's element and the page key. */
        public String elementInfo = "";
        public String tabTag = "";
        public boolean fromPush = false;
        // messages
        public String messagesSearchString = "";
        public boolean needToScrollTypeMsg = false;
        public int scrollToMsgSerId = -1, scrollToMsgNumId = -1;
        public boolean scrollToMsgFromMark = false;
        // feed
        public int forumMsgSerId = -1, forumMsgNumId = -1, forumMsgRootSerId = -1, forumMsgRootNumId = -1;
        public String forumSearchString = "";
        // marks
        public String tryOpenReminder = "";
        public String searchString = "";
        public int folderId = -1;
        public int startMarkIncrementId = -1, startMarkSerId = -1, startMarkNumId = -1;
        // public files
        public int foldersMode = 1;
        public Element filesElement = null;
        public String startUrl = null, currentUrl = null, topParentUrl = null;

        public ElementMarksState() {
        }

        /**
         * startFragment is the caption of the tab the page was opened for; it is not kept (the
         * page key says which page this is).
         */
        public ElementMarksState(boolean fromPush, String elementInfo, String startFragment, String reminder, String search,
                                 int folderId, int forumMsgSerId, int forumMsgNumId, int forumMsgRootSerId,
                                 int forumMsgRootNumId, String forumSearch) {
            this.fromPush = fromPush;
            this.elementInfo = elementInfo;
            this.tryOpenReminder = reminder;
            this.searchString = search;
            this.folderId = folderId;
            this.forumMsgSerId = forumMsgSerId;
            this.forumMsgNumId = forumMsgNumId;
            this.forumMsgRootSerId = forumMsgRootSerId;
            this.forumMsgRootNumId = forumMsgRootNumId;
            this.forumSearchString = forumSearch;
        }
    }

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final boolean user;
    private final boolean filesEnabled;
    private boolean feedEnabled;
    private final boolean phone;
    private final HashMap<Integer, ElementMarksState> states;
    private final HashMap<String, ElementMarksState> added = new HashMap<>();
    private final ArrayList<String> pageKeys;
    /** The height of the tab row, in pixels. */
    public int tabHeight;

    public ElementMarksArgs(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity, boolean user,
                            boolean filesEnabled, boolean feedEnabled, boolean phone, HashMap<Integer, ElementMarksState> states,
                            ArrayList<String> pageKeys) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.user = user;
        this.filesEnabled = filesEnabled;
        this.feedEnabled = feedEnabled;
        this.phone = phone;
        this.states = states == null ? new HashMap<Integer, ElementMarksState>() : states;
        this.pageKeys = pageKeys == null ? new ArrayList<String>() : pageKeys;
        this.tabHeight = ViewUtils.dpToPx(phone ? 48f : 56f, activity);
    }

    @Override
    public int getItemCount() {
        return pageKeys.size();
    }

    /** Pages keep their id by key, so a page survives the feed tab coming or going. */
    @Override
    public long getItemId(int position) {
        return position >= 0 && position < pageKeys.size() ? pageKeys.get(position).hashCode() : -1;
    }

    @Override
    public boolean containsItem(long itemId) {
        for (String key : pageKeys) {
            if (key.hashCode() == itemId) return true;
        }
        return false;
    }

    /**
     * A state given here replaces the start state of its page (its tabTag).
     */
    public void addArgs(ElementMarksState state) {
        if (state != null && state.tabTag != null) added.put(state.tabTag, state);
    }

    private ElementMarksState stateFor(String key) {
        ElementMarksState state = added.get(key);
        if (state != null) return state;
        for (ElementMarksState s : states.values()) {
            if (s != null && key.equals(s.tabTag)) return s;
        }
        state = new ElementMarksState();
        state.tabTag = key;
        return state;
    }

    /**
     * A new page for this position (the pager asks once per page; ElementTabsController may ask
     * for one to learn the page's kind).
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        String key = position >= 0 && position < pageKeys.size() ? pageKeys.get(position) : "info_tab";
        ElementMarksState state = stateFor(key);
        switch (key) {
            case "messages_tab":
                if (user) return ChatSectionLinks.newInstance(state);
                return withElement(new OneElementMessagesFragment(), state);
            case "feed_tab":
                return ForumFragment.newInstance(state);
            case "public_files_tab":
                return OtherUserPublicFilesFragment.newInstance(state, state.foldersMode);
            case "marks_tab":
                return user ? OtherUserMarksFragment.newInstance(state) : OneElementMarksFragment.newInstance(state);
            default:
                return withElement(user ? new UserInfoFragment() : new ElementInfoFragment(), state);
        }
    }

    private static Fragment withElement(Fragment fragment, ElementMarksState state) {
        Bundle args = new Bundle();
        args.putString("bundle_param_element", state.elementInfo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The page shown at this position, or null when the pager has not made it.
     */
    public Fragment findFragment(int position) {
        if (position < 0 || position >= pageKeys.size()) return null;
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    public void setFeedEnabled(boolean enabled) {
        feedEnabled = enabled;
    }

    /**
     * New page keys (the same list object is kept).
     */
    public void setTabKeys(ArrayList<String> keys) {
        if (keys == null || keys == pageKeys) return;
        pageKeys.clear();
        pageKeys.addAll(keys);
    }

    /**
     * Runs the page changes made by notifyDataSetChanged before a page is selected.
     */
    public void finish() {
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            app.animation.Logger.logException(e);
        }
    }

    /**
     * The view of one tab: the tab's icon with its counter box (tab_indicator_with_number);
     * a tab without a page is dimmed. The tab's caption is its content description.
     */
    public View createTabView(String key, boolean otherUser, boolean enabled) {
        String icon;
        int caption;
        switch (key == null ? "" : key) {
            case "messages_tab":
                icon = "vmg_new_messages";
                caption = user ? R.string.action_messages_with_user : R.string.action_element_messages;
                break;
            case "feed_tab":
                icon = "vmg_forums_white";
                caption = user ? R.string.action_forum_with_user : R.string.action_element_forums;
                break;
            case "public_files_tab":
                icon = otherUser ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
                caption = user ? R.string.action_public_files_with_user : R.string.action_element_public_files;
                break;
            case "marks_tab":
                icon = "vmg_flag_important";
                caption = user ? R.string.action_marks_with_user : R.string.action_element_marks;
                break;
            default:
                icon = "vmg_tabs_info";
                caption = user ? R.string.action_other_user_info : R.string.action_element_info;
                break;
        }
        Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_empty;" + icon);
        if (drawable != null && drawable.getConstantState() != null) drawable = drawable.getConstantState().newDrawable().mutate();
        View view = BaseActivity.getInflater(activity).inflate(R.layout.tab_indicator_with_number, null, false);
        int pad = ViewUtils.dpToPx(3.75f, activity);
        RelativeLayout iconBox = view.findViewById(R.id.tabWithNumberLayout);
        iconBox.setPadding(0, pad, 0, pad);
        ImageView image = view.findViewById(R.id.tabWithNumberIndicatorImg);
        ViewUtils.setSize(image, (int) (ResourceUtils.getScreenSize().width * .5f), (int) (ResourceUtils.getScreenSize().height * .5f));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setAlpha(enabled ? 1.0f : 0.3f);
        image.setImageDrawable(drawable);
        TextView count = view.findViewById(R.id.tabWithNumberCountText);
        ViewUtils.setTextSize(count, FontSettings.getTextSize() * 17.0f / 24.0f);
        ViewUtils.styleCounter(count, activity);
        LinearLayout box = new LinearLayout(activity);
        box.setGravity(android.view.Gravity.CENTER);
        box.addView(view);
        box.setContentDescription(activity.getString(caption));
        box.setEnabled(enabled);
        return box;
    }
}
