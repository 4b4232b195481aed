/*
 * Stores the app's user settings as strings in AppSettings.PREFS_FILE, and exposes static getters
 * so other screens can read them with their defaults applied. bind keeps the views, gives them
 * icons, spinner entries and listeners, and then fills them through showStoredValues. The loading
 * flag and the spinner tags keep values shown by the code from being written back. A real choice
 * is stored at once, and a checkbox change or a picked time redraws the whole screen so that
 * dependent views follow it. Clicks on the account, tech info and About rows go to the three
 * listener interfaces, and the blacklist and font rows start activities.
 */
package controllers;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.animation.AppSettings;
import app.animation.AuthState;
import app.animation.Logger;
import app.animation.PreferencesStore;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.config.AppConfig;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.BlacklistActivity;
import ru.talvovan.app_288000040891.ContactsMainMenuActivity;
import ru.talvovan.app_288000040891.FontAdjustmentActivity;
import ru.talvovan.app_288000040891.R;

/**
 * The settings screen: the start page the launcher opens with, the home page, the silent-mode
 * times, the time reminders start at, the account row (pending changes), the show-report option,
 * and the rows that open the font adjustment, tech info, About and the blacklist. Every change is
 * stored at once in the app's settings file; resume shows the stored values again.
 */
public class SettingsController implements View.OnClickListener {
    /**
     * Keys in AppSettings.PREFS_FILE. This class writes every value as a string through put.
     */
    static final String KEY_START_PAGE = "start_page";
    static final String KEY_HOMEPAGE_ENABLED = "homepage_enabled";
    static final String KEY_HOMEPAGE_MODE = "homepage_mode";
    static final String KEY_SILENT_MODE = "silent_mode";
    /**
     * These two keys hold "HH:mm" text, which parseTime reads.
     */
    static final String KEY_SILENT_START = "silent_mode_start";
    static final String KEY_SILENT_END = "silent_mode_end";
    /** Read by ReminderDialog.getReminderStartHour/Minute. */
    static final String KEY_REMINDER_HOUR = "reminder_start_hour";
    /**
     * Holds the minute that goes with KEY_REMINDER_HOUR; onSpinnerSelected writes both of them
     * from one choice.
     */
    static final String KEY_REMINDER_MINUTE = "reminder_start_minute";
    static final String KEY_SHOW_REPORT_DIALOG = "show_report_dialog";

    /** The start page spinner's entries, in the launcher's tab order (ContactsMainMenuActivity.TAB_CODES). */
    static final String[] START_PAGES = {"Контакты", "Сообщения", "Каналы", "Сервисы", "Пометки", "Главная"};
    /**
     * The position is the stored mode number, so index 0 is the links panel and index 1 the web
     * page.
     */
    static final String[] HOMEPAGE_MODES = {"Панель ссылок", "Веб-страница"};
    /**
     * The chosen index is passed as the font_adjustment_type extra.
     */
    static final String[] FONT_AREAS = {"Контакты", "Сообщения", "Пометки"};

    public interface OpenAboutListener {
        void onOpenAbout();
    }

    public interface OpenTechInfoListener {
        void onOpenTechInfo();
    }

    public interface PendingCountListener {
        void onShowPendingCount();
    }

    /**
     * These listeners are called in onClick without a null check, so any row bound to them needs a
     * non-null listener.
     */
    private final Activity activity;
    private final OpenAboutListener aboutListener;
    private final OpenTechInfoListener techInfoListener;
    private final PendingCountListener pendingCountListener;

    private Spinner startPageSpinner;
    private CheckBox homePageCheckBox;
    private Spinner homePageSpinner;
    private LinearLayout homePageSpinnerLayout;
    private CheckBox silentModeCheckBox;
    private TextView silentModeStart;
    private TextView silentModeEnd;
    private Spinner startTimeSpinner;
    private CheckBox showReportDialogCheckBox;
    private TextView accountText;
    private TextView appElementSettingsLinkCaption;
    private LinearLayout accountLayout;
    private LinearLayout techLayout;
    private TextView aboutText;
    private ImageView aboutImg;
    private LinearLayout blackListLayout;
    /** Set while the views show stored values, so their listeners do not store them back. */
    private boolean loading = false;

