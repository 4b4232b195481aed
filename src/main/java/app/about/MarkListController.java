/*
 * Base of the marks list screens. A subclass supplies condition, usually built on filterCondition,
 * and calls bindCommon with its views. Filter spinners, the favourites switch, the banner tap and
 * messages 64, 65 and 67 all lead to reload. reload reads the rows through loadRows, runs the
 * afterLoad hook, recolours search matches, refreshes the adapter and empty captions, and recounts
 * due reminders. rows and rowIds are parallel lists shared by the adapter, search and openMark,
 * and search state marks rows in place through their color field.
 */
package app.about;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import app.animation.BundleUtils;
import app.animation.Logger;
import app.animation.ReminderUtils;
import app.animation.ResourceUtils;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.marks.BaseFragment;
import app.text.StringUtils;
import app.ui.adapter.DateFormatter;
import app.ui.adapter.FilterAdapter;
import app.ui.adapter.FilterItem;
import app.ui.adapter.MarkListAdapter;
import core.ServiceManager;
import i7.FavoriteStore;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * What the marks screens share (the all-marks tab, the marks of one element or user, the
 * attention marks): the list of marks read from the marks table through the colour and reminder
 * filters and the favourites switch, the search with next / previous, the banner of due
 * reminders, the empty-list captions, and opening a mark in MarkEditActivity. Subclasses say
 * which marks the list holds (condition) and bind their own views.
 */
public abstract class MarkListController {
    /** Request code of MarkEditActivity; its result carries mark_edit_increment_id_param. */
    public static final int REQUEST_EDIT_MARK = 7107;
    /** Reminder filter values: all, without a reminder, with one, due now. */
    public static final int REMINDERS_ALL = 0, REMINDERS_NONE = 1, REMINDERS_SET = 2, REMINDERS_ACTIVE = 3;
    /**
     * Every match gets SEARCH_COLOR; the current match gets MATCH_COLOR; other rows are white.
     */
    private static final int SEARCH_COLOR = Color.parseColor("#FFF3B0");
    private static final int MATCH_COLOR = Color.parseColor("#FFD54F");

    protected BaseActivity activity;
    protected BaseFragment fragment;
    /**
     * 0 means all flags; n > 0 selects flag index n - 1, as filterCondition and the spinner both
     * use.
     */
    protected int colorFilter;
    /**
     * One of the REMINDERS_* values; the constructor and setFilters clamp negatives to 0.
     */
    protected int reminderFilter;
    protected boolean favoritesOnly = false;

    /** The rows shown and, at the same positions, their increment ids. */
    protected final ArrayList<DateFormatter> rows = new ArrayList<>();
    /**
     * Must stay the same length and order as rows; loadRows adds to both in one loop.
     */
    protected final ArrayList<Integer> rowIds = new ArrayList<>();
    protected MarkListAdapter adapter;

    protected String searchString = "";
    protected boolean searchOpen = false;
    /**
     * Row positions of the matches in list order; currentMatch indexes this list and is -1 when
     * nothing is current.
     */
    protected final ArrayList<Integer> matches = new ArrayList<>();
    protected int currentMatch = -1;
    /**
     * Once the hide button is tapped, showNoActiveReminders keeps the message hidden for this
     * controller's life.
     */
    protected boolean reminderMessageHidden = false;

    protected LinearLayout alarmsLayout;
    protected ImageView alarmImage;
    protected TextView alarmCaption;
    protected RelativeLayout alarmAnimationLayout;
    protected TextView alarmCountText;
    protected LinearLayout filterLayout;
    protected Spinner colorSpinner;
    protected Spinner reminderSpinner;
    protected LinearLayout searchLayout;
    protected LinearLayout searchEditLayout;
    protected EditText searchText;
    protected ImageView searchProgress;
    protected LinearLayout navigationLayout;
    protected TextView navigationText;
    protected ImageView navigationNext;
    protected ImageView navigationPrev;
    protected View noMarksLayout;
    protected LinearLayout noMarksReminderLayout;
    protected TextView noMarksReminderMessage;
    protected TextView noMarksCaption;
    protected LinearLayout listLayout;
    protected ListView listView;
    protected LinearLayout preloaderLayout;
    protected ImageView favoriteImage;

