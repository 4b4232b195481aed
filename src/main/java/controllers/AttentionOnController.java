/*
 * Lists the flagged marks of every element by filling in the hooks of MarkListController:
 * condition narrows the shared list query and emptyCaption picks the text shown when nothing
 * matches. bind hands the list, search, filter and banner views to bindCommon, cuts the send panel
 * down to its add button, loads the list and then handles any pending reminder request. The list
 * is reloaded after bind, after the mark editor returns, on a reminder request from a new intent,
 * when the page turns visible, and on resume, which also asks for a sync. tryOpenReminder is a
 * one-shot request that openReminderIfAsked consumes.
 */
package controllers;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.about.MarkListController;
import app.animation.AuthState;
import app.animation.BundleUtils;
import app.animation.ContextMenuBuilder;
import app.animation.ResourceUtils;
import app.data.DataUtils;
import app.data.ElementStore;
import app.ui.adapter.DateFormatter;
import listener.CloseListener;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The attention marks (AttentionOnActivity): every mark with a flag, across elements, with the
 * colour and reminder filters, the search with next / previous and the banner of due reminders.
 * A new attention mark is made in MarkEditActivity on the account's own page, with the red flag.
 * Asked to open a reminder, it opens the first due one or says there is none.
 */
public class AttentionOnController extends MarkListController {
    /** The flag a new attention mark starts with (red). */
    private static final int NEW_MARK_FLAG = 4;

    private final CloseListener closeListener;
    /**
     * Set by the constructor or onNewIntent; openReminderIfAsked clears it.
     */
    private boolean tryOpenReminder;
    /**
     * The last value given to setUserVisible; only a change from false to true reloads.
     */
    private boolean visible = false;

    public AttentionOnController(BaseActivity activity, CloseListener closeListener, boolean tryOpenReminder) {
        super(activity, null, 0, 0);
        this.closeListener = closeListener;
        this.tryOpenReminder = tryOpenReminder;
    }

