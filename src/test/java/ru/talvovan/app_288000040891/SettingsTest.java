/*
 * Robolectric UI tests that drive the settings, About, tech-info, font and drawable-demo screens
 * the way a user reaches them, starting from the launcher intent. Each test runs against a
 * StubServer signed in by start() and stopped with the app in stop(), and checks what the screens
 * show and what they store and start. Static helpers chain the navigation. next() takes the intent
 * a screen just started, checks its class and builds that activity. Dialog helpers act on the
 * latest dialog, then idle the main looper so that posted work runs before the next assertion.
 * waitFor() polls async results against a fixed time limit.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.about.FontSettings;
import app.animation.AppSettings;
import app.animation.ConnectivityUtils;
import app.animation.BundleUtils;
import app.animation.PreferencesStore;
import app.animation.UpdateChecker;
import app.animation.UpdateInfo;
import app.data.DataUtils;
import app.ui.adapter.VmgDemoAdapter;
import controllers.SettingsController;
import core.ServiceManager;
import marks.VmgMarks;
import ru.talvovan.app_288000040891.utils.MessageDialog;
import stub.State;
import stub.StubServer;

/**
 * From the app's start (the launcher, then its menu): settings, About with the update
 * rows and the debug menu, tech info, font adjustment, font test and the drawable demo.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set before each test and stopped after it. It stays null if signIn throws, which stop()
     * allows for.
     */
    private StubServer server;

    /**
     * Runs before every test, so each one starts signed in with fresh server state.
     */
    @Before
    public void start() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
    }

    @After
    public void stop() throws Exception {
        // The null check lets TestApp.stop() still run when the sign-in in start() failed.
        if (server != null) server.stop();
        TestApp.stop();
    }

    // ---- helpers: the launcher, the screens it starts, dialogs ----

    private static ContactsMainMenuActivity launcher() {
        // The launch intent comes from the manifest, so the test opens the same activity that
        // tapping the app icon would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
        return Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
    }

    /** The screen the activity started last, created as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be taken only once, and later calls see the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // Comparing class names fails early with a clear message, rather than failing in a cast.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() runs the full create/start/resume sequence, so the returned screen is already
        // laid out and interactive.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Launcher menu, then the settings screen. */
    private static BaseActivity settings() throws Exception {
        ContactsMainMenuActivity launcher = launcher();
        // Robolectric delivers the menu click straight to the activity, with no need to open the
        // overflow menu.
        shadowOf(launcher).clickMenuItem(R.id.action_application_settings);
        return next(launcher, ApplicationSettingsActivity.class);
    }

    /** Launcher menu, About, six taps on the version, the access code, then the font test (choice 0). */
    private static FontTestActivity fontTest() throws Exception {
        ContactsMainMenuActivity launcher = launcher();
        shadowOf(launcher).clickMenuItem(R.id.action_about_application);
        AboutApplicationActivity about = next(launcher, AboutApplicationActivity.class);
        // Five taps are not enough, as sixTapsOnVersionAskTheCodeAndOnlyTheRightOneOpensFontTest
        // checks; the sixth opens the code dialog that enterCode fills.
        for (int i = 0; i < 6; i++) about.findViewById(R.id.aboutAppInfoVersion).performClick();
        enterCode(TechInfoActivity.getServerInfo());
        // The debug menu is the latest dialog after the code is accepted, and entry 0 is the one
        // that starts FontTestActivity.
        chooseItem(0);
        return next(about, FontTestActivity.class);
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s, and idles the main looper each round so
     * that results posted from background threads are applied. The final assertion re-reads the
     * condition, so a late success still passes and a timeout fails with "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void checkVersion(Activity screen) throws InterruptedException {
        // A null screen skips init, so the check runs without binding a screen; callers then build
        // the screen after the answer is stored.
        if (screen != null) UpdateChecker.init((BaseActivity) screen);
        new UpdateChecker().execute();
        // running is set at once and cleared on the main thread when the answer is kept
        waitFor(() -> !UpdateChecker.isRunning());
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, the root
     * included, or null if the tree has none. Children are visited in index order.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Types a code into the debug menu's code dialog and presses OK. */
    private static void enterCode(String code) {
        // The cast assumes the latest dialog is an androidx AlertDialog, and find assumes it holds
        // an EditText; otherwise this throws.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK handler posted, such as a toast or a new dialog, before the
        // caller asserts on it.
        ShadowLooper.idleMainLooper();
    }

    private static void chooseItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // No row view is passed and the position doubles as the id, which is enough for the
        // dialog's item listener to fire.
        list.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void pressDialogButton(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The argument is used as a view id inside the dialog's own layout, not as an AlertDialog
        // button constant.
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The cast assumes the view is a TextView; a missing id gives a NullPointerException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- settings ----

    @Test
    public void settingsFromLauncherMenuSetStartPageAndReminderTime() throws Exception {
        BaseActivity settings = settings();
        // The title is checked as a string, so the test depends on the default locale's resources.
        assertEquals("Настройки", settings.getTitle().toString());
        assertTrue(text(settings, R.id.appSettingsAccountText).contains("anna@example.org"));

        ((Spinner) settings.findViewById(R.id.appSettingsStartPageSpinner)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.appSettingsStartTimeSpinner)).setSelection(0);
        // Idling lets the spinners' selection listeners run, since setSelection reports changes
        // through the looper; without it the reminder hour would still be the old value.
        ShadowLooper.idleMainLooper();
        // Position 0 of the start-time spinner is expected to give 6 as the reminder start hour.
        assertEquals(6, app.animation.ReminderDialog.getReminderStartHour());

        // the launcher now opens with the channels tab, unless the start extra names another
        assertEquals("forums_fragment_code", launcher().getCurrentTabCode());
        // EXTRA_START_TAB takes precedence over the stored start page, so the tab named in the
        // extra is shown.
        Intent withExtra = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra(ContactsMainMenuActivity.EXTRA_START_TAB, "services_fragment_code");
        assertEquals("services_fragment_code",
                Robolectric.buildActivity(ContactsMainMenuActivity.class, withExtra).setup().get().getCurrentTabCode());

        // without the report option an error dialog offers no report
        DialogActivity.showDialog(settings, new MessageDialog("Ошибка", "Нет связи", 0), null, true);
        // With the report option still on, the send-logs control in the error dialog is visible.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogSendLogs).getVisibility());
        Spinner mode = settings.findViewById(R.id.appSettingsHomePageSpinner);
        mode.setSelection(1); // "Веб-страница", before the home page was fetched
        // The mode change is applied through the listener before the checkbox changes.
        ShadowLooper.idleMainLooper();
        ((CheckBox) settings.findViewById(R.id.appSettingsShowReportDialogCheckBox)).setChecked(false);
        DialogActivity.showDialog(settings, new MessageDialog("Ошибка", "Нет связи", 0), null, true);
        // Once the report checkbox is cleared, the same error dialog hides the send-logs control,
        // so the setting takes effect without restarting the screen.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogSendLogs).getVisibility());
        assertEquals(1, mode.getSelectedItemPosition());
        // settings() builds a new launcher and a new settings screen, so reading position 1 there
        // shows the mode was stored and not only kept in this spinner.
        assertEquals(1, ((Spinner) settings().findViewById(R.id.appSettingsHomePageSpinner)).getSelectedItemPosition());

        // the rows open tech info, About and the blacklist
        settings.findViewById(R.id.appSettingsTechLayout).performClick();
        // Each click is followed at once by getNextStartedActivity, which consumes the intent;
        // asserting after all three clicks would see only the first.
        assertEquals(TechInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.appSettingsAboutText).performClick();
        assertEquals(AboutApplicationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.appSettingsBlackListLayout).performClick();
        // next() also checks that the blacklist screen can be built from the intent.
        next(settings, BlacklistActivity.class);
    }

    /**
     * Back from the settings, the launcher's home tab follows them: the mode shows the links panel
     * of a web home page; unticked, the home tab goes.
     */
    @Test
    public void homePageSettingsShapeTheLauncherHomeTab() throws Exception {
        // The home page is configured on the server first and then synced, so the launcher below
        // finds a URL-type home page already stored.
        server.state.homepage.put("type", "url").put("url", "/web/home");
        ServiceManager.post(ServiceManager::syncHomepage);
        // Waits for the posted sync to finish before the launcher is built.
        TestApp.waitForConnection();
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ContactsMainMenuActivity.class)
                .putExtra(ContactsMainMenuActivity.EXTRA_START_TAB, "startpage_fragment_code");
        ActivityController<ContactsMainMenuActivity> home = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup();
        // The links view is captured once here; later pause/resume cycles must change this same
        // instance's visibility.
        View links = home.get().findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        // The URL part of the home tab appears asynchronously, so it is polled rather than checked
        // right after setup.
        waitFor(() -> home.get().findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility() == View.VISIBLE);
        shadowOf(home.get()).clickMenuItem(R.id.action_application_settings);
        BaseActivity settings = next(home.get(), ApplicationSettingsActivity.class);
        Spinner mode = settings.findViewById(R.id.appSettingsHomePageSpinner);
        // A URL home page is expected to show as mode position 1 in the settings spinner.
        assertEquals(1, mode.getSelectedItemPosition());
        mode.setSelection(0);
        ShadowLooper.idleMainLooper();
        // Pausing and resuming the launcher makes it re-read the settings changed on the other
        // screen, as happens when the user comes back.
        home.pause().resume();
        waitFor(() -> links.getVisibility() == View.VISIBLE);

        ((CheckBox) settings.findViewById(R.id.appSettingsHomePageCheckBox)).setChecked(false);
        home.pause().resume();
        // With the home-page checkbox cleared, the resumed launcher is expected to have 5 tabs,
        // i.e. the home tab is removed.
        assertEquals(5, ((TabLayout) home.get().findViewById(R.id.mainMenuTabLayout)).getTabCount());
        // A fresh launcher asked for the home tab through the extra falls back to contacts,
        // because that tab no longer exists.
        assertEquals("contacts_fragment_code", Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get().getCurrentTabCode());
    }

    /**
     * An unknown stored start page falls back to the contacts tab. The account row opens a dialog
     * only when at least one change is waiting to be sent.
     */
    @Test
    public void startPageFallsBackToContactsAndPendingDialogNeedsCount() throws Exception {
        AppSettings.putString("start_page", "no_such_tab");
        // SettingsController and the launcher are both checked, so the fallback applies to the tab
        // actually shown and not only to the getter.
        assertEquals("contacts_fragment_code", SettingsController.getStartPage());
        assertEquals("contacts_fragment_code", launcher().getCurrentTabCode());

        // nothing waits to be sent: the account row shows no dialog
        BaseActivity settings = settings();
        Dialog before = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.appSettingsAccountLayout).performClick();
        // Reference equality with the dialog seen before the click proves that no new dialog was
        // shown.
        assertTrue(ShadowDialog.getLatestDialog() == before);

        // a note change not yet sent: the row counts it and opens the dialog
        DataUtils.saveChange(app.data.ElementStore.Change.create(1, 100, 3, 1, 4, "text", "text"));
        // A new settings screen is needed because the count is read when the screen is built.
        settings = settings();
        assertTrue(text(settings, R.id.appSettingsAccountText).endsWith("Не отправлено изменений: 1"));
        settings.findViewById(R.id.appSettingsAccountLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text is expected to include the count of unsent changes.
        assertTrue(text(dialog.findViewById(R.id.globalDialogMsgText)).contains(": 1."));
    }

    /**
     * Overload for views that are not found through an activity, such as dialog and adapter rows.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    // ---- About ----

    @Test
    public void aboutShowsVersionCopiesItAndInstallsTheDirectUpdate() throws Exception {
        // The version check runs before About is built, so the screen already knows about version
        // 2 when it is created.
        ContactsMainMenuActivity launcher = launcher();
        shadowOf(launcher).clickMenuItem(R.id.action_about_application);
        checkVersion(null);
        AboutApplicationActivity about = next(launcher, AboutApplicationActivity.class);
        assertEquals("О приложении", about.getTitle().toString());
        TextView version = about.findViewById(R.id.aboutAppInfoVersion);
        // The shown version joins its parts with StringUtils.getSeparator(), while the long-click
        // copy below uses plain dots, so the two strings can differ.
        assertEquals("1.0" + app.text.StringUtils.getSeparator() + "1", version.getText().toString());
        assertEquals("Android версия для открытых сообществ", text(about, R.id.aboutAppInfoDesc));

        version.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        // performLongClick is expected to put the dotted version on the clipboard as the first
        // item of the primary clip.
        assertEquals("1.0.1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the server offers version 2 with a download address: the direct-update row
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
        // The request count is taken before the click, so waitFor can detect the fresh version
        // request that the click triggers.
        int asked = server.state.versionRequests;
        about.findViewById(R.id.aboutAppInfoUpgradeText).performClick();
        pressDialogButton(2);
        // Clicking the update text and confirming is expected to ask the server for the version
        // again before the download starts.
        waitFor(() -> server.state.versionRequests > asked);
        // peekNextStartedActivity does not consume the intent, so polling with it leaves the
        // intent for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
        Intent download = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download address comes from the StubServer on its dynamic port, so the expected URL
        // is built from server.port().
        assertEquals("http://127.0.0.1:" + server.port() + "/download/talvovan-1.1.apk", download.getDataString());
    }

    @Test
    public void storeRowWhenTheServerGivesNoDownloadAddress() throws Exception {
        // With no version URL, the test expects the available version to be reported through the
        // store row and not the direct-download row.
        server.state.versionUrl = "";
        checkVersion(null);
        assertEquals("1.1", UpdateInfo.getAvailableVersion());
        assertEquals("Доступна новая версия 1.1 в Google Play", UpdateInfo.getUpdateText("1.1"));
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        // Building a screen that shows an available update starts another check, so the test waits
        // for it to finish before reading the rows.
        waitFor(() -> !UpdateChecker.isRunning()); // the screen showing an update checks again
        assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeLayout).getVisibility());
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
        about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        // The store intent targets the Play Store package and ends with the app's id as the query
        // parameter.
        assertTrue(store.getDataString().endsWith("?id=ru.talvovan.app_288000040891"));

        // an up-to-date build: no update is available, so neither row
        server.state.versionCode = 1;
        checkVersion(null);
        assertNull(UpdateInfo.getAvailableVersion());
        assertNull(UpdateInfo.getUpdateText(null));
    }

    /**
     * Five taps on the version do nothing and the sixth opens a code dialog. Only the exact code
     * returned by TechInfoActivity.getServerInfo() leads on to the font test.
     */
    @Test
    public void sixTapsOnVersionAskTheCodeAndOnlyTheRightOneOpensFontTest() throws Exception {
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        View version = about.findViewById(R.id.aboutAppInfoVersion);
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 5; i++) version.performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        version.performClick();
        Dialog codeDialog = ShadowDialog.getLatestDialog();

        // Blank input gets its own toast and is not treated as a wrong code.
        enterCode("  ");
        assertEquals("Введите код", ShadowToast.getTextOfLatestToast());
        enterCode("wrong-code");
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast());
        // A leading space is not trimmed: the dialog stays open and no screen starts, so the code
        // must match exactly.
        enterCode(" " + TechInfoActivity.getServerInfo());
        assertTrue(codeDialog.isShowing());
        assertNull(shadowOf(about).getNextStartedActivity());

        enterCode(TechInfoActivity.getServerInfo());
        // The accepted code closes the code dialog, and the debug menu then opens as the new
        // latest dialog.
        assertFalse(codeDialog.isShowing());
        chooseItem(0);
        next(about, FontTestActivity.class);
    }

    // ---- tech info ----

    @Test
    public void techInfoSendsLogAndScreenshotAndClearsIni() throws Exception {
        BaseActivity settings = settings();
        settings.findViewById(R.id.appSettingsTechLayout).performClick();
        TechInfoActivity tech = next(settings, TechInfoActivity.class);
        // The tech screen is expected to show the StubServer's host and port.
        assertTrue(text(tech, R.id.activityTechInfoServerText).contains("Сервер: 127.0.0.1:" + server.port()));

        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        // Sending is asynchronous, so the test waits for each report to reach the server before
        // triggering the next one; waiting for 1 then 2 also fixes their order in the list.
        waitFor(() -> server.state.reports.size() == 1);
        tech.findViewById(R.id.activityTechInfoSendScreenshot).performClick();
        waitFor(() -> server.state.reports.size() == 2);
        State.Report log = server.state.reports.get(0);
        assertEquals(7, log.user);
        // The log report records which screen and action sent it.
        assertEquals("TechInfoActivity>send_log", log.info);
        assertTrue(server.state.reports.get(1).screenshot.length() > 0);
        // The toast appears only after the upload finishes, so the test polls for it.
        waitFor(() -> "Снимок экрана отправлен".equals(ShadowToast.getTextOfLatestToast()));

        // clearing the ini asks first; "no" keeps the settings, "yes" resets them but not the account
        // and the servers
        AppSettings.putString("start_page", "forums_fragment_code");
        AppSettings.putString(ConnectivityUtils.KEY_WEBDAV_URL, "http://127.0.0.1:" + server.port() + "/webdav/");
        PreferencesStore.putString(FontSettings.PREFS_GROUP, FontSettings.KEY_MESSAGE_SIZE, "20", true);
        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        // The first press keeps the stored start page; the second press below resets it.
        pressDialogButton(-3);
        assertEquals("forums_fragment_code", SettingsController.getStartPage());
        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        pressDialogButton(2);
        assertEquals("startpage_fragment_code", SettingsController.getStartPage());
        // After the reset the message size is back at 16 and the start page at its default, while
        // the server URL and WebDAV URL survive.
        assertEquals(16f, FontSettings.getMessageSize(), 0.01f);
        assertEquals(server.baseUrl(), AppSettings.getString(AppSettings.KEY_SERVER_URL, ""));
        assertEquals("http://127.0.0.1:" + server.port() + "/webdav/", AppSettings.getString(ConnectivityUtils.KEY_WEBDAV_URL, ""));

        // the font-test row opens the debug menu, which refuses a wrong code
        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        // This path reaches the same code dialog as the About taps.
        enterCode("1234");
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast());
        // A refused code starts no screen.
        assertNull(shadowOf(tech).getNextStartedActivity());
    }

    // ---- font adjustment ----

    @Test
    public void fontAdjustmentFromSettingsSavesSizesTheListsRead() throws Exception {
        BaseActivity settings = settings();
        settings.findViewById(R.id.appSettingsAppElementSettingsLinkCaption).performClick();
        // Entry 1 of the chooser opens the adjustment screen for messages, as its title shows.
        chooseItem(1);
        FontAdjustmentActivity adjust = next(settings, FontAdjustmentActivity.class);
        assertEquals("Шрифт: сообщения", adjust.getTitle().toString());
        EditText size = adjust.findViewById(R.id.fontAdjustMessagesTextSizeValue);
        assertEquals("16", size.getText().toString());
        adjust.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        adjust.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn).performClick();
        // getTextSize returns pixels, so dividing by scaledDensity turns it back into sp; one
        // press on the increase button takes 16 to 17.
        assertEquals(17f, ((TextView) adjust.findViewById(R.id.fontAdjustMessagesText)).getTextSize()
                / adjust.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        // a size out of range is refused and nothing is stored
        EditText date = adjust.findViewById(R.id.fontAdjustMessagesDateSizeValue);
        // 200 is outside the accepted range. The save refuses it with a toast naming the value,
        // stores nothing (the message size still reads 16) and keeps the screen open.
        date.setText("200");
        adjust.findViewById(R.id.fontAdjustMessagesSave).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Недопустимое значение «200»"));
        assertEquals(16f, FontSettings.getMessageSize(), 0.01f);
        assertFalse(adjust.isFinishing());

        // With a valid date size the whole form is saved at once: message size 17, small size 13
        // and a spacing scale of 1.1 from the single spacing press.
        date.setText("13");
        adjust.findViewById(R.id.fontAdjustMessagesSave).performClick();
        assertTrue(adjust.isFinishing());
        assertEquals(17f, FontSettings.getMessageSize(), 0.01f);
        assertEquals(13f, FontSettings.getSmallSize(), 0.01f);
        assertEquals(1.1f, FontSettings.getSpacingScale(), 0.01f);
    }

    @Test
    public void backWithUnsavedSizeAsksToSave() {
        // Type 0 selects the adjustment variant that has the contact-user size controls.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FontAdjustmentActivity.class)
                .putExtra("font_adjustment_type", 0);
        FontAdjustmentActivity adjust = Robolectric.buildActivity(FontAdjustmentActivity.class, intent).setup().get();
        // With nothing changed, back finishes the screen at once.
        adjust.onBackPressed();
        assertTrue(adjust.isFinishing());

        adjust = Robolectric.buildActivity(FontAdjustmentActivity.class, intent).setup().get();
        adjust.findViewById(R.id.fontAdjustContactUserSizeDecBtn).performClick();
        // After a change, back does not finish; it leaves a dialog open, and only the dialog
        // button finishes the screen.
        adjust.onBackPressed();
        assertFalse(adjust.isFinishing());
        pressDialogButton(2);
        assertTrue(adjust.isFinishing());
        // After the dialog, the main text size is expected to read 16.
        assertEquals(16f, FontSettings.getMainTextSize(), 0.01f);
    }

    // ---- font test ----

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void fontTestPreviewAndDeveloperScreens() throws Exception {
        FontTestActivity test = fontTest();
        EditText size = test.findViewById(R.id.activityFontTestFontSizeValue);
        // The starting size is read from the screen rather than assumed, so the test does not
        // depend on earlier stored values.
        float before = Float.parseFloat(size.getText().toString());
        test.findViewById(R.id.activityFontTestIncSizeBtn).performClick();
        assertEquals(before + 1, Float.parseFloat(size.getText().toString()), 0.01f);
        assertTrue(text(test, R.id.activityFontTestsDPIWidthTextView).startsWith("DPI="));
        test.findViewById(R.id.activityFontTestSetFontBtn).performClick();
        ListView fonts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int serif = 0;
        while (!"serif".equals(fonts.getAdapter().getItem(serif))) serif++;
        chooseItem(serif);
        assertEquals("serif", text(test, R.id.activityFontTestCurrFontName));
        // Pausing the activity stores the font size; it is saved as String.valueOf of a float, so
        // a start of 14 would be stored as "15.0".
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(test);
        assertEquals(String.valueOf(before + 1),
                PreferencesStore.getString("fonttests", "fonttests_spsize", "", true));

        test.findViewById(R.id.activityFontTestINI).performClick();
        // The ini screen lists the preference files by section, with the server URL in clear and
        // the password masked.
        IniContentsActivity ini = next(test, IniContentsActivity.class);
        String iniText = text(ini, R.id.iniContentsText);
        assertTrue(iniText.contains("[App_Settings_Prefs_File]"));
        assertTrue(iniText.contains("server_url=" + server.baseUrl()));
        assertTrue(iniText.contains("auth_pwd=***"));
        // The font-test activity still accepts clicks after the ini screen starts, because
        // Robolectric keeps it alive.
        test.findViewById(R.id.activityFontTestShowDB).performClick();
        AndroidDatabaseManager db = next(test, AndroidDatabaseManager.class);
        // The database screen is expected to report the same row count for the elements table as
        // DataUtils.count.
        assertTrue(text(db, R.id.databaseManagerText).contains("elements: " + DataUtils.count("elements") + " rows (type, id"));

        // clearing the database asks first (yes clears and ends the process: not pressed here)
        assertEquals(app.animation.Logger.isDebugBuild() ? View.VISIBLE : View.GONE,
                test.findViewById(R.id.activityFontTestClearDB).getVisibility());
        long elements = DataUtils.count("elements");
        test.findViewById(R.id.activityFontTestClearDB).performClick();
        assertEquals("Удалить все данные из базы данных?", text(ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogMsgText)));
        pressDialogButton(-3);
        // The count is compared with the one taken before, to show that this dialog button cleared
        // nothing.
        assertEquals(elements, DataUtils.count("elements"));

        // a newer build is known: the update row's button downloads it from this screen
        checkVersion(null);
        assertEquals(View.VISIBLE, test.findViewById(R.id.activityFontTestUpdateLayout).getVisibility());
        test.findViewById(R.id.activityFontTestUpdate).performClick();
        // The download starts asynchronously, so the test polls with peek and then consumes the
        // intent.
        waitFor(() -> shadowOf(test).peekNextStartedActivity() != null);
        assertEquals("http://127.0.0.1:" + server.port() + "/download/talvovan-1.1.apk",
                shadowOf(test).getNextStartedActivity().getDataString());
    }

    // ---- drawable demo ----

    @Test
    public void vmgDemoListsEveryVmgFieldAndScales() throws Exception {
        FontTestActivity test = fontTest();
        test.findViewById(R.id.activityFontTestVMG).performClick();
        VMGDemoActivity demo = next(test, VMGDemoActivity.class);
        ListView list = demo.findViewById(R.id.vmgDemoListView);
        VmgDemoAdapter adapter = (VmgDemoAdapter) list.getAdapter();
        int fields = 0;
        // getFields lists public fields, including inherited ones; counting those named with the
        // vmg_ prefix gives the number of rows the adapter must show.
        for (java.lang.reflect.Field f : VmgMarks.class.getFields()) if (f.getName().startsWith("vmg_")) fields++;
        assertEquals(fields, adapter.getCount());

        int i = 0;
        while (!adapter.getItem(i).equals("vmg_alarm")) i++;
        // Rows are built without a recycled view, so each call reflects the adapter's current
        // scale.
        View row = adapter.getView(i, null, list);
        int width = row.findViewById(R.id.vmgImageView).getLayoutParams().width;
        assertEquals("vmg_alarm", text(row.findViewById(R.id.vmgImageFileName)));
        demo.findViewById(R.id.vmgDemoBtnInc).performClick();
        assertEquals("110%", text(demo, R.id.vmgDemoCurrValue));
        // The scaled width is truncated to int, and the delta of 1 absorbs rounding: a width of 48
        // gives 52.8, cast to 52.
        assertEquals((int) (width * 1.1f), adapter.getView(i, null, list).findViewById(R.id.vmgImageView).getLayoutParams().width, 1);

        // the scale never reaches zero: at 10 % a further -10 % is ignored
        for (int k = 0; k < 12; k++) demo.findViewById(R.id.vmgDemoBtnDec).performClick();
        assertEquals("10%", text(demo, R.id.vmgDemoCurrValue));
    }
}
