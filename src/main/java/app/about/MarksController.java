/*
 * Shows the account's marks either as a flat list or as an expandable list grouped by element, and
 * switches between the two. After each load, afterLoad splits the superclass's rows into two
 * parallel lists: the elements, and for each element the indexes of its rows. The grouped adapter,
 * child clicks and search selection all turn a group and child back into a row through these
 * indexes. reload shows the list layout that matches the view mode, refreshes and expands the
 * groups, and relabels the mode switch. initViews creates the switch and the adapter and then runs
 * the first reload.
 */
package app.about;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.marks.BaseFragment;
import app.text.StringUtils;
import app.ui.adapter.DateFormatter;
import app.ui.adapter.MarkListAdapter;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The all-marks tab (AllMarksFragment): every mark of the account across elements, as one list
 * (view mode 1) or grouped by element (view mode 2), with the colour and reminder filters, the
 * favourites switch, the search with next / previous, and the banner of due reminders. Started
 * to show the active reminders, it opens with the due-reminders filter and says when there are
 * none.
 */
public class MarksController extends MarkListController {
    /**
     * Mode values; the constructor and setViewMode turn any other value into MODE_LIST.
     */
    public static final int MODE_LIST = 1;
    public static final int MODE_BY_ELEMENT = 2;

    private int viewMode;
    /**
     * Only read at the end of initViews, after the first reload.
     */
    private boolean showActiveReminders;
    private LinearLayout totalListLayout;
    private LinearLayout lastListLayout;
    private ExpandableListView groupedList;
    private GroupAdapter groupAdapter;
    private TextView modeSwitch;
    /**
     * Parallel to groupRows: groups.get(g) is the element whose row indexes are in
     * groupRows.get(g).
     */
    private final ArrayList<Element> groups = new ArrayList<>();
    /**
     * Each inner list holds indexes into rows, in load order; both lists are rebuilt in afterLoad.
     */
    private final ArrayList<ArrayList<Integer>> groupRows = new ArrayList<>();

    public MarksController(BaseActivity activity, BaseFragment fragment, int viewMode, boolean showActiveReminders,
                           int colorFilter, int reminderFilter) {
        // Opening on the active reminders ignores the reminderFilter argument and forces
        // REMINDERS_ACTIVE.
        super(activity, fragment, colorFilter, showActiveReminders ? REMINDERS_ACTIVE : reminderFilter);
        this.viewMode = viewMode == MODE_BY_ELEMENT ? MODE_BY_ELEMENT : MODE_LIST;
        this.showActiveReminders = showActiveReminders;
    }