    protected MarkListController(BaseActivity activity, BaseFragment fragment, int colorFilter, int reminderFilter) {
        this.activity = activity;
        this.fragment = fragment;
        // Negative filters, such as -1, become 0, meaning no filter.
        this.colorFilter = Math.max(0, colorFilter);
        this.reminderFilter = Math.max(0, reminderFilter);
    }

    // -----------------------------------------------------------------------------------------
    // what the list holds
    // -----------------------------------------------------------------------------------------

    /**
     * The SQL condition on the marks table for the rows of this screen (filters are added here),
     * its values appended to values.
     */
    protected abstract String condition(ArrayList<Object> values);

    /**
     * The condition of the filters on marks (folders always pass).
     */
    protected String filterCondition(ArrayList<Object> values) {
        // Starting from "1" lets each filter append " AND ..." without a first-clause check; with
        // no filters the condition stays "1".
        StringBuilder where = new StringBuilder("1");
        if (colorFilter > 0) {
            where.append(" AND flag = ?");
            // Example: colorFilter 3 binds indexToFlag(2).
            values.add(FavoriteStore.indexToFlag(colorFilter - 1));
        }
        switch (reminderFilter) {
            case REMINDERS_NONE:
                where.append(" AND reminder = 0 AND periodic_reminder = ''");
                break;
            case REMINDERS_SET:
                where.append(" AND (reminder > 0 OR periodic_reminder <> '')");
                break;
            case REMINDERS_ACTIVE:
                where.append(" AND reminder > 0 AND reminder <= ?");
                values.add(now());
                break;
            default:
                break;
        }
        if (favoritesOnly) {
            where.append(" AND EXISTS (SELECT 1 FROM favorites f WHERE f.msg_ser_id = marks.msg_ser_id "
                    + "AND f.msg_num_id = marks.msg_num_id)");
        }
        return where.toString();
    }

