package app.ui.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import app.about.GlobalSearchTabs;
import app.marks.SearchFragment;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The global search pages: one SearchFragment per search name (elements_search, messages_search,
 * forums_search, marks_search), each started with its TabItem.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {

    /** A page's start: its search string, checkbox string, default element "type:id" and name. */
    public static class TabItem {
        public final String search, checkbox, defaultElement, name;

        public TabItem(String search, String checkbox, String defaultElement, String name) {
            this.search = search;
            this.checkbox = checkbox;
            this.defaultElement = defaultElement;
            this.name = name;
        }
    }

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final ArrayList<String> names;
    private final ArrayList<TabItem> tabs;
    /** Pages asked for before the pager made them: the pager takes these. */
    private final HashMap<Integer, Fragment> made = new HashMap<>();

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
                              ArrayList<String> names, ArrayList<TabItem> tabs) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.names = names;
        this.tabs = tabs;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment f = made.remove(position);
        return f != null ? f : SearchFragment.newInstance(GlobalSearchTabs.searchNameToType(names.get(position)), tabs.get(position));
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    /** The page the pager shows at this position, null when it has not made it yet. */
    public Fragment findFragment(int position) {
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /** The page at this position; made now (and later given to the pager) when not shown yet. */
    public Fragment getItem(int position) {
        Fragment f = findFragment(position);
        if (f == null) {
            f = made.get(position);
            if (f == null) {
                f = createFragment(position);
                made.put(position, f);
            }
        }
        return f;
    }

    public CharSequence findTitle(int position) {
        int[] captions = {R.string.action_global_search_elements, R.string.action_global_search_messages,
                R.string.action_global_search_forums, R.string.action_global_search_marks};
        int type = GlobalSearchTabs.searchNameToType(names.get(position));
        return type >= 0 && type < captions.length ? activity.getString(captions[type]) : names.get(position);
    }
}