    public SettingsController(Activity activity, OpenAboutListener aboutListener, OpenTechInfoListener techInfoListener,
                              PendingCountListener pendingCountListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techInfoListener = techInfoListener;
        this.pendingCountListener = pendingCountListener;
    }

    // ---- stored settings ----

    private static String get(String key, String def) {
        return PreferencesStore.getString(AppSettings.PREFS_FILE, key, def, true);
    }

    private static void put(String key, String value) {
        PreferencesStore.putString(AppSettings.PREFS_FILE, key, value, true);
    }

    /**
     * The tab code the launcher opens with when it is started without one: the one chosen here,
     * else the home page's start tab; a missing or unknown value gives the contacts tab.
     */
    public static String getStartPage() {
        // With nothing stored and home_start_tab also empty, the code "" is not in TAB_CODES, so
        // TAB_CODES[0] is returned.
        String code = get(KEY_START_PAGE, AppSettings.getString("home_start_tab", ""));
        return Arrays.asList(ContactsMainMenuActivity.TAB_CODES).contains(code) ? code
                : ContactsMainMenuActivity.TAB_CODES[0];
    }

    /** Whether the launcher shows the home tab. */
    public static boolean isHomePageEnabled() {
        // The home tab is enabled when nothing is stored.
        return PreferencesStore.getBoolean(AppSettings.PREFS_FILE, KEY_HOMEPAGE_ENABLED, true, true);
    }

    /**
     * What the home tab shows of the home page the server gives (state 0 the links panel, 1 the
     * web page; below 0 none): the mode chosen here, else the server's state.
     */
    public static int getHomePageMode(int state) {
        // A state of -1 is returned as it is. For state 1 with nothing stored, the result is 1; if
        // "0" was stored, the result is 0.
        return state < 0 ? state : PreferencesStore.getInt(AppSettings.PREFS_FILE, KEY_HOMEPAGE_MODE, state, true);
    }

    /** Whether now is within the silent hours (start to end, over midnight when end comes first). */
    public static boolean isSilentTime() {
        if (!PreferencesStore.getBoolean(AppSettings.PREFS_FILE, KEY_SILENT_MODE, false, true)) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        // Gives the minutes of the day, for example 23:30 as 1410.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Unparsable text gives -1. With a start of -1 and an end of 480, the silent time runs
        // from midnight to 08:00.
        int start = parseTime(get(KEY_SILENT_START, "22:00"));
        int end = parseTime(get(KEY_SILENT_END, "08:00"));
        // With 22:00 to 08:00 (1320, 480) the range wraps: 1410 is silent and 720 is not. Equal
        // start and end never count as silent.
        return start <= end ? minutes >= start && minutes < end : minutes >= start || minutes < end;
    }

    /** Whether an error dialog offers to send a report. */
    public static boolean isReportOffered() {
        // Reports are offered when nothing is stored.
        return PreferencesStore.getBoolean(AppSettings.PREFS_FILE, KEY_SHOW_REPORT_DIALOG, true, true);
    }

    /**
     * "HH:mm" as minutes of the day; -1 for anything else.
     */
    static int parseTime(String text) {
        // Null gives an empty array and so -1. Text like "12:30:00" splits into three parts and
        // gives -1.
        String[] parts = text == null ? new String[0] : text.trim().split(":");
        if (parts.length != 2) {
            return -1;
        }
        int h = StringUtils.parseIntOr(parts[0], -1);
        int m = StringUtils.parseIntOr(parts[1], -1);
        // The width is not checked: "7:5" gives 425, while "24:00" or "12:60" give -1.
        return (h < 0 || h > 23 || m < 0 || m > 59) ? -1 : h * 60 + m;
    }