    /**
     * Seconds, the unit this code compares reminder and date_modify values in.
     */
    protected static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * The rows for the current condition: folders (when listed) by name, then marks, newest first.
     */
    protected void loadRows() {
        // Cleared first, so a failed query leaves an empty list rather than stale rows.
        rows.clear();
        rowIds.clear();
        ArrayList<Object> values = new ArrayList<>();
        String where = condition(values);
        Cursor c = null;
        try {
            // state DESC puts higher states first. The CASE sorts only state-1 rows
            // case-insensitively by text and yields null for the others. Newer date_modify comes
            // next, and increment_id breaks ties.
            c = DataUtils.query(ElementStore.MarkQuery.where(where, "state DESC, CASE WHEN state = 1 THEN text END COLLATE NOCASE, "
                    + "date_modify DESC, increment_id DESC", values.toArray()));
            while (c.moveToNext()) {
                rows.add(rowOf(c));
                // Column 2 is the increment id, kept at the same position as its row.
                rowIds.add(c.getInt(2));
            }
        } catch (Exception e) {
            // Rows read before a failure stay, still paired with their ids.
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * A list row of the mark at the cursor (columns as ElementStore.MarkQuery.COLUMNS).
     */
    public static DateFormatter rowOf(Cursor c) {
        DateFormatter row = new DateFormatter();
        // Column indexes follow ElementStore.MarkQuery.COLUMNS; openMark reads the same indexes.
        row.isFolder = c.getInt(10) == ElementStore.MARK_STATE_FOLDER;
        row.elementType = c.getInt(0);
        row.elementId = c.getInt(1);
        row.flag = c.getInt(11);
        row.element = ElementFactory.create(c.getInt(4), c.getInt(3));
        row.date = c.getInt(8);
        row.title = titleOf(c.getString(13));
        row.color = Color.WHITE;
        if (row.isFolder) {
            row.iconSpec = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_simple";
        } else {
            row.reminderTime = c.getInt(12);
            String periodic = c.getString(9);
            // Used only when no one-off reminder is set. The next occurrence comes in milliseconds
            // and is stored in seconds, e.g. 90000 gives 90; a result of 0 or less leaves no
            // reminder.
            if (row.reminderTime <= 0 && periodic != null && periodic.length() > 0) {
                long next = ReminderUtils.computeNextOccurrence(periodic, System.currentTimeMillis());
                row.reminderTime = next > 0 ? (int) (next / 1000) : 0;
                row.reminderText = "(периодически)";
            }
        }
        return row;
    }

    /**
     * The text a list shows for a mark: its body without the attachments block, first line.
     */
    public static String titleOf(String text) {
        String body = StringUtils.orDefault(text, "");
        // Example: "[attachments]a.jpg[/attachments]\n Hello\nworld" gives "Hello". An unclosed
        // block gives an empty title, and null gives "".
        if (body.startsWith("[attachments]")) {
            int end = body.indexOf("[/attachments]");
            body = end < 0 ? "" : body.substring(end + "[/attachments]".length());
        }
        body = body.trim();
        int line = body.indexOf('\n');
        return line < 0 ? body : body.substring(0, line).trim();
    }

    // -----------------------------------------------------------------------------------------
    // views
    // -----------------------------------------------------------------------------------------

    /**
     * Binds the views every marks screen has (any may be null) and wires them.
     */
    protected void bindCommon(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                              RelativeLayout alarmAnimationLayout, TextView alarmCountText, LinearLayout filterLayout,
                              View dropFilters, View dropFiltersImage, Spinner colorSpinner, Spinner reminderSpinner,
                              LinearLayout searchLayout, View searchOpenButton, View searchOpenFromFilters,
                              LinearLayout searchEditLayout, EditText searchText, ImageView searchProgress,
                              View searchRunLayout, View searchRunButton, LinearLayout navigationLayout,
                              TextView navigationText, ImageView navigationNext, ImageView navigationPrev,
                              View searchCloseLayout, View searchClose, View noMarksLayout,
                              LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage, View noMarksReminderHide,
                              TextView noMarksCaption, LinearLayout listLayout, ListView listView,
                              LinearLayout preloaderLayout, View favoriteLayout, ImageView favoriteImage) {
        // Every view is stored even when null; each wiring step below checks its own view.
        this.alarmsLayout = alarmsLayout;
        this.alarmImage = alarmImage;
        this.alarmCaption = alarmCaption;
        this.alarmAnimationLayout = alarmAnimationLayout;
        this.alarmCountText = alarmCountText;
        this.filterLayout = filterLayout;
        this.colorSpinner = colorSpinner;
        this.reminderSpinner = reminderSpinner;
        this.searchLayout = searchLayout;
        this.searchEditLayout = searchEditLayout;
        this.searchText = searchText;
        this.searchProgress = searchProgress;
        this.navigationLayout = navigationLayout;
        this.navigationText = navigationText;
        this.navigationNext = navigationNext;
        this.navigationPrev = navigationPrev;
        this.noMarksLayout = noMarksLayout;
        this.noMarksReminderLayout = noMarksReminderLayout;
        this.noMarksReminderMessage = noMarksReminderMessage;
        this.noMarksCaption = noMarksCaption;
        this.listLayout = listLayout;
        this.listView = listView;
        this.preloaderLayout = preloaderLayout;
        this.favoriteImage = favoriteImage;

        if (alarmImage != null) alarmImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
        if (alarmsLayout != null) {
            alarmsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the colour filter and switches the reminder filter to due reminders.
                    setFilters(colorFilterOrZero(), REMINDERS_ACTIVE);
                }
            });
        }
        setupFilterSpinners();
        View.OnClickListener dropAll = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favourites are reset before setFilters, so dropping everything reloads once.
                favoritesOnly = false;
                setFilters(0, 0);
            }
        };
        if (dropFilters != null) dropFilters.setOnClickListener(dropAll);
        if (dropFiltersImage != null) dropFiltersImage.setOnClickListener(dropAll);
        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchOpen(true);
            }
        };
        if (searchOpenButton != null) searchOpenButton.setOnClickListener(openSearch);
        if (searchOpenFromFilters != null) searchOpenFromFilters.setOnClickListener(openSearch);
        View.OnClickListener runSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchText == null ? "" : searchText.getText().toString());
            }
        };
        if (searchRunLayout != null) searchRunLayout.setOnClickListener(runSearch);
        if (searchRunButton != null) searchRunButton.setOnClickListener(runSearch);
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchOpen(false);
            }
        };
        if (searchCloseLayout != null) searchCloseLayout.setOnClickListener(closeSearch);
        if (searchClose != null) searchClose.setOnClickListener(closeSearch);
        if (navigationNext != null) {
            navigationNext.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_search_round_down"));
            navigationNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveMatch(true);
                }
            });
        }
        if (navigationPrev != null) {
            navigationPrev.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_search_round_up"));
            navigationPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveMatch(false);
                }
            });
        }
        if (searchText != null) {
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                        search(v.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Searches on every edit only while search is open. setSearchOpen(false)
                    // clears the flag before emptying the field, so that clearing does not trigger
                    // this search.
                    if (searchOpen) search(s.toString());
                }
            });
        }
        if (noMarksReminderHide != null) {
            noMarksReminderHide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reminderMessageHidden = true;
                    if (MarkListController.this.noMarksReminderLayout != null) {
                        MarkListController.this.noMarksReminderLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
        View.OnClickListener favorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoritesOnly = !favoritesOnly;
                reload();
            }
        };
        if (favoriteLayout != null) favoriteLayout.setOnClickListener(favorites);
        if (favoriteImage != null) favoriteImage.setOnClickListener(favorites);
        if (listView != null) {
            // Both mark actions open the row; the menu listener finds its row through the view's
            // tag.
            adapter = new MarkListAdapter(activity, rows, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    if (tag instanceof DateFormatter) onRowMenu((DateFormatter) tag, v);
                }
            }, new MarkListAdapter.OnMarkActionListener() {
                @Override
                public void onMarkAction(DateFormatter mark) {
                    onRowClick(mark);
                }
            }, new MarkListAdapter.OnMarkActionListener() {
                @Override
                public void onMarkAction(DateFormatter mark) {
                    onRowClick(mark);
                }
            }, null, null, null, fragment != null ? fragment : activity, false);
            listView.setAdapter(adapter);
        }
        // Starts closed, which also clears any search state and hides the edit field.
        setSearchOpen(false);
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
    }

    private int colorFilterOrZero() {
        return colorFilter;
    }

    /**
     * The two filter spinners: colour (all, then the six flags) and reminder (all, none, set,
     * due).
     */
    protected void setupFilterSpinners() {
        if (colorSpinner != null) {
            ArrayList<FilterItem> items = new ArrayList<>();
            items.add(new FilterItem("Все флажки", "vmg_tabs_flag", false, "vmg_tabs_flag", false));
            // Spinner position i + 1 shows flag index i, matching filterCondition's colorFilter -
            // 1.
            for (int i = 0; i < 6; i++) {
                int flag = FavoriteStore.indexToFlag(i);
                String icon = ElementMarksController.getFlagIcon(flag, false);
                items.add(new FilterItem(ElementMarksController.getFlagName(flag), icon, false, icon, false));
            }
            bindSpinner(colorSpinner, items, colorFilter, true);
        }
        if (reminderSpinner != null) {
            ArrayList<FilterItem> items = new ArrayList<>();
            items.add(new FilterItem("Все напоминания", "vmg_clock_empty", false, "vmg_clock_empty", false));
            items.add(new FilterItem("Не установлен", ElementMarksController.getReminderIcon(false, false), false,
                    ElementMarksController.getReminderIcon(false, false), false));
            items.add(new FilterItem("Установлен", ElementMarksController.getReminderIcon(true, false), false,
                    ElementMarksController.getReminderIcon(true, false), false));
            items.add(new FilterItem("Активен", ElementMarksController.getReminderIcon(true, true), true,
                    ElementMarksController.getReminderIcon(true, true), true));
            bindSpinner(reminderSpinner, items, reminderFilter, false);
        }
    }

    private void bindSpinner(final Spinner spinner, ArrayList<FilterItem> items, int selected, final boolean color) {
        spinner.setAdapter(new FilterAdapter(activity, items, activity));
        // Clamped to the last item, e.g. a reminder filter of 7 selects position 3 of 4.
        spinner.setSelection(Math.min(selected, items.size() - 1), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Comparing with the current filter keeps a selection that matches it, such as the
                // one setFilters makes, from reloading a second time.
                if (color && position != colorFilter) {
                    colorFilter = position;
                    reload();
                } else if (!color && position != reminderFilter) {
                    reminderFilter = position;
                    reload();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Sets both filters (and the spinners) and reloads.
     */
    public void setFilters(int color, int reminder) {
        colorFilter = Math.max(0, color);
        reminderFilter = Math.max(0, reminder);
        // Spinners are moved without animation before the single reload below.
        if (colorSpinner != null) colorSpinner.setSelection(colorFilter, false);
        if (reminderSpinner != null) reminderSpinner.setSelection(reminderFilter, false);
        reload();
    }

    public int getColorFilterValue() {
        return colorFilter;
    }

    public int getReminderFilterValue() {
        return reminderFilter;
    }

    // -----------------------------------------------------------------------------------------
    // the list
    // -----------------------------------------------------------------------------------------

    /**
     * Reads the rows again and refreshes the list, the captions, the banner and the search.
     */
    public void reload() {
        // Order matters: afterLoad and findMatches must see the new rows before the adapter
        // redraws them.
        loadRows();
        afterLoad();
        if (favoriteImage != null) {
            favoriteImage.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly ? "@drawable;vmg_favorites_star"
                    : "@drawable;vmg_favorites_star_standard"));
        }
        findMatches();
        if (adapter != null) adapter.notifyDataSetChanged();
        boolean empty = rows.isEmpty();
        if (listLayout != null) listLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (noMarksLayout != null) noMarksLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (noMarksCaption != null) noMarksCaption.setText(emptyCaption());
        updateAlarms();
    }

    /**
     * Runs after the rows were read, before the list shows them.
     */
    protected void afterLoad() {
    }

    protected String emptyCaption() {
        // The "no matches" caption appears when any filter, favourites or a search is active;
        // otherwise the plain "no marks yet" caption shows.
        return colorFilter > 0 || reminderFilter > 0 || favoritesOnly || searchString.length() > 0
                ? "Нет пометок, подходящих под условия" : "Пометок пока нет";
    }

    /**
     * The due reminders of this screen (without filters): the banner shows their number.
     */
    protected int countDueReminders() {
        // Temporarily swaps in due-only filters without colour or favourites, so condition builds
        // the banner's where clause. The real filters are restored before the query runs.
        int saveColor = colorFilter;
        int saveReminder = reminderFilter;
        boolean saveFavorites = favoritesOnly;
        colorFilter = 0;
        reminderFilter = REMINDERS_ACTIVE;
        favoritesOnly = false;
        ArrayList<Object> values = new ArrayList<>();
        String where = condition(values);
        colorFilter = saveColor;
        reminderFilter = saveReminder;
        favoritesOnly = saveFavorites;
        Cursor c = null;
        try {
            // state = 0 limits the count to the rows openMark treats as editable marks.
            c = DataUtils.query(new ElementStore.Query("SELECT COUNT(*) FROM marks WHERE state = 0 AND (" + where + ")",
                    values.toArray()));
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            if (c != null) c.close();
        }
    }

    protected void updateAlarms() {
        if (alarmsLayout == null) return;
        int due = countDueReminders();
        // Hidden while the list already shows due reminders; the animation layout follows only the
        // count.
        alarmsLayout.setVisibility(due > 0 && reminderFilter != REMINDERS_ACTIVE ? View.VISIBLE : View.GONE);
        if (alarmCaption != null) alarmCaption.setText(String.format("Активные напоминания: %d", due));
        if (alarmCountText != null) alarmCountText.setText(StringUtils.formatCount(due));
        if (alarmAnimationLayout != null) alarmAnimationLayout.setVisibility(due > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the message that there are no due reminders.
     */
    protected void showNoActiveReminders(boolean show) {
        if (noMarksReminderLayout == null) return;
        noMarksReminderLayout.setVisibility(show && !reminderMessageHidden ? View.VISIBLE : View.GONE);
        if (noMarksReminderMessage != null) noMarksReminderMessage.setText("Активных напоминаний нет");
    }

    /**
     * A tap on a row: a folder opens, a mark opens in the editor.
     */
    protected void onRowClick(DateFormatter row) {
        // The row is found by position in the current list; one no longer there, e.g. after a
        // reload, does nothing.
        int index = rows.indexOf(row);
        if (index < 0) return;
        openMark(rowIds.get(index));
    }

    /**
     * The menu of a row.
     */
    protected void onRowMenu(DateFormatter row, View anchor) {
        onRowClick(row);
    }

    /**
     * Opens the mark with this increment id in MarkEditActivity (for a result).
     */
    public void openMark(int incrementId) {
        Cursor c = null;
        Intent intent = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.select("*", incrementId));
            // Only rows with state 0 open. The extras carry the stored fields read at the same
            // column indexes as rowOf.
            if (c.moveToFirst() && c.getInt(10) == 0) {
                intent = editIntent(activity, c.getInt(3), c.getInt(4));
                BundleUtils.putInt(intent, "mark_increment_id", incrementId);
                BundleUtils.putInt(intent, "mark_ser_id", c.getInt(0));
                BundleUtils.putInt(intent, "mark_num_id", c.getInt(1));
                BundleUtils.putInt(intent, "mark_flag", c.getInt(11));
                BundleUtils.putInt(intent, "mark_reminder", c.getInt(12));
                BundleUtils.putString(intent, "mark_periodic_reminder", c.getString(9));
                BundleUtils.putInt(intent, "mark_date_modify", c.getInt(8));
                BundleUtils.putString(intent, "mark_text", c.getString(13));
                BundleUtils.putInt(intent, "mark_folder_id", c.getInt(14));
                // The search text goes along only while a search is active.
                if (searchString.length() > 0) BundleUtils.putString(intent, "mark_search_text", searchString);
            }
        } finally {
            if (c != null) c.close();
        }
        if (intent != null) startEditor(intent, "marks:open mark=" + incrementId);
    }

    /**
     * The editor's intent for a mark on the element (a new mark without the mark_* extras).
     */
    public static Intent editIntent(Activity activity, int elementType, int elementId) {
        // The activity class is resolved by name inside the app's own package, and the element is
        // passed as one formatted string.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + ".MarkEditActivity");
        BundleUtils.putString(intent, "bundle_param_element", Element.formatParam(elementType, elementId));
        return intent;
    }

    protected void startEditor(Intent intent, String tag) {
        // The fragment is preferred so the result returns to it. If it is not attached or the
        // start throws, the activity helper starts the editor instead.
        if (fragment != null && fragment.isAdded()) {
            try {
                fragment.startActivityForResult(intent, REQUEST_EDIT_MARK);
                return;
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        BaseActivity.startActivityForResultSafe(activity, intent, REQUEST_EDIT_MARK, tag);
    }

    /**
     * The increment id the editor reports, or -1.
     */
    protected static int editedMark(int requestCode, int resultCode, Intent data) {
        // Returns -1 for another request code, a cancelled editor or a result without data.
        if (requestCode != REQUEST_EDIT_MARK || resultCode != Activity.RESULT_OK || data == null) return -1;
        return BundleUtils.getInt(data, "mark_edit_increment_id_param", -1);
    }

    /**
     * Fetches the marks from the server (on the connection's thread); the list reloads on the
     * message that follows (64).
     */
    protected void requestSync() {
        // The preloader shows only for an empty list, so existing rows stay visible during a sync;
        // message 64 hides it.
        if (preloaderLayout != null && rows.isEmpty()) preloaderLayout.setVisibility(View.VISIBLE);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.syncMarks();
            }
        });
    }

    /**
     * Messages 64 (synced), 65 (a mark changed), 67 (favourites changed) reload the list.
     */
    public boolean handleMessage(Message msg) {
        // Every case returns false, including the ones that reload.
        switch (msg.what) {
            case 64:
                if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
                reload();
                return false;
            case 65:
            case 67:
                reload();
                return false;
            default:
                return false;
        }
    }

    // -----------------------------------------------------------------------------------------
    // search
    // -----------------------------------------------------------------------------------------

    public void setSearchOpen(boolean open) {
        searchOpen = open;
        if (searchEditLayout != null) searchEditLayout.setVisibility(open ? View.VISIBLE : View.GONE);
        // The search bar itself stays visible; only the edit field follows the open state.
        if (searchLayout != null) searchLayout.setVisibility(View.VISIBLE);
        if (searchProgress != null) searchProgress.setVisibility(View.GONE);
        if (!open) {
            // searchOpen is already false here, so emptying the field does not search through the
            // watcher; search("") then clears matches and colours.
            if (searchText != null && searchText.getText().length() > 0) searchText.setText("");
            search("");
            if (activity != null && searchText != null) BaseActivity.hideKeyboard(activity, searchText);
        } else if (searchText != null) {
            searchText.requestFocus();
        }
    }

    /**
     * Marks the rows whose text contains the query and goes to the first of them.
     */
    public void search(String query) {
        // The previous current match is kept into findMatches, then showMatch(0) jumps to the
        // first match.
        searchString = StringUtils.orDefault(query, "").trim();
        findMatches();
        if (adapter != null) adapter.notifyDataSetChanged();
        if (!matches.isEmpty()) showMatch(0);
    }

    protected void findMatches() {
        matches.clear();
        String q = searchString.toLowerCase();
        for (int i = 0; i < rows.size(); i++) {
            DateFormatter row = rows.get(i);
            // Case-insensitive substring match; an empty query matches nothing, so every row turns
            // white.
            boolean hit = q.length() > 0 && rowText(i).toLowerCase().contains(q);
            if (hit) matches.add(i);
            row.color = hit ? SEARCH_COLOR : Color.WHITE;
        }
        // Keeps the current match in range: 4 with 3 matches becomes 2, and -1 with any match
        // becomes 0.
        if (currentMatch >= matches.size()) currentMatch = matches.size() - 1;
        if (currentMatch < 0 && !matches.isEmpty()) currentMatch = 0;
        if (currentMatch >= 0 && currentMatch < matches.size()) rows.get(matches.get(currentMatch)).color = MATCH_COLOR;
        updateNavigation();
    }

    /**
     * The searchable text of a row: the mark's whole text (or the folder's name) and its element.
     */
    protected String rowText(int index) {
        // Reads the full stored text by increment id, since the row's title holds only the first
        // line. One query runs per row on each search.
        Cursor c = DataUtils.query(ElementStore.MarkQuery.select("text", rowIds.get(index)));
        try {
            String text = c.moveToFirst() ? c.getString(0) : "";
            return text + " " + rows.get(index).getElementText();
        } finally {
            c.close();
        }
    }

    protected void updateNavigation() {
        if (navigationLayout == null) return;
        boolean show = searchString.length() > 0;
        navigationLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (navigationText != null) {
            navigationText.setText(matches.isEmpty() ? "Не найдено"
                    : String.format("%d из %d", currentMatch + 1, matches.size()));
        }
        // Next is enabled unless the current match is the last; previous unless it is the first.
        if (navigationNext != null) navigationNext.setEnabled(currentMatch >= 0 && currentMatch < matches.size() - 1);
        if (navigationPrev != null) navigationPrev.setEnabled(currentMatch > 0);
    }

    /**
     * Goes to the next (forward) or previous match; false when there is none.
     */
    public boolean moveMatch(boolean forward) {
        int next = currentMatch + (forward ? 1 : -1);
        // Example: at match 0 of 3, backward gives -1 and returns false without changing anything.
        if (next < 0 || next >= matches.size()) return false;
        showMatch(next);
        return true;
    }

    protected void showMatch(int index) {
        // The old current match goes back to the search colour before the new one is highlighted,
        // and the list scrolls to its row position.
        if (currentMatch >= 0 && currentMatch < matches.size()) rows.get(matches.get(currentMatch)).color = SEARCH_COLOR;
        currentMatch = index;
        rows.get(matches.get(index)).color = MATCH_COLOR;
        if (adapter != null) adapter.notifyDataSetChanged();
        if (listView != null) listView.setSelection(matches.get(index));
        updateNavigation();
    }
}
