/*
 * Hosts the marks screen. It inflates one layout, looks up every widget in it and hands them all
 * to a MarksController, together with a view mode and filter values, and that controller owns the
 * screen's behaviour. Start values come from the saved-state bundle or, when none is given, from
 * the arguments written by newInstance. saveState writes the controller's current mode and filter
 * values back under the same keys that bindViews reads. Pause, resume, reload and any unconsumed
 * message are forwarded to the controller, and creation, start and resume are reported to the host
 * ContactsMainMenuActivity with the tab name.
 */
package app.marks;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.MarksController;
import app.animation.BundleUtils;

import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.R;

public class AllMarksFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set once bindViews has built the controller, so a second call on the same inflated view is
     * ignored; onCreateView clears it each time it inflates a fresh layout.
     */
    private boolean viewsBound = false;

    /**
     * Fixed tag returned by getScreenTag, which BaseFragment passes to the notification handler on
     * start and resume.
     */
    public static String getTag2() {
        return "main:all_marks";
    }

    /**
     * The flag is stored as text, so true becomes "true". bindViews treats the flag as set only
     * when the stored string equals "true", and a missing key reads as "" and so as false.
     */
    public static AllMarksFragment newInstance(String tabName, boolean needToShowActiveReminders) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(needToShowActiveReminders));

        AllMarksFragment fragment = new AllMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in bindViews and null until a view has been bound, which is why every forwarding
     * method checks it first.
     */
    private MarksController marksController;

    /**
     * Read in bindViews from the bundle, defaulting to "" when the key is absent, and sent with
     * every tab event to the host activity.
     */
    private String tabName;

    @Override
    public void onPause() {
        // The base class runs first, unregistering listeners and hiding the keyboard, before the
        // controller is paused.
        super.onPause();

        if (marksController != null) {
            marksController.pause();

        }
    }

    @Override
    public void onResume() {
        // Requires the host to be a ContactsMainMenuActivity; any other host makes the cast in the
        // next call throw.
        super.onResume();

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "allMarksFragment_resume");

        if (marksController != null) {
            marksController.resume();
        }

    }

    @Override
    public void onStart() {
        // Same host requirement as onResume: the cast below throws under any other activity.
        super.onStart();

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle bundle) {
        // A null bundle is ignored. Without a controller only the tab name is written, so a later
        // bindViews falls back to view mode 1 and filters 0.
        if (bundle == null) {
            return;
        }

        // Any exception while writing is caught and dropped, so the call from
        // BaseFragment.onSaveInstanceState returns normally.
        try {
            BundleUtils.putString(bundle, "tab_name", tabName);

            if (marksController != null) {
                BundleUtils.putInt(bundle, "MARKS_VIEW_MODE", marksController.getViewMode());
                BundleUtils.putInt(bundle, "COLOR_FILTER_VALUE", marksController.getColorFilterValue());
                BundleUtils.putInt(bundle, "REMINDER_FILTER_VALUE", marksController.getReminderFilterValue());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getScreenTag() {
        return getTag2();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees the message first and consumes kind 20 when it is addressed to this
        // fragment; only what it does not consume reaches the controller.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (marksController != null) {
            return marksController.handleMessage(msg);
        }

        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View totalView;

        // BaseFragment keeps the view in a weak reference that onDestroyView clears, so a fresh
        // inflate happens on first creation and after each view destruction; otherwise the
        // existing view is reused.
        if ((totalView = getCachedView()) == null) {
            // Inflated with attachToRoot false, because the fragment manager adds the returned
            // view to the container itself.
            totalView = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            viewsBound = false;
            cacheView(totalView);

            bindViews(totalView, savedInstanceState);

        } else {
            // Reusing the cached view: removeCachedView calls removeAllViews on its current parent
            // so it can be attached again, which empties every child of that parent, not only this
            // view.
            removeCachedView();
        }

        // The view is returned through the weak reference; the local totalView keeps it reachable
        // for the rest of this call.
        return getCachedView();
    }

    public void bindViews(View totalView, Bundle savedInstanceState) {
        // Runs at most once per inflated view, and a null view leaves the controller unbuilt.
        if (viewsBound) {
            return;
        }

        if (totalView == null) {
            return;
        }

        // Used when no bundle is available at all: view mode 1, both filters 0, and no display of
        // active reminders.
        boolean needToShowActiveReminders = false;
        int viewMode = 1;
        int colorFilterValue = 0;
        int reminderFilterValue = 0;

        // With no saved state, the arguments from newInstance are used. They hold tab_name and the
        // reminder flag but no mode or filter keys, so those keep their defaults. A bundle written
        // by saveState holds no reminder flag, so after a restore the flag reads "" and comes out
        // false.
        savedInstanceState = resolveBundle(savedInstanceState);

        if (savedInstanceState != null) {
            tabName = BundleUtils.getString(savedInstanceState, "tab_name", "");
            needToShowActiveReminders = BundleUtils.getString(savedInstanceState, "NEED_TO_SHOW_ACTIVE_REMINDERS", "").equals(String.valueOf(true));

            viewMode = BundleUtils.getInt(savedInstanceState, "MARKS_VIEW_MODE", 1);
            colorFilterValue = BundleUtils.getInt(savedInstanceState, "COLOR_FILTER_VALUE", 0);
            reminderFilterValue = BundleUtils.getInt(savedInstanceState, "REMINDER_FILTER_VALUE", 0);
        }

        // Adds a listener registration with a null element and id 3 to the base class set. onStart
        // registers it with ListenerRegistry and onPause unregisters it.
        registerElement(null, 3);

        // Every widget is looked up by id in the inflated layout; an id absent from the layout
        // gives null, which is passed on unchanged.
        LinearLayout allMarksAlarmsLayout = (LinearLayout) totalView.findViewById(R.id.allMarksAlarmsLayout);

        ImageView allMarksAlarmImage = (ImageView) totalView.findViewById(R.id.allMarksAlarmImage);
        TextView allMarksAlarmCaption = (TextView) totalView.findViewById(R.id.allMarksAlarmCaption);

        RelativeLayout allMarksAlarmAnimationLayout = (RelativeLayout) totalView.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView allMarksAlarmAnimationCountText = (TextView) totalView.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout allMarksFragmentSearchLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView allMarksFragmentSearchBtn = (ImageView) totalView.findViewById(R.id.allMarksFragmentSearchBtn);

        LinearLayout allMarksFragmentSearchEditLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText allMarksFragmentSearchText = (EditText) totalView.findViewById(R.id.allMarksFragmentSearchText);

        LinearLayout allMarksFragmentSearchBtnDefaultLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView allMarksFragmentSearchBtnDefault = (ImageView) totalView.findViewById(R.id.allMarksFragmentSearchBtnDefault);

        ImageView allMarksFragmentSearchProgress = (ImageView) totalView.findViewById(R.id.allMarksFragmentSearchProgress);

        LinearLayout allMarksFragmentSearchNavigationLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView allMarksFragmentSearchNavigationText = (TextView) totalView.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView allMarksFragmentSearchNavigationNextBtn = (ImageView) totalView.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView allMarksFragmentSearchNavigationPrevBtn  = (ImageView) totalView.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);

        LinearLayout allMarksFragmentSearchCloseLay = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView allMarksFragmentSearchClose = (ImageView) totalView.findViewById(R.id.allMarksFragmentSearchClose);

        LinearLayout allMarksFragmentDropFiltersImgLayout = (LinearLayout)totalView.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView allMarksFragmentDropFiltersImg = (ImageView)totalView.findViewById(R.id.allMarksFragmentDropFiltersImg);

        LinearLayout allMarksFragmentFilterLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentFilterLayout);

        LinearLayout allMarksFragmentColorFilterLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner allMarksFragmentColorFilter = (Spinner) totalView.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView allMarksFragmentColorFilterImage = (ImageView) totalView.findViewById(R.id.allMarksFragmentColorFilterImage);

        LinearLayout allMarksFragmentReminderFilterLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner allMarksFragmentReminderFilter = (Spinner) totalView.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView allMarksFragmentReminderFilterImage = (ImageView) totalView.findViewById(R.id.allMarksFragmentReminderFilterImage);

        LinearLayout allMarksFragmentSearchBtnLay = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView allMarksFragmentSearchBtnFromFilters = (ImageView) totalView.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout allMarksFragmentTotalMarksListViewLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView allMarksFragmentTotalMarksListView = (ListView) totalView.findViewById(R.id.allMarksFragmentTotalMarksListView);

        LinearLayout allMarksFragmentLastMarksListViewLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView allMarksFragmentLastMarksExpandableListView = (ExpandableListView) totalView.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        LinearLayout allMarksFragmentNoMarksTotalLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);

        LinearLayout allMarksFragmentNoMarksReminderLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView allMarksFragmentNoMarksReminderMessage = (TextView) totalView.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView allMarksFragmentNoMarksReminderButtonHide = (TextView) totalView.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);

        TextView allMarksFragmentNoMarksCaptionText = (TextView) totalView.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

        LinearLayout allMarksFragmentPreloaderLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView allMarksFragmentPreloaderImageView = (ImageView) totalView.findViewById(R.id.allMarksFragmentPreloaderImageView);

        LinearLayout allMarksFragmentFavoriteLayout = (LinearLayout) totalView.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView allMarksFragmentFavoriteImg = (ImageView) totalView.findViewById(R.id.allMarksFragmentFavoriteImg);


        // getMainActivity yields null when the host is not a BaseActivity. initViews then receives
        // all the widgets in one call, in its parameter order, so the argument list must stay
        // aligned with that signature.
        marksController = new MarksController(getMainActivity(), this, viewMode, needToShowActiveReminders, colorFilterValue, reminderFilterValue);
        marksController.initViews(allMarksAlarmsLayout, allMarksAlarmImage, allMarksAlarmCaption,
                allMarksAlarmAnimationLayout, allMarksAlarmAnimationCountText, allMarksFragmentSearchLayout, allMarksFragmentSearchBtn,
                allMarksFragmentSearchEditLayout, allMarksFragmentSearchText, allMarksFragmentSearchBtnDefaultLayout, allMarksFragmentSearchBtnDefault,
                allMarksFragmentSearchProgress, allMarksFragmentSearchNavigationLayout, allMarksFragmentSearchNavigationText,
                allMarksFragmentSearchNavigationNextBtn, allMarksFragmentSearchNavigationPrevBtn, allMarksFragmentSearchCloseLay, allMarksFragmentSearchClose, allMarksFragmentDropFiltersImgLayout, allMarksFragmentDropFiltersImg, allMarksFragmentFilterLayout, allMarksFragmentColorFilterLayout,
                allMarksFragmentColorFilter,
                allMarksFragmentColorFilterImage, allMarksFragmentReminderFilterLayout,
                allMarksFragmentReminderFilter, allMarksFragmentReminderFilterImage, allMarksFragmentSearchBtnLay,
                allMarksFragmentSearchBtnFromFilters, allMarksFragmentTotalMarksListViewLayout, allMarksFragmentTotalMarksListView,
                allMarksFragmentLastMarksListViewLayout, allMarksFragmentLastMarksExpandableListView, allMarksFragmentNoMarksTotalLayout,
                allMarksFragmentNoMarksReminderLayout, allMarksFragmentNoMarksReminderMessage, allMarksFragmentNoMarksReminderButtonHide,
                allMarksFragmentNoMarksCaptionText, allMarksFragmentPreloaderLayout, allMarksFragmentPreloaderImageView, allMarksFragmentFavoriteLayout, allMarksFragmentFavoriteImg);


        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "allMarksFragment_create");

        // Set only after the controller is fully built, so an early return above leaves a later
        // call free to try again.
        viewsBound = true;
    }

    /**
     * Has no effect; the fragment does not react to clicks itself.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Does nothing until bindViews has built the controller.
     */
    public void reload(){
        if (marksController != null) {
            marksController.reload();
        }
    }

}