    public void bind(LinearLayout baseLayout, LinearLayout listViewLayout, ListView listView, ScrollView noMarksScrollView,
                     LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, TextView noMarksReminderButtonHide,
                     TextView noMarksCaptionText, TextView noMarksCaptionTextInvisible, LinearLayout noMarksAddMarkLayout,
                     LinearLayout noMarksTotalLayout, LinearLayout noMarksDummyBottomLayout, LinearLayout filterLayout,
                     ImageView addMarkImg, View unused, LinearLayout sendMarksPanel, LinearLayout searchLayout,
                     LinearLayout searchNavigationLayout, LinearLayout searchCloseLay, ImageView searchClose,
                     LinearLayout searchEditLayout, EditText searchText, ImageView searchBtn, ImageView searchProgress,
                     ImageView searchBtnDefault, ImageView searchNavigationPrevBtn, ImageView searchNavigationNextBtn,
                     TextView searchNavigationText, LinearLayout colorFilterLayout, Spinner colorFilter,
                     ImageView colorFilterImage, LinearLayout searchBtnLay, ImageView searchBtnFromFilters,
                     LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                     LinearLayout preloaderLayout, ImageView preloaderImageView) {
        // Views this screen lacks are passed as null, and the arguments must follow bindCommon's
        // parameter order.
        bindCommon(null, null, null, null, null, filterLayout, null, null, colorFilter, reminderFilter, searchLayout, searchBtn,
                searchBtnFromFilters, searchEditLayout, searchText, searchProgress, null, searchBtnDefault,
                searchNavigationLayout, searchNavigationText, searchNavigationNextBtn, searchNavigationPrevBtn, searchCloseLay,
                searchClose, noMarksScrollView, noMarksReminderLayout, noMarksReminderMessage, noMarksReminderButtonHide,
                noMarksCaptionText, listViewLayout, listView, preloaderLayout, null, null);
        if (noMarksCaptionTextInvisible != null) noMarksCaptionTextInvisible.setVisibility(View.INVISIBLE);
        if (sendMarksPanel != null) sendMarksPanel.setVisibility(View.VISIBLE);
        if (preloaderImageView != null) preloaderImageView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        // One listener serves both the plus image and the add row shown when the list is empty.
        View.OnClickListener add = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addMark();
            }
        };
        if (addMarkImg != null) {
            addMarkImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_plus_white"));
            addMarkImg.setOnClickListener(add);
        }
        if (noMarksAddMarkLayout != null) {
            noMarksAddMarkLayout.setOnClickListener(add);
            // The label is set only when the row's first child is a TextView.
            if (noMarksAddMarkLayout.getChildAt(0) instanceof TextView) {
                ((TextView) noMarksAddMarkLayout.getChildAt(0)).setText("Добавить пометку");
            }
        }
        // the panel keeps only the add button: the text field and its buttons belong to one element's page
        if (sendMarksPanel != null) {
            // For a panel of [text field, row [plus, send]], the text field and send button are
            // hidden, while the row and the panel stay visible because they hold the plus image.
            hideAllBut(sendMarksPanel, addMarkImg);
        }
        // The list is loaded first, and then the reminder request is handled, which runs at most
        // once because it clears its flag.
        reload();
        openReminderIfAsked();
    }

    /**
     * Returns true when view is keep or contains it. Every leaf other than keep is hidden, and so
     * is every group that does not hold keep. The |= below does not short-circuit, so all children
     * are visited even after keep is found.
     */
    private static boolean hideAllBut(View view, View keep) {
        if (view == keep) return true;
        if (!(view instanceof android.view.ViewGroup)) {
            view.setVisibility(View.GONE);
            return false;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        boolean holds = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            holds |= hideAllBut(group.getChildAt(i), keep);
        }
        if (!holds) view.setVisibility(View.GONE);
        return holds;
    }

    @Override
    protected String condition(ArrayList<Object> values) {
        // Restricts the list to marks with state 0 and a positive flag. The rest of the SQL comes
        // from filterCondition, which receives the same values list used for the query parameters.
        return "state = 0 AND flag > 0 AND " + filterCondition(values);
    }

    @Override
    protected String emptyCaption() {
        // A colour filter, a reminder filter or search text picks the "nothing matches" caption;
        // otherwise the caption says there are no flagged marks.
        return colorFilter > 0 || reminderFilter > 0 || searchString.length() > 0
                ? "Нет пометок, подходящих под условия" : "Пометок с флажками нет";
    }

    /**
     * Opens MarkEditActivity for a new mark with the red flag on the account's own page.
     */
    public void addMark() {
        // The new mark belongs to the user element of the signed-in account.
        Intent intent = editIntent(activity, Element.TYPE_USER, AuthState.getUserId());
        BundleUtils.putInt(intent, "mark_flag", NEW_MARK_FLAG);
        startEditor(intent, "aoc:new mark");
    }

    private void openReminderIfAsked() {
        if (!tryOpenReminder) return;
        // The flag is cleared before the query, so a repeated call or a failed query never opens a
        // reminder twice.
        tryOpenReminder = false;
        // A reminder counts as due when it is set (above 0) and not later than now().
        Cursor c = DataUtils.query(ElementStore.MarkQuery.where("state = 0 AND flag > 0 AND reminder > 0 AND reminder <= ?",
                "reminder", now()));
        int due;
        try {
            // The first row's column 2 is what openMark takes. With no row, due is -1: the
            // no-reminder banner is shown and nothing is opened.
            due = c.moveToFirst() ? c.getInt(2) : -1;
        } finally {
            // The cursor is closed even when reading it throws.
            c.close();
        }
        showNoActiveReminders(due < 0);
        if (due >= 0) openMark(due);
    }

    /**
     * A row's menu: open the mark, or go to the page of its element.
     */
    @Override
    protected void onRowMenu(final DateFormatter row, View anchor) {
        ArrayList<ContextMenuBuilder.ContextMenuEntry> entries = new ArrayList<>();
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                "Открыть пометку", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(row);
            }
        }));
        entries.add(new ContextMenuBuilder.ContextMenuEntry("@drawable;vmg_empty;vmg_context_menu_info",
                "Перейти к " + row.getElementText(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the row's element to the close listener; without a listener the entry does
                // nothing.
                if (closeListener != null) closeListener.onClose(row.element, 3);
            }
        }));
        ContextMenuBuilder.show(entries, activity, anchor, 0, 0, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the mark editor's result triggers a reload; other request codes are ignored.
        if (requestCode == REQUEST_EDIT_MARK) reload();
    }

    public void onNewIntent(Intent intent) {
        // Only an intent whose marks_try_open_reminder extra is true re-arms the request.
        if (intent != null && BundleUtils.getBoolean(intent, "marks_try_open_reminder", false)) {
            tryOpenReminder = true;
            reload();
            openReminderIfAsked();
        }
    }

    public void setUserVisible(boolean visible) {
        // Calls of true, true, false, true give reloads on the first and the last calls only.
        boolean shown = visible && !this.visible;
        this.visible = visible;
        if (shown) reload();
    }

    public void start() {
    }

    public void resume() {
        reload();
        requestSync();
    }

    public void pause() {
        // Hides the keyboard if the search field was typing when the screen pauses.
        if (searchText != null) BaseActivity.hideKeyboard(activity, searchText);
    }

    public void stop() {
    }
}
