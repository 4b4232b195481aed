/*
 * Each test signs in through TestApp, keeps the returned server, and later reads that server's
 * state back to confirm what the app sent. Screens are chained by hand: each step builds the next
 * activity with Robolectric from the intent that the previous screen recorded as started. Every
 * build is followed by settle, so replies from the server land before any assertion runs. Context
 * menus, dialogs, toasts, alarms and notifications are reached through Robolectric shadows, and
 * menu rows are found by their visible text. stop undoes the per-test state, including the default
 * time zone that the periodic reminder test changes.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import app.element.ElementFactory;
import app.animation.ReminderDialog;
import i7.FavoriteStore;
import app.data.DataUtils;
import app.data.ElementStore;
import app.ui.adapter.DateFormatter;
import core.ServiceManager;
import stub.StubServer;

/**
 * Marks and reminders against the stand-in server: the all-marks tab, the marks of one element,
 * the attention marks, the colour picker and the alarms, and the rules they rest on (filters,
 * periodic reminder strings, a reminder in the past).
 */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {
    /**
     * Set by each test from TestApp.signIn; it stays null only if a test fails before signing in,
     * which is why stop checks it.
     */
    private StubServer server;
    /**
     * Captured when the instance is built, so stop can undo the TimeZone.setDefault call in
     * periodicReminderStringRules. A zone left behind would shift calendar fields in later tests
     * that share the JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Runs after every test, passed or failed: it stops the server first, then TestApp, then
     * restores the time zone.
     */
    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        TestApp.stop();
        TimeZone.setDefault(zone);
    }

    /**
     * Extras arrive as key, value pairs. The loop condition i + 1 < length drops a trailing key
     * that has no value: ("start_tab_activity", "all_marks_fragment_code") adds one extra, while
     * three arguments would still add only one. setup() drives the activity through create, start
     * and resume, and settle then lets the first loads finish.
     */
    private static ContactsMainMenuActivity launcher(String... extras) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ContactsMainMenuActivity a = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        settle();
        return a;
    }

    /**
     * Each of the three rounds waits for the connection and then runs the main looper's queued
     * tasks. Work that one round queues therefore gets up to two more rounds to complete before
     * the test asserts.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            TestApp.waitForConnection();
            ShadowLooper.idleMainLooper();
        }
    }

    /** The titles of the rows a marks list shows. */
    private static ArrayList<String> titles(ListView list) {
        ArrayList<String> out = new ArrayList<>();
        // Each adapter item is cast to DateFormatter and its title is read; an adapter holding any
        // other item type throws ClassCastException here and fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((DateFormatter) list.getAdapter().getItem(i)).title);
        return out;
    }

    private static String text(View root, int id) {
        // Assumes the view found by id is a TextView; any other view type makes the cast throw.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Matches by suffix, so serverMark("в июле") finds the mark whose text is "Обсудить отпуск в
     * июле". A text carrying an attachments prefix still matches on its plain ending. It returns
     * the first match in the server's order for id 7, or null when nothing matches.
     */
    private JSONObject serverMark(String text) {
        for (JSONObject m : server.state.marksOf(7)) {
            if (m.optString("text").endsWith(text)) return m;
        }
        return null;
    }

    /** The all-marks tab lists every mark; colour filter, search with next/previous, grouping. */
    @Test
    public void allMarksTab() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity activity = launcher("start_tab_activity", "all_marks_fragment_code");
        ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // The signed-in account holds four marks, and the caption counts one active reminder.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(titles(list).contains("Проверить новости"));
        assertEquals("Активные напоминания: 1", text(activity.getWindow().getDecorView(), R.id.allMarksAlarmCaption));

        Spinner color = activity.findViewById(R.id.allMarksFragmentColorFilter);
        color.setSelection(6);
        // Spinner selection callbacks are delivered through the main looper, so the looper is
        // idled before the filtered list is read.
        ShadowLooper.idleMainLooper();
        assertEquals("[Обсудить отпуск]", titles(list).toString());
        // Dropping the filters brings back all four rows.
        activity.findViewById(R.id.allMarksFragmentDropFiltersImg).performClick();
        assertEquals(4, list.getAdapter().getCount());

        activity.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
        ((EditText) activity.findViewById(R.id.allMarksFragmentSearchText)).setText("борис");
        // The search text matches two rows; the navigation caption starts at the first match and
        // the next button moves on to the second.
        assertEquals("1 из 2", text(activity.getWindow().getDecorView(), R.id.allMarksFragmentSearchNavigationText));
        activity.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn).performClick();
        assertEquals("2 из 2", text(activity.getWindow().getDecorView(), R.id.allMarksFragmentSearchNavigationText));

        ExpandableListView grouped = activity.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        ViewGroup filters = activity.findViewById(R.id.allMarksFragmentFilterLayout);
        // The last child of the filter layout switches to the grouped view, which becomes visible
        // with three groups.
        filters.getChildAt(filters.getChildCount() - 1).performClick();
        assertEquals(View.VISIBLE, ((View) grouped.getParent()).getVisibility());
        assertEquals(3, grouped.getExpandableListAdapter().getGroupCount());
    }

    /** Started for the active reminders (as the reminder notification does), only due ones show. */
    @Test
    public void allMarksTabShowsActiveReminders() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // The flag is passed as the string "true", because launcher only puts String extras.
        ContactsMainMenuActivity activity = launcher("start_tab_activity", "all_marks_fragment_code",
                "NEED_TO_SHOW_ACTIVE_REMINDERS", "true");
        ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
        assertEquals("[Проверить новости]", titles(list).toString());
        assertEquals(View.GONE, activity.findViewById(R.id.allMarksAlarmsLayout).getVisibility());
    }

    /** A user's marks tab (opened as BaseActivity.openMarks does): folders, cut / paste, the send panel. */
    @Test
    public void userMarksFoldersAndSendPanel() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcher();
        // openMarks returns true and records a start of OtherUserActivity. Robolectric does not
        // run that start itself, so the test builds the activity from the recorded intent.
        assertTrue(BaseActivity.openMarks(launcher, ElementFactory.getElement(8, 2), false));
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        settle();
        ListView list = page.findViewById(R.id.otherUserMarksListView);
        assertEquals("[Проекты, Обсудить отпуск]", titles(list).toString());

        // Tapping the folder row opens the folder; the first row keeps the folder title while the
        // folder's mark is listed after it.
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkTotalLayout).performClick();
        assertEquals("[Проекты, План на квартал]", titles(list).toString());
        list.getAdapter().getView(1, null, list).findViewById(R.id.oneMarkMenuBtn).performClick();
        clickMenu("Вырезать");
        // Tapping the first row again leaves the folder. The first child of the paste bar then
        // puts the cut mark at the top level, and the server's record afterwards has folder 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkTotalLayout).performClick();
        ViewGroup paste = page.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        paste.getChildAt(0).performClick();
        assertEquals("[Проекты, План на квартал, Обсудить отпуск]", titles(list).toString());

        ((EditText) page.findViewById(R.id.otherUserMarksMarkText)).setText("Купить билеты");
        page.findViewById(R.id.otherUserMarksBtnFlag).performClick();
        // The green entry is saved as flag 5 on the server, and el_id 8 matches the element that
        // openMarks received.
        clickMenu("Зелёный");
        page.findViewById(R.id.otherUserMarksBtnSend).performClick();
        settle();
        assertEquals("Купить билеты", titles(list).get(1));
        JSONObject sent = serverMark("Купить билеты");
        assertEquals(8, sent.getInt("el_id"));
        assertEquals(5, sent.getInt("flag"));
        assertEquals(0, serverMark("План на квартал").getInt("folder"));

        // Option 10013 asks for a folder name. A name of a single space is refused with a toast; a
        // real name adds the folder row and a server record with state 1.
        page.processOptionClick(10013);
        TestApp.nameFolder(" ");
        assertEquals("Не задано название папки", ShadowToast.getTextOfLatestToast());
        page.processOptionClick(10013);
        TestApp.nameFolder("Поездки");
        settle();
        assertTrue(titles(list).toString(), titles(list).contains("Поездки"));
        assertEquals(1, serverMark("Поездки").getInt("state"));
    }

    /** Taps the entry of the open context menu with this title. */
    private static void clickMenu(String title) {
        // Reads the most recent popup window the application shadow recorded; it fails with "no
        // menu" when none was opened.
        android.widget.PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        View row = find(popup.getContentView(), title);
        assertNotNull(title, row);
        ((View) row.getParent()).performClick();
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose whole text equals
     * the given text exactly, or null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * A mark opened from the all-marks tab in MarkEditActivity: a newer copy from another
     * device asks to refresh; the text changed, Back asks to save, the result names the mark and
     * the server has the text.
     */
    @Test
    public void markEditorSavesAndRefreshes() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcher("start_tab_activity", "all_marks_fragment_code");
        ListView list = launcher.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // The row is looked up by its title, so this step does not rely on where the mark sits in
        // the list.
        int row = titles(list).indexOf("Обсудить отпуск");
        list.getAdapter().getView(row, null, list).findViewById(R.id.oneMarkTotalLayout).performClick();
        // The editor is started for result, so its result code and extras can be checked on the
        // editor's shadow at the end.
        Intent open = Shadows.shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals("ru.talvovan.app_288000040891.MarkEditActivity", open.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<MarkEditActivity> controller =
                Robolectric.buildActivity(MarkEditActivity.class, open).setup();
        MarkEditActivity editor = controller.get();
        settle();
        EditText text = editor.findViewById(R.id.activityMarkEditMarkText);
        assertEquals("Обсудить отпуск", text.getText().toString());
        // The stored flag 4 is mapped to a spinner position through FavoriteStore.flagToIndex, the
        // same mapping the editor uses.
        assertEquals(FavoriteStore.flagToIndex(4), ((Spinner) editor.findViewById(R.id.activityMarkEditFlagSpinner))
                .getSelectedItemPosition());

        // another device changes the mark: the editor offers the newer copy
        JSONObject remote = serverMark("Обсудить отпуск");
        // Setting modified to the current time in seconds makes the server copy newer than the one
        // the editor holds. The sync posted next then finds a newer remote copy, and the editor
        // shows the refresh dialog.
        remote.put("text", "Обсудить отпуск с Борисом").put("modified", System.currentTimeMillis() / 1000);
        ServiceManager.post(ServiceManager::syncMarks);
        settle();
        Dialog refresh = ShadowDialog.getLatestDialog();
        assertTrue(find(refresh.getWindow().getDecorView(), "Пометка") != null);
        // The view with id 2 in the dialog is clicked; the assertion that follows shows it takes
        // the newer text.
        refresh.findViewById(2).performClick();
        assertEquals("Обсудить отпуск с Борисом", text.getText().toString());

        text.setText("Обсудить отпуск в июле");
        // Back with changed text opens the save question instead of closing at once.
        editor.onBackPressed();
        Dialog save = ShadowDialog.getLatestDialog();
        assertNotNull(find(save.getWindow().getDecorView(), "Сохранить изменения в тексте пометки?"));
        save.findViewById(2).performClick();
        settle();
        assertTrue(editor.isFinishing());
        assertEquals("Обсудить отпуск в июле", serverMark("в июле").getString("text"));
        assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        // The result names the edited mark through FavoriteStore.incrementIdOf(1, 2), and -1 is
        // the fallback when the extra is missing.
        assertEquals(FavoriteStore.incrementIdOf(1, 2),
                Shadows.shadowOf(editor).getResultIntent().getIntExtra("mark_edit_increment_id_param", -1));
    }

    /**
     * The editor's favourite link: a mark linked to a pinned message shows the star and the
     * source link (to the conversation at that message); unlinking takes the message out of the
     * favourites on the server; a search in the list goes on in the editor.
     */
    @Test
    public void markEditorFavouriteLinkAndSearch() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcher("start_tab_activity", "all_marks_fragment_code");
        launcher.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
        ((EditText) launcher.findViewById(R.id.allMarksFragmentSearchText)).setText("сообщение");
        ListView list = launcher.findViewById(R.id.allMarksFragmentTotalMarksListView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkTotalLayout).performClick();
        Intent open = Shadows.shadowOf(launcher).getNextStartedActivityForResult().intent;
        // The search typed in the list is handed to the editor as an extra.
        assertEquals("сообщение", open.getStringExtra("mark_search_text"));
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class, open).setup().get();
        settle();
        View decor = editor.getWindow().getDecorView();
        // Gives the editor's views an explicit 1080 by 1920 measure and layout pass before the
        // search button is used.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        editor.findViewById(R.id.markEditSearchBtnDefault).performClick();
        assertEquals("1 из 1", text(decor, R.id.markEditSearchNavigationText));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.activityMarkEditMarkGoToMessageLayout).getVisibility());
        editor.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn).performClick();
        Intent source = Shadows.shadowOf(editor).getNextStartedActivity();
        // The source link opens element "2:9" and asks the conversation to scroll to message
        // "500:12".
        assertEquals("2:9", source.getStringExtra("bundle_param_element"));
        assertEquals("500:12", source.getStringExtra("msg_to_scroll_to_on_start"));

        editor.findViewById(R.id.activityMarkEditFavoriteImg).performClick();
        Dialog unlink = ShadowDialog.getLatestDialog();
        assertNotNull(find(unlink.getWindow().getDecorView(), "Убрать привязанное сообщение из избранных?"));
        unlink.findViewById(2).performClick();
        settle();
        // After the unlink is confirmed, the server's favourites for id 7 are empty.
        assertTrue(server.state.favoritesOf(7).isEmpty());
    }

    /**
     * A new mark from a user's marks tab, with a picture from the gallery: saved on Back with its
     * attachments block; another one is saved with the save button.
     */
    @Test
    public void newMarkWithPictureFromGallery() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcher();
        BaseActivity.openMarks(launcher, ElementFactory.getElement(8, 2), false);
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        settle();
        page.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class,
                Shadows.shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        settle();
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("Фото квитанции");
        // Granting read access up front lets the gallery entry start the pick intent directly.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        editor.findViewById(R.id.activityMarkEditMarkSearchImg).performClick();
        clickMenu("Выбрать из галереи");
        Intent pick = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Writes a 40 by 30 PNG into the cache directory so there is a real file to return as the
        // picked image.
        java.io.File png = new java.io.File(editor.getCacheDir(), "receipt.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult delivers the pick to the editor's result handling, which adds one
        // attachment view.
        Shadows.shadowOf(editor).receiveResult(pick, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(png)));
        assertEquals(1, ((ViewGroup) editor.findViewById(R.id.activityMarkEditAttachmentsLayout)).getChildCount());
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        settle();
        String saved = serverMark("Фото квитанции").getString("text");
        // The stored text is prefixed with an attachments block. That block holds one img entry: a
        // file URI whose path contains MARKS and ends in .png, followed by the typed text.
        assertTrue(saved, saved.matches("\\[attachments\\]\\[img\\]file:.*MARKS.*\\.png\\[/img\\]\\[/attachments\\]Фото квитанции"));

        page.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        editor = Robolectric.buildActivity(MarkEditActivity.class,
                Shadows.shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).setText("Заказать такси");
        // This second mark is saved with the save button, without going through Back and the
        // dialog.
        editor.findViewById(R.id.activityMarkEditBtnSave).performClick();
        settle();
        assertNotNull(serverMark("Заказать такси"));
    }

    /**
     * The marks tab asked to open a reminder (as the reminder notification's receiver asks) opens
     * the element's due one in the editor; asked for a start mark it shows that mark's folder.
     */
    @Test
    public void marksTabOpensDueReminderAndStartMark() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // Built with the same extras the reminder notification's receiver uses; the channel's
        // marks tab then opens its due reminder in the editor.
        Intent channel = new Intent(RuntimeEnvironment.getApplication(), OneElementActivity.class)
                .putExtra("bundle_param_element", "4:101")
                .putExtra("one_element_start_fragment", RuntimeEnvironment.getApplication().getString(R.string.action_element_marks))
                .putExtra("marks_try_open_reminder", true);
        OneElementActivity page = Robolectric.buildActivity(OneElementActivity.class, channel).setup().get();
        settle();
        Intent editor = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("Проверить новости", editor.getStringExtra("mark_text"));

        Intent user = new Intent(RuntimeEnvironment.getApplication(), OtherUserActivity.class)
                .putExtra("bundle_param_element", "2:8")
                .putExtra("user_activity", RuntimeEnvironment.getApplication().getString(R.string.action_marks_with_user))
                .putExtra("start_mark_ser_id", "1").putExtra("start_mark_num_id", "3");
        OtherUserActivity marks = Robolectric.buildActivity(OtherUserActivity.class, user).setup().get();
        settle();
        assertEquals("[Проекты, План на квартал]", titles((ListView) marks.findViewById(R.id.otherUserMarksListView)).toString());
    }

    /**
     * The launcher's menu opens the attention marks, which list the flagged marks; adding
     * one opens the editor with a flag.
     */
    @Test
    public void attentionMarks() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // A marks sync is queued before the launcher is built, so its result arrives during
        // settle.
        ServiceManager.post(ServiceManager::syncMarks);
        ContactsMainMenuActivity launcher = launcher();
        assertTrue(Shadows.shadowOf(launcher).clickMenuItem(R.id.action_attention_on));
        AttentionOnActivity activity = Robolectric.buildActivity(AttentionOnActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        settle();
        ListView list = activity.findViewById(R.id.otherUserMarksListView);
        // The attention screen lists four flagged marks.
        assertEquals(4, list.getAdapter().getCount());
        activity.findViewById(R.id.otherUserMarksAddMarkImg).performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000040891.MarkEditActivity", started.getComponent().getClassName());
        // A mark added here starts with flag 4 on element "2:7".
        assertEquals(4, started.getIntExtra("mark_flag", 0));
        assertEquals("2:7", started.getStringExtra("bundle_param_element"));
    }

    /**
     * The home page editor's text colour opens the colour picker with that colour; a swatch
     * sets the components, the colour chosen with OK becomes the text colour.
     */
    @Test
    public void colourPicker() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcher("start_tab_activity", "startpage_fragment_code");
        assertTrue(Shadows.shadowOf(launcher).clickMenuItem(ContactsMainMenuActivity.OPTION_EDIT_HOMEPAGE));
        ActivityEditAdminStartpage edit = Robolectric.buildActivity(ActivityEditAdminStartpage.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        settle();
        edit.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker opens on the text colour currently set, written as six hex digits without the
        // hash.
        assertEquals("1A237E", ((EditText) dialog.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
        ViewGroup swatches = dialog.findViewById(R.id.colorPickerDialogDefColorsLayout);
        // The swatch is the first child of the second cell in the second row, and its tag carries
        // its colour.
        View red = ((ViewGroup) ((ViewGroup) swatches.getChildAt(1)).getChildAt(1)).getChildAt(0);
        assertEquals("#FF0000", red.getTag());
        red.performClick();
        assertEquals("255", ((EditText) dialog.findViewById(R.id.colorPickerDialogRedEdit)).getText().toString());
        assertEquals("FF0000", ((EditText) dialog.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
        ((EditText) dialog.findViewById(R.id.colorPickerDialogGreenEdit)).setText("128");
        dialog.findViewById(R.id.colorPickerDialogBtnOk).performClick();
        assertEquals("#FF8000", text(edit.getWindow().getDecorView(), R.id.activityEditAdminStartpageEditFontColorBtnText));
    }

    /** The due reminder fires through AlarmManager, posts a notification, and its tap opens the mark. */
    @Test
    public void dueReminderFiresAndNotifies() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Signing in has already scheduled the next alarm, and a trigger no later than one second
        // from now makes it due.
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertNotNull(next);
        assertTrue(next.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        // Sending the alarm's PendingIntent and idling the looper delivers the broadcast that
        // posts exactly one notification.
        next.operation.send();
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(nm).size());
        Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Проверить новости", Shadows.shadowOf(n).getContentText().toString());
        // The tap intent targets NotificationResponseReceiver, with an action prefix and a start
        // extra of "3:4:101".
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tap.getAction().startsWith("ru.talvovan.app_288000040891.NOTIFICATION_RESPONSE_ACTION.true."));
        assertEquals("3:4:101", tap.getStringExtra("nrr_start_notification"));
        assertEquals("ru.talvovan.app_288000040891.utils.NotificationResponseReceiver", tap.getComponent().getClassName());
        // the next alarm is tomorrow's reminder
        long tomorrow = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Once fired, the daily reminder reschedules itself more than 23 hours ahead.
        assertTrue(tomorrow > System.currentTimeMillis() + 23 * 3600 * 1000L);

        // tapped, the receiver opens the channel's marks, which open the due mark in the editor
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent page = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("4:101", page.getStringExtra("bundle_param_element"));
        OneElementActivity marks = Robolectric.buildActivity(OneElementActivity.class, page).setup().get();
        settle();
        MarkEditActivity editor = Robolectric.buildActivity(MarkEditActivity.class,
                Shadows.shadowOf(marks).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Проверить новости", ((EditText) editor.findViewById(R.id.activityMarkEditMarkText)).getText().toString());
        // The editor opened for the due mark shows the layout for cancelling its alarm.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.activityMarkEditMarkAlarmCancelLayout).getVisibility());
    }

    /** The reminder filter's rules: none / set / due. */
    @Test
    public void filterRules() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity activity = launcher("start_tab_activity", "all_marks_fragment_code");
        ListView list = activity.findViewById(R.id.allMarksFragmentTotalMarksListView);
        Spinner reminder = activity.findViewById(R.id.allMarksFragmentReminderFilter);
        // Position 1 keeps the two marks without a reminder, position 2 the two with a reminder
        // set, and position 3 only the due one.
        reminder.setSelection(1);
        assertEquals("[Важное сообщение Веры, План на квартал]", titles(list).toString());
        reminder.setSelection(2);
        assertEquals(2, list.getAdapter().getCount());
        reminder.setSelection(3);
        assertEquals("[Проверить новости]", titles(list).toString());
    }

    /**
     * The periodic reminder string: ReminderDialog builds a weekly one (Monday and Thursday every
     * 2 weeks at 09:30) and reads it back; the alarm of a mark with it comes on such a day; a
     * one-time reminder in the past is refused.
     */
    @Test
    public void periodicReminderStringRules() throws Exception {
        // a zone where it is about 03:00 now, so 09:30 today is still ahead
        int utcHour = (int) ((System.currentTimeMillis() / 3600000L) % 24);
        // Picks a whole-hour offset that makes local time about 03:00. For UTC hour 20, (3 - 20) %
        // 24 is -17, +24 gives 7, so GMT+7. For hour 5 the same steps give 22, which is above 12
        // and becomes GMT-2.
        int offset = ((3 - utcHour) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Exact alarms must be allowed here for the mark added below to leave a scheduled alarm to
        // inspect.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        BaseActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // One-element arrays let the listener lambda store the time and the periodic string it
        // receives.
        String[] result = {null};
        int[] time = {0};
        ReminderDialog.showReminderDialogSimple(activity, 0, null, true, (status, t, periodic) -> {
            time[0] = t;
            result[0] = periodic;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.markSetReminderDialogTimeEdit)).setText("00:00");
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.markSetReminderDialogTabPeriodicLayout).performClick();
        ((Spinner) dialog.findViewById(R.id.markSetReminderDialogPeriodicSpinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        int[] days = {R.id.markSetReminderDialogPeriodicWeeklyMondayCB, R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB,
                R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB, R.id.markSetReminderDialogPeriodicWeeklyThursdayCB,
                R.id.markSetReminderDialogPeriodicWeeklyFridayCB, R.id.markSetReminderDialogPeriodicWeeklySaturdayCB,
                R.id.markSetReminderDialogPeriodicWeeklySundayCB};
        // Checks only Monday and Thursday, at indices 0 and 3 of the day boxes.
        for (int i = 0; i < days.length; i++) ((CheckBox) dialog.findViewById(days[i])).setChecked(i == 0 || i == 3);
        ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit)).setText("2");
        ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).setText("09:30");
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        // A periodic reminder reports time -1. Its days are URL-encoded, with %3B standing for
        // ";", as in "m%3Bth%3B".
        assertEquals(-1, time[0]);
        assertTrue(result[0], result[0].startsWith("type=1&week_index=2&days=m%3Bth%3B"));
        assertTrue(result[0], result[0].contains("&hours_start=9&minutes_start=30"));

        // Reopening the dialog with that string restores the weekly layout, the two days, the
        // interval of two weeks and 09:30.
        ReminderDialog.showReminderDialogSimple(activity, -1, result[0], true, (status, t, periodic) -> { });
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout).getVisibility());
        for (int i = 0; i < days.length; i++) assertEquals(i == 0 || i == 3, ((CheckBox) dialog.findViewById(days[i])).isChecked());
        assertEquals("2", ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit)).getText().toString());
        assertEquals("09:30", ((EditText) dialog.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit)).getText().toString());

        // Adding a mark with the periodic string schedules its alarm. The next trigger, read in
        // the local zone, falls on a Monday or a Thursday at 09:30.
        FavoriteStore.addMark(new model.Element(2, 9), "Отчёт", 0, 0, null, result[0], false, null, null, null);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(at.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || at.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
    }
}
