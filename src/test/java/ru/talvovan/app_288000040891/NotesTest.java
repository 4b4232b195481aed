/*
 * Robolectric tests that drive the notes screens through the app's own activities against a local
 * StubServer. Each test signs in, opens the launcher, follows its notes menu item to
 * NotesActivity, and then builds each next screen from the intent the previous one recorded.
 * Robolectric does not launch started activities by itself, so this hand-over is how control moves
 * between screens. UI effects are read after idling the main looper: views, toasts and started
 * intents. Server effects are read from server.state after TestApp.waitForConnection lets pending
 * requests finish.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONArray;

import app.ui.adapter.FilterItem;
import core.ServiceManager;
import i7.SettingsStore;
import stub.StubServer;

/**
 * Against the stand-in server: the notes desktop, one note, the note archive.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private StubServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        // Runs even when no server was started, so app-wide state from one test does not leak into
        // the next.
        TestApp.stop();
    }

    /** The launcher's option opens the notes desktop, which shows the server's notes. */
    private NotesActivity openDesktop() throws Exception {
        // signIn returns the running server, whose state the asserts read directly later on.
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // clickMenuItem returns false when the item is not found or not handled, so the test stops
        // here instead of failing later on a null intent.
        assertTrue(Shadows.shadowOf(launcher).clickMenuItem(R.id.action_notes));
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        // Building from the captured intent gives the desktop exactly the extras the launcher put
        // in.
        NotesActivity desktop = Robolectric.buildActivity(NotesActivity.class, started).setup().get();
        // Lets the first load of notes from the server finish before the test reads any cell.
        TestApp.waitForConnection();
        return desktop;
    }

    /**
     * Idles first because a click may post the start through the main handler. Returns null when
     * nothing was started, which the tests use to assert that a tap did nothing.
     */
    private static Intent nextStarted(Activity activity) {
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** The cell views of the page shown. */
    private static ViewGroup page(NotesActivity desktop) {
        ViewPager2 pager = desktop.findViewById(R.id.sectorsViewPager);
        // ViewPager2's first child is its inner RecyclerView. That list creates view holders only
        // after it has been measured and laid out, so it is sized explicitly to 480x800 before the
        // lookup.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // If the current page has no bound holder, findViewHolderForAdapterPosition gives null and
        // this line throws, so the test fails at once.
        return (ViewGroup) list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    private static View cell(NotesActivity desktop, String name) {
        return findText(page(desktop), name);
    }

    /** The cell (its layout) holding the text, or null. */
    static View findText(View view, String text) {
        // The match is on the whole text, not a prefix. The search is depth-first in child order
        // and the first hit wins. The TextView's parent is returned, so callers get the cell
        // layout whose other children, such as the alarm indicator, they inspect.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (View) view.getParent();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Desktops as tabs, notes in cells with the due alarm; a tap opens the note, a link
     * note its address; a long press opens the note itself, on an empty cell nothing; a note of a
     * format the app does not show only gets a toast.
     */
    @Test
    public void desktopShowsNotesAndOpensThem() throws Exception {
        NotesActivity desktop = openDesktop();
        LinearLayout tabs = desktop.findViewById(R.id.noteDesktopsTabsLayout);
        // The server's data has two desktops, which gives two tabs here and two page dots below.
        assertEquals(2, tabs.getChildCount());
        assertEquals("Работа", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Дом", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals(2, ((LinearLayout) desktop.findViewById(R.id.notesDesktopDotsLayout)).getChildCount());

        View call = cell(desktop, "Созвон");
        // The indicator shows only on the note with a due alarm; the other note's cell keeps it
        // GONE.
        assertEquals(View.VISIBLE, call.findViewById(R.id.sectorNoteAnimation).getVisibility());
        assertEquals(View.GONE, cell(desktop, "Планы").findViewById(R.id.sectorNoteAnimation).getVisibility());

        cell(desktop, "Планы").performClick();
        Intent open = nextStarted(desktop);
        assertEquals(OneNoteActivity.class.getName(), open.getComponent().getClassName());
        // 11 is the server-side id of this note; later tests find the same note under 11 in
        // server.state.
        assertEquals(11, open.getIntExtra("note_id", -1));

        ((ViewPager2) desktop.findViewById(R.id.sectorsViewPager)).setCurrentItem(1, false);
        cell(desktop, "План проекта").performClick();
        Intent link = nextStarted(desktop);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The port of the local server changes from run to run, so only the scheme, host and path
        // suffix are checked.
        assertTrue(link.getDataString(), link.getDataString().endsWith("/docs/plan.html"));
        assertTrue(link.getDataString().startsWith("http://127.0.0.1:"));
        // A long press bypasses the link and opens the note screen, here for note 13.
        cell(desktop, "План проекта").performLongClick();
        assertEquals(13, nextStarted(desktop).getIntExtra("note_id", -1));

        // Tapping the second tab also moves the pager, which page() then follows.
        tabs.getChildAt(1).performClick();
        cell(desktop, "Схема дачи").performClick();
        // A drawing note starts nothing; the only result is the toast checked next.
        assertNull(nextStarted(desktop));
        assertEquals("Формат рисунок не поддерживается", ShadowToast.getTextOfLatestToast());
        ViewGroup row = (ViewGroup) page(desktop).getChildAt(0);
        // This long press is on the fourth cell of the first row, which holds no note on this
        // page, so no screen is started.
        row.getChildAt(3).performLongClick();
        assertNull(nextStarted(desktop));
    }

    /** Taps the note on the desktop and starts the note screen it asks for. */
    private ActivityController<OneNoteActivity> openNote(NotesActivity desktop, String name) {
        cell(desktop, name).performClick();
        // The note screen is built from whatever intent the tap started, so the extras match what
        // the desktop sent. Idling afterwards lets the note's loading run before the caller reads
        // its views.
        ActivityController<OneNoteActivity> note = Robolectric.buildActivity(OneNoteActivity.class, nextStarted(desktop)).setup();
        ShadowLooper.idleMainLooper();
        return note;
    }

    /**
     * The note in its colour with a clickable link and its flag; a tap edits, Back ends
     * editing; an image is deleted whole; leaving the screen sends the change and the server's
     * answer shows as a toast (and as a new version on the server).
     */
    @Test
    public void noteEditsAndSyncs() throws Exception {
        NotesActivity desktop = openDesktop();
        ActivityController<OneNoteActivity> controller = openNote(desktop, "Планы");
        OneNoteActivity note = controller.get();
        EditText text = note.findViewById(R.id.oneNoteViewText);
        assertTrue(text.getText().toString().startsWith("Подготовить отчёт к пятнице."));
        // Indexing links[0] makes the test fail with an exception if the note's text has no URL
        // span at all.
        URLSpan[] links = text.getText().getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://example.org/tasks", links[0].getURL());
        // The screen background is a ColorDrawable holding the note's colour from the server.
        assertEquals(Color.parseColor("#FFF4B0"), ((ColorDrawable) note.findViewById(R.id.oneNoteActivityMainLayout).getBackground()).getColor());
        Spinner flag = note.findViewById(R.id.activityOneNoteFlagSpinner);
        assertEquals(3, flag.getSelectedItemPosition());
        // This note has no due alarm, so the cancel-alarm row stays hidden; the reminder test
        // shows the opposite case.
        assertEquals(View.GONE, note.findViewById(R.id.oneNoteActivityCancelAlarmLay).getVisibility());

        // A tap switches to editing: the field becomes focusable and its links stop reacting, so
        // taps place the cursor instead.
        text.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(text.isFocusable() && !text.getLinksClickable());
        // Back reaches the field through onKeyPreIme before the keyboard handles it. Calling it
        // directly ends editing and restores clickable links.
        text.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertTrue(!text.isFocusable() && text.getLinksClickable());

        Editable editable = text.getText();
        // Worked case: the new text is 17 characters, and the ImageSpan covers 12 to 17, the
        // bracketed tag. Deleting a single character at 15, inside the span, removes the whole
        // spanned range. That leaves the first 12 characters with their trailing space.
        editable.replace(0, editable.length(), "Отчёт готов [рис]");
        editable.setSpan(new ImageSpan(note, android.R.drawable.star_on), 12, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.delete(15, 16);
        assertEquals("Отчёт готов ", text.getText().toString());

        // Pausing the screen is what sends the edited text; the server's answer then shows as a
        // toast.
        controller.pause();
        TestApp.waitForConnection();
        assertEquals("заметка сохранена на сервере", ShadowToast.getTextOfLatestToast());
        // The note had two stored versions before, as the archive test shows. The save appends a
        // third at index 2, with its text Base64-encoded UTF-8.
        JSONArray versions = server.state.notesOf(7).get(11).getJSONArray("versions");
        assertEquals(3, versions.length());
        assertEquals("Отчёт готов ", new String(java.util.Base64.getDecoder().decode(versions.getJSONObject(2).getString("text")), "UTF-8"));
    }

    /**
     * Reminder: the due reminder shows the alarm row, which cancels it (also on the
     * server); the reminder chooser opens the one-time reminder dialog (first the exact-alarm
     * settings while that is not allowed), which refuses a past time and takes "in 5 minutes".
     */
    @Test
    public void noteReminderAndAlarm() throws Exception {
        NotesActivity desktop = openDesktop();
        OneNoteActivity note = openNote(desktop, "Созвон").get();
        View alarm = note.findViewById(R.id.oneNoteActivityCancelAlarmLay);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        // Cancelling hides the row at once and clears the reminder on the server: key "12" of
        // setting group subtype_3067 becomes an empty string.
        note.findViewById(R.id.oneNoteActivityCancelAlarmBtn).performClick();
        assertEquals(View.GONE, alarm.getVisibility());
        TestApp.waitForConnection();
        assertEquals("", server.state.settingsOf(7, "subtype_3067").getString("12"));

        Spinner reminder = note.findViewById(R.id.activityOneNoteAlarmSpinner);
        AlarmManager alarms = (AlarmManager) note.getSystemService(Context.ALARM_SERVICE);
        // While the shadow AlarmManager refuses exact alarms, touching the reminder chooser starts
        // the system's exact-alarm settings screen instead of the dialog.
        Shadows.shadowOf(alarms).setCanScheduleExactAlarms(false);
        touch(reminder);
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextStarted(note).getAction());
        Shadows.shadowOf(alarms).setCanScheduleExactAlarms(true);
        touch(reminder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Напомнить", ((TextView) dialog.findViewById(R.id.markSetReminderDialogCaptionText)).getText().toString());
        // For a one-time reminder the dialog hides its tabs row.
        assertEquals(View.GONE, dialog.findViewById(R.id.markSetReminderDialogTabsLayout).getVisibility());

        ((EditText) dialog.findViewById(R.id.markSetReminderDialogTimeEdit)).setText("00:00");
        dialog.findViewById(R.id.markSetReminderDialogBtnOk).performClick();
        assertEquals("Напоминание можно ставить только на будущее", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        Spinner in = dialog.findViewById(R.id.markSetReminderDialogRemindSpinner);
        long before = System.currentTimeMillis() / 1000;
        // Calls the spinner's listener directly with position 1, the "in 5 minutes" entry. before
        // is taken in seconds just ahead of it.
        in.getOnItemSelectedListener().onItemSelected(in, null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isShowing());
        String stored = SettingsStore.open("subtype_3067").getString("12", "");
        // The stored value is seconds counted from an offset; adding 1262304000 converts it to
        // Unix seconds. Five minutes is 300 s, so the time must fall in (before+200, before+300],
        // which allows for the run's own delay.
        long at = Long.parseLong(stored) + 1262304000L;
        assertTrue(at > before + 200 && at <= before + 300);
        // The chooser's first entry is relabelled with the new time, formatted by
        // StringUtils.formatDate.
        assertEquals(app.text.StringUtils.formatDate((int) at, true), ((FilterItem) reminder.getAdapter().getItem(0)).label);
        TestApp.waitForConnection();
        // The same stored string reaches the server's setting after the sync.
        assertEquals(stored, server.state.settingsOf(7, "subtype_3067").getString("12"));
    }

    /**
     * Sends a DOWN and an UP at (5,5) with the same timestamps, then idles so handlers posted by
     * the touch run before the caller checks.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A note past its end date closes its screen; one the server no longer has gets its refusal. */
    @Test
    public void expiredNoteClosesAndRefusedSaveShowsError() throws Exception {
        NotesActivity desktop = openDesktop();
        ((LinearLayout) desktop.findViewById(R.id.noteDesktopsTabsLayout)).getChildAt(1).performClick();
        // The expired note's screen already finishes during setup.
        assertTrue(openNote(desktop, "Старый список").get().isFinishing());

        ActivityController<OneNoteActivity> controller = openNote(desktop, "Покупки");
        // The note is removed on the server only after its screen has opened, so the save on pause
        // is refused. The toast carries the server's message after an error prefix.
        server.state.notesOf(7).remove(21);
        ((EditText) controller.get().findViewById(R.id.oneNoteViewText)).setText("Хлеб");
        controller.pause();
        TestApp.waitForConnection();
        assertEquals("ошибка. no such note", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The note's menu opens its archive, titled over two lines: the stored versions, newest
     * first, with date, name and text; the arrow shows and hides the text.
     */
    @Test
    public void archiveListsVersions() throws Exception {
        NotesActivity desktop = openDesktop();
        OneNoteActivity note = openNote(desktop, "Планы").get();
        // The archive option starts NoteArchiveActivity with the same note_id, 11.
        assertTrue(Shadows.shadowOf(note).clickMenuItem(R.id.action_one_note_archive));
        Intent started = nextStarted(note);
        assertEquals(11, started.getIntExtra("note_id", -1));
        NoteArchiveActivity archive = Robolectric.buildActivity(NoteArchiveActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("История изменений\nПланы", archive.getTitle().toString());
        ListView list = archive.findViewById(R.id.noteArchiveListView);
        // Two stored versions, newest first: row 0 holds the full current text and row 1 an
        // earlier, shorter one.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Имя: Планы", ((TextView) row.findViewById(R.id.noteArchiveItemCaption)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.noteArchiveItemText)).getText().toString()
                .startsWith("Текст: Подготовить отчёт к пятнице."));
        assertEquals("Текст: Подготовить отчёт", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.noteArchiveItemText)).getText().toString());
        View body = row.findViewById(R.id.noteArchiveItemContentLayout);
        // A row's body starts collapsed; the drop button expands it.
        assertEquals(View.GONE, body.getVisibility());
        row.findViewById(R.id.noteArchiveItemDropBtn).performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.noteArchiveItemDate)).getText().length() > 0);

        // a long name wraps into several lines, all of them shown
        server.state.notesOf(7).get(11).put("name", "Подготовка к переезду в новый офис на Садовой");
        ServiceManager.post(ServiceManager::syncNotes);
        TestApp.waitForConnection();
        archive = Robolectric.buildActivity(NoteArchiveActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        String title = "История изменений\nПодготовка к\nпереезду в новый\nофис на Садовой";
        // The bar's title is looked up by its full four-line text with all line breaks.
        TextView bar = (TextView) ContactsTest.findText(archive.getWindow().getDecorView(), title);
        assertEquals(4, bar.getLineCount());
        // No ellipsis on the last line means all four lines are shown in full.
        assertEquals(0, bar.getLayout().getEllipsisCount(3));
    }
}