    static String formatTime(int minutes) {
        // Expects minutes of the day; 425 becomes "07:05".
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /** The reminder start times offered: every half hour from 06:00 to 12:00. */
    static ArrayList<String> reminderTimes() {
        ArrayList<String> times = new ArrayList<>();
        // 360 to 720 in steps of 30 gives 13 entries, with "06:00" at index 0 and "08:00" at index
        // 4.
        for (int m = 6 * 60; m <= 12 * 60; m += 30) {
            times.add(formatTime(m));
        }
        return times;
    }

    // ---- views ----

    public void bind(LinearLayout totalLayout, TextView myInformationCaption, TextView appElementSettingsLinkCaption,
                     Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout,
                     CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox,
                     TextView silentModeCaption, TextView silentModeTextAbout, TextView silentModeTextBefore,
                     TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd,
                     TextView startTimeText, Spinner startTimeSpinner, ImageView startTimeSpinnerImg,
                     LinearLayout accountLayout, LinearLayout techLayout, ImageView accountImg, ImageView techImg,
                     ImageView aboutImg, TextView accountText, TextView techText, TextView aboutText,
                     ImageView startPageSpinnerImg, LinearLayout startPageSpinnerLayout,
                     CheckBox showReportDialogCheckBox, TextView showReportDialogText, ScrollView scrollView,
                     Spinner homePageSpinner, ImageView homePageSpinnerImg, LinearLayout homePageSpinnerLayout,
                     LinearLayout blackListLayout, ImageView blackListImg, TextView blackListText) {
        this.appElementSettingsLinkCaption = appElementSettingsLinkCaption;
        this.startPageSpinner = startPageSpinner;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageSpinner = homePageSpinner;
        this.homePageSpinnerLayout = homePageSpinnerLayout;
        this.silentModeCheckBox = silentModeCheckBox;
        this.silentModeStart = silentModeStart;
        this.silentModeEnd = silentModeEnd;
        this.startTimeSpinner = startTimeSpinner;
        this.showReportDialogCheckBox = showReportDialogCheckBox;
        this.accountText = accountText;
        this.accountLayout = accountLayout;
        this.techLayout = techLayout;
        this.aboutText = aboutText;
        this.aboutImg = aboutImg;
        this.blackListLayout = blackListLayout;

        // Applies the app's text style to the whole settings layout.
        ViewUtils.applyTextStyle(totalLayout, activity);
        if (scrollView != null) {
            // Keeps the scrollbar shown instead of letting it fade.
            scrollView.setScrollbarFadingEnabled(false);
        }
        setIcon(startPageSpinnerImg, "vmg_arrow_drop_down");
        setIcon(homePageSpinnerImg, "vmg_arrow_drop_down");
        setIcon(startTimeSpinnerImg, "vmg_arrow_drop_down");
        setIcon(accountImg, "vmg_check_in_contacts");
        setIcon(techImg, "vmg_context_menu_info");
        setIcon(aboutImg, "vmg_main_menu_item_about");
        setIcon(blackListImg, "vmg_context_menu_black_list");

        setEntries(startPageSpinner, Arrays.asList(START_PAGES));
        setEntries(homePageSpinner, Arrays.asList(HOMEPAGE_MODES));
        setEntries(startTimeSpinner, reminderTimes());

        // One listener serves all three spinners; onSpinnerSelected tells them apart by identity.
        AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSpinnerSelected(parent, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        for (Spinner s : new Spinner[]{startPageSpinner, homePageSpinner, startTimeSpinner}) {
            if (s != null) {
                s.setOnItemSelectedListener(selected);
            }
        }
        CompoundButton.OnCheckedChangeListener checked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                onChecked(button, isChecked);
            }
        };
        for (CheckBox c : new CheckBox[]{homePageCheckBox, silentModeCheckBox, showReportDialogCheckBox}) {
            if (c != null) {
                c.setOnCheckedChangeListener(checked);
            }
        }
        // Each of these views is dispatched in onClick by comparing it with the stored fields.
        for (View v : new View[]{silentModeStart, silentModeEnd, accountLayout, techLayout, aboutText, aboutImg,
                blackListLayout, appElementSettingsLinkCaption}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        // Runs after the listeners are attached; the loading flag keeps its setSelection and
        // setChecked calls from storing anything.
        showStoredValues();
    }

    private void setIcon(ImageView view, String name) {
        if (view != null) {
            view.setImageDrawable(ResourceUtils.getDrawable("@drawable;" + name));
        }
    }

    private void setEntries(Spinner spinner, java.util.List<String> entries) {
        if (spinner != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, entries);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }
    }