    public void initViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText,
                          LinearLayout searchLayout, ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText,
                          LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, ImageView searchProgress,
                          LinearLayout searchNavigationLayout, TextView searchNavigationText,
                          ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLay, ImageView searchClose,
                          LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg, LinearLayout filterLayout,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                          LinearLayout searchBtnLay, ImageView searchBtnFromFilters,
                          LinearLayout totalMarksListViewLayout, ListView totalMarksListView,
                          LinearLayout lastMarksListViewLayout, ExpandableListView lastMarksExpandableListView,
                          LinearLayout noMarksTotalLayout, LinearLayout noMarksReminderLayout,
                          TextView noMarksReminderMessage, TextView noMarksReminderButtonHide, TextView noMarksCaptionText,
                          LinearLayout preloaderLayout, ImageView preloaderImageView,
                          LinearLayout favoriteLayout, ImageView favoriteImg) {
        // Kept in fields so that reload, including the call at the end of this method, can toggle
        // the two list layouts.
        this.totalListLayout = totalMarksListViewLayout;
        this.lastListLayout = lastMarksListViewLayout;
        this.groupedList = lastMarksExpandableListView;
        bindCommon(alarmsLayout, alarmImage, alarmCaption, alarmAnimationLayout, alarmAnimationCountText, filterLayout,
                dropFiltersImgLayout, dropFiltersImg, colorFilter, reminderFilter, searchLayout, searchBtn, searchBtnFromFilters,
                searchEditLayout, searchText, searchProgress, searchBtnDefaultLayout, searchBtnDefault, searchNavigationLayout,
                searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLay, searchClose,
                noMarksTotalLayout, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide, noMarksCaptionText,
                totalMarksListViewLayout, totalMarksListView, preloaderLayout, favoriteLayout, favoriteImg);
        if (preloaderImageView != null) preloaderImageView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        // Without an expandable list, groupAdapter stays null, and reload and showMatch skip all
        // grouped work.
        if (groupedList != null) {
            groupAdapter = new GroupAdapter();
            groupedList.setAdapter(groupAdapter);
            groupedList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                    // The child position is local to its group, so it goes through groupRows to
                    // get the index in rows.
                    onRowClick(rows.get(groupRows.get(group).get(child)));
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
        // The switch is appended to the filter layout and has no text until reload labels it.
        if (filterLayout != null) {
            modeSwitch = new TextView(activity);
            int pad = ViewUtils.dpToPx(6f, activity);
            modeSwitch.setPadding(pad, pad, pad, pad);
            modeSwitch.setTextColor(Color.parseColor("#002880"));
            modeSwitch.setGravity(Gravity.CENTER);
            modeSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setViewMode(viewMode == MODE_LIST ? MODE_BY_ELEMENT : MODE_LIST);
                }
            });
            filterLayout.addView(modeSwitch);
        }
        reload();
        // The notice is shown only when the reminder-filtered load returned no rows.
        if (showActiveReminders) showNoActiveReminders(rows.isEmpty());
    }

    @Override
    protected String condition(ArrayList<Object> values) {
        // The superclass's filter condition is always joined after state = 0 with AND; for
        // example, a filter of "color = ?" gives "state = 0 AND color = ?".
        return "state = 0 AND " + filterCondition(values);
    }

    @Override
    protected void afterLoad() {
        groups.clear();
        groupRows.clear();
        // LinkedHashMap keeps the groups in the order each element first appears; rows with
        // elements A, B, A give groups [A, B] and groupRows [[0, 2], [1]].
        LinkedHashMap<Element, ArrayList<Integer>> byElement = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            Element e = rows.get(i).element;
            ArrayList<Integer> list = byElement.get(e);
            // A list is created the first time an element is seen; a null element also becomes a
            // key, and getGroupView handles that case.
            if (list == null) byElement.put(e, list = new ArrayList<>());
            list.add(i);
        }
        groups.addAll(byElement.keySet());
        groupRows.addAll(byElement.values());
    }

    @Override
    public void reload() {
        // The superclass refreshes rows first, so the visibility below reflects the new data.
        super.reload();
        boolean empty = rows.isEmpty();
        // When there are no rows, both list layouts are hidden; otherwise only the one for the
        // current mode is shown.
        if (totalListLayout != null) totalListLayout.setVisibility(!empty && viewMode == MODE_LIST ? View.VISIBLE : View.GONE);
        if (lastListLayout != null) lastListLayout.setVisibility(!empty && viewMode == MODE_BY_ELEMENT ? View.VISIBLE : View.GONE);
        if (groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
            // Every group is expanded again after each refresh, so all marks stay visible in
            // grouped mode.
            for (int i = 0; i < groups.size(); i++) groupedList.expandGroup(i);
        }
        // The label names the mode that a tap will switch to.
        if (modeSwitch != null) modeSwitch.setText(viewMode == MODE_LIST ? "По элементам" : "Списком");
    }

    @Override
    protected void showMatch(int index) {
        // The superclass handles the match in the flat list; in grouped mode, the matching child
        // is also selected below.
        super.showMatch(index);
        if (viewMode == MODE_BY_ELEMENT && groupAdapter != null) {
            groupAdapter.notifyDataSetChanged();
            // Each entry of matches is an index into rows, so it is looked up in each group's
            // index list.
            int row = matches.get(index);
            // afterLoad puts each row index into exactly one group, so at most one group selects a
            // child.
            for (int g = 0; g < groupRows.size(); g++) {
                int child = groupRows.get(g).indexOf(row);
                if (child >= 0) groupedList.setSelectedChild(g, child, true);
            }
        }
    }

    public void setViewMode(int mode) {
        // Unknown values fall back to MODE_LIST, and the reload then swaps the visible layout and
        // the label.
        viewMode = mode == MODE_BY_ELEMENT ? MODE_BY_ELEMENT : MODE_LIST;
        reload();
    }

    public int getViewMode() {
        return viewMode;
    }

    public void pause() {
        // Hides the soft keyboard that the search field may have opened.
        if (searchText != null) BaseActivity.hideKeyboard(activity, searchText);
    }

    public void resume() {
        // Shows the local data first, then asks the superclass to sync.
        reload();
        requestSync();
    }

    /**
     * The groups of the view by element: the element's name and its marks.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int group) {
            // Throws if group is out of range; the indexes match the last afterLoad.
            return groupRows.get(group).size();
        }

        @Override
        public Object getGroup(int group) {
            return groups.get(group);
        }

        @Override
        public Object getChild(int group, int child) {
            return rows.get(groupRows.get(group).get(child));
        }

        @Override
        public long getGroupId(int group) {
            // Group ids are positions, and child ids are row indexes that are unique across
            // groups; neither survives a reload, hence hasStableIds returns false.
            return group;
        }

        @Override
        public long getChildId(int group, int child) {
            return groupRows.get(group).get(child);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is a TextView.
            TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
            int pad = ViewUtils.dpToPx(8f, activity);
            // With 8 dp padding, the left side gets 32 dp and the other sides 8 dp.
            title.setPadding(pad * 4, pad, pad, pad);
            title.setBackgroundColor(Color.parseColor("#E8EEF8"));
            ViewUtils.applyTextStyle(title);
            Element e = groups.get(group);
            // A null element gets an empty name; otherwise the name goes through
            // StringUtils.orDefault, with Element.formatParam of its type and id as the fallback.
            String name = e == null ? "" : StringUtils.orDefault(e.getName(), Element.formatParam(e.getType(), e.getId()));
            // The title shows the element name with its mark count, such as "Name (3)".
            title.setText(String.format("%s (%d)", name, groupRows.get(group).size()));
            return title;
        }

        @Override
        public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
            View view = convertView;
            // A new row is inflated when there is no view to recycle or its tag is not a
            // MarkListAdapter ViewHolder.
            if (view == null || !(view.getTag() instanceof MarkListAdapter.ViewHolder)) {
                view = BaseActivity.getInflater(activity).inflate(R.layout.one_mark_row_layout, parent, false);
                view.setTag(MarkListAdapter.createViewHolder(view));
            }
            // position is the index in the full rows list and is passed to bindMarkView together
            // with rows.size().
            int position = groupRows.get(group).get(child);
            final DateFormatter row = rows.get(position);
            // One listener opens the row and is passed in both click slots that bindMarkView
            // takes.
            View.OnClickListener open = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClick(row);
                }
            };
            MarkListAdapter.bindMarkView(activity, row, (MarkListAdapter.ViewHolder) view.getTag(), position, rows.size(), rows,
                    open, open, null, null, null, null, fragment != null ? fragment : activity, false, false);
            return view;
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            // Children must be selectable for child clicks and setSelectedChild in showMatch to
            // work.
            return true;
        }
    }
}