    /**
     * Puts the stored values into the views without storing them back.
     */
    private void showStoredValues() {
        // Raised for the whole fill and lowered in finally, even if a read throws.
        loading = true;
        try {
            if (startPageSpinner != null) {
                // The position is the tab code's index in TAB_CODES, which relies on START_PAGES
                // listing the pages in the same order.
                show(startPageSpinner, Arrays.asList(ContactsMainMenuActivity.TAB_CODES).indexOf(getStartPage()));
            }
            boolean homePage = isHomePageEnabled();
            if (homePageCheckBox != null) {
                homePageCheckBox.setChecked(homePage);
            }
            if (homePageSpinner != null) {
                // Falls back to the session's state. A value outside 0..1 (for example -1 when
                // there is no home page) shows position 0.
                int mode = PreferencesStore.getInt(AppSettings.PREFS_FILE, KEY_HOMEPAGE_MODE, AppSettings.getSession().getState(), true);
                show(homePageSpinner, mode >= 0 && mode < HOMEPAGE_MODES.length ? mode : 0);
                // With the home page off, the mode spinner is disabled and its row is removed from
                // the layout.
                homePageSpinner.setEnabled(homePage);
            }
            if (homePageSpinnerLayout != null) {
                homePageSpinnerLayout.setVisibility(homePage ? View.VISIBLE : View.GONE);
            }
            boolean silent = PreferencesStore.getBoolean(AppSettings.PREFS_FILE, KEY_SILENT_MODE, false, true);
            if (silentModeCheckBox != null) {
                silentModeCheckBox.setChecked(silent);
            }
            // The time fields accept clicks only while silent mode is on.
            showSilentTime(silentModeStart, KEY_SILENT_START, "22:00", silent);
            showSilentTime(silentModeEnd, KEY_SILENT_END, "08:00", silent);
            if (startTimeSpinner != null) {
                // A stored start off the half-hour grid, for example 08:15, has index -1, so
                // "08:00" (index 4) is shown instead.
                int index = reminderTimes().indexOf(formatTime(ReminderDialog.getReminderStartHour() * 60
                        + ReminderDialog.getReminderStartMinute()));
                startTimeSpinner.setSelection(index >= 0 ? index : reminderTimes().indexOf("08:00"), false);
            }
            if (showReportDialogCheckBox != null) {
                showReportDialogCheckBox.setChecked(isReportOffered());
            }
            showAccount();
        } finally {
            loading = false;
        }
    }

    private void showSilentTime(TextView view, String key, String def, boolean enabled) {
        if (view != null) {
            String value = get(key, def);
            // Stored text that does not parse is shown as the default instead.
            view.setText(parseTime(value) >= 0 ? value : def);
            view.setEnabled(enabled);
        }
    }

    /**
     * The account the app signs in with, and the changes still waiting to be sent.
     */
    private void showAccount() {
        if (accountText == null) {
            return;
        }
        String email = AuthState.getEmail();
        int pending = AppConfig.getPendingCount();
        // The account line is followed by the count of unsent changes, or by a line saying all
        // changes were sent.
        String account = StringUtils.isEmpty(email) ? "Учётная запись не задана" : "Учётная запись: " + email;
        accountText.setText(account + (pending > 0 ? String.format("\nНе отправлено изменений: %d", pending)
                : "\nВсе изменения отправлены"));
    }

    /** Shows a stored value; the spinner's report of it (after its layout) is not a choice and stores nothing. */
    private static void show(Spinner spinner, int position) {
        spinner.setSelection(position, false);
        // The tag records the shown position, so onSpinnerSelected ignores a later report of the
        // same position.
        spinner.setTag(position);
    }

    private void onSpinnerSelected(AdapterView<?> spinner, int position) {
        // Reports during loading, negative positions and the position already in the tag are all
        // ignored. After show sets tag 2, a report of 2 stores nothing, while a pick of 3 stores
        // it and moves the tag to 3.
        if (loading || position < 0 || Integer.valueOf(position).equals(spinner.getTag())) {
            return;
        }
        spinner.setTag(position);
        if (spinner == startPageSpinner) {
            // The position indexes TAB_CODES directly, relying on the same order as START_PAGES.
            put(KEY_START_PAGE, ContactsMainMenuActivity.TAB_CODES[position]);
        } else if (spinner == homePageSpinner) {
            put(KEY_HOMEPAGE_MODE, String.valueOf(position));
        } else if (spinner == startTimeSpinner) {
            // "09:30" gives 570, which is stored as hour "9" and minute "30".
            int minutes = parseTime(reminderTimes().get(position));
            put(KEY_REMINDER_HOUR, String.valueOf(minutes / 60));
            put(KEY_REMINDER_MINUTE, String.valueOf(minutes % 60));
        }
        Logger.debug("SETTINGS", "selected " + position + " in " + spinner.getId());
    }

    private void onChecked(CompoundButton button, boolean isChecked) {
        if (loading) {
            return;
        }
        if (button == homePageCheckBox) {
            put(KEY_HOMEPAGE_ENABLED, String.valueOf(isChecked));
        } else if (button == silentModeCheckBox) {
            put(KEY_SILENT_MODE, String.valueOf(isChecked));
        } else if (button == showReportDialogCheckBox) {
            put(KEY_SHOW_REPORT_DIALOG, String.valueOf(isChecked));
        }
        // Redraws the screen so the home mode spinner and the silent times follow the new state;
        // loading keeps the redraw's setChecked calls from being stored again.
        showStoredValues();
    }

    @Override
    public void onClick(View v) {
        if (v == silentModeStart) {
            pickSilentTime(KEY_SILENT_START, silentModeStart);
        } else if (v == silentModeEnd) {
            pickSilentTime(KEY_SILENT_END, silentModeEnd);
        } else if (v == accountLayout) {
            pendingCountListener.onShowPendingCount();
        } else if (v == techLayout) {
            techInfoListener.onOpenTechInfo();
        } else if (v == aboutText || v == aboutImg) {
            aboutListener.onOpenAbout();
        } else if (v == blackListLayout) {
            // Opens the blacklist screen; the string is the tag passed to launchActivity.
            BaseActivity.launchActivity(activity, new Intent(activity, BlacklistActivity.class), "asa:blacklist");
        } else if (v == appElementSettingsLinkCaption) {
            chooseFontArea();
        }
    }

    private void pickSilentTime(final String key, final TextView view) {
        // Unparsable text gives -1, which Math.max turns into 0, so the picker opens at 00:00.
        // "22:00" opens it at 22 and 0, in 24-hour view.
        int minutes = parseTime(view.getText().toString());
        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hour, int minute) {
                // Stores the picked time as "HH:mm" and redraws, so the field shows it and the
                // fallback to the default no longer applies.
                put(key, formatTime(hour * 60 + minute));
                showStoredValues();
            }
        }, Math.max(minutes, 0) / 60, Math.max(minutes, 0) % 60, true).show();
    }

    /**
     * The font sizes link: which list to adjust, then the font adjustment screen for it.
     */
    private void chooseFontArea() {
        new AlertDialog.Builder(activity)
                .setTitle("Размер шрифта")
                .setItems(FONT_AREAS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(activity, FontAdjustmentActivity.class);
                        // which is the tapped index in FONT_AREAS.
                        intent.putExtra("font_adjustment_type", which);
                        BaseActivity.launchActivity(activity, intent, "asa:font_adjustment");
                    }
                })
                .show();
    }

    /**
     * Sign-in and sync (1, 63) may change the account and the pending changes. Never consumed.
     */
    public boolean onMessage(Message msg) {
        if (msg.what == 1 || msg.what == 63) {
            showAccount();
        }
        // Returning false leaves the message to the caller's other handlers.
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result refreshes the account row, whatever the request code.
        showAccount();
    }

    public void pause() {
        Logger.debug("SETTINGS", "pause, start page " + getStartPage());
    }

    /**
     * Shows the stored values again: another screen (tech info) may have reset them.
     */
    public void resume() {
        // Reloads every view from storage, under the loading guard.
        showStoredValues();
    }
}
