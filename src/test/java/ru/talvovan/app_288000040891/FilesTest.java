/*
 * Drives the WebDAV file screens through their real views under Robolectric. start() signs in,
 * starts a WebDavServer, points the app's WebDAV setting at it and seeds files under common/, and
 * stop() shuts both servers down and resets TestApp after every test. Tests reach each screen as a
 * user would, from a link or from the launcher's lists and menus, by taking the intent the
 * previous activity started and building the next activity from it. After each action settle()
 * waits for the connection's work, and results are checked both in the list rows and in the files
 * stored under dav.root().
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.about.WebDavPublicFilesController;
import app.element.ElementFactory;
import app.element.FileAreaResolver;
import model.Element;
import app.animation.AppSettings;
import app.animation.ConnectivityUtils;
import core.ServiceManager;
import stub.StubServer;
import stub.WebDavServer;

/**
 * The files screens against the stand-in server and the WebDAV stand-in (Tomcat's WebdavServlet):
 * the public files browser (browse, copy/move with a name clash, upload, menu), the downloaded
 * files, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Both servers are created in start() and stopped in stop(); the null checks cover a start()
     * that failed before assigning them.
     */
    private StubServer server;
    private WebDavServer dav;

    @Before
    public void start() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        dav = WebDavServer.start();
        // Must be set before any screen opens: publicFilesCloseWithoutSettingIndexOrServer shows
        // the public files screen finishing once this setting is cleared.
        AppSettings.putString(ConnectivityUtils.KEY_WEBDAV_URL, dav.baseUrl());
        // common/ gets two folders and a readme.txt whose name also exists inside Архив, the clash
        // the copy and move tests rely on.
        dav.put("common/Отчёты/план.txt", "план");
        dav.put("common/Архив/readme.txt", "old readme");
        dav.put("common/readme.txt", "new readme");
    }

    @After
    public void stop() throws Exception {
        if (dav != null) dav.stop();
        if (server != null) server.stop();
        TestApp.stop();
    }

    /** Lets the connection's thread finish and the main thread run what it announced. */
    private static void settle() throws InterruptedException {
        TestApp.waitForConnection();
        TestApp.waitForConnection();
    }

    private WebDavPublicFilesActivity openCommonFiles() throws Exception {
        // a link to the folder, tapped in a message, opens the public files screen
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // Opening a folder URL does not show it in the launcher; it starts another activity, whose
        // intent is taken on the next line.
        app.animation.ImageViewer.open(dav.baseUrl() + "common/", launcher, null, -1, -1, false);
        Intent intent = org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity();
        // the connection's thread is held until the screen is up: the preloader turns meanwhile
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // The posted task occupies the connection's thread until the latch opens, so the screen's
        // folder read cannot finish before the preloader is checked.
        ServiceManager.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        WebDavPublicFilesActivity activity = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
        assertTrue(shown(activity, R.id.webdavPublicFilesPreloaderLayout));
        // settle() waits on that same thread, so the latch has to be released first.
        hold.countDown();
        settle();
        assertFalse(shown(activity, R.id.webdavPublicFilesPreloaderLayout));
        return activity;
    }

    /**
     * Builds each row through the adapter instead of reading the list's child views, so the result
     * covers every position in adapter order, whatever is laid out on screen.
     */
    private static ArrayList<String> rows(Activity a, int listId) {
        ListView list = a.findViewById(listId);
        ArrayList<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.oneWebdavResCaptionTextView)).getText().toString());
        }
        return names;
    }

    /**
     * Same adapter walk as rows, stopping at the first exact caption match; when none matches it
     * fails with an AssertionError naming the caption.
     */
    private static View row(Activity a, String caption) {
        ListView list = a.findViewById(R.id.webdavPublicFilesListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (caption.equals(((TextView) row.findViewById(R.id.oneWebdavResCaptionTextView)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + caption);
    }

    private static void tapRow(Activity a, String caption) throws InterruptedException {
        // settle() follows the tap so that a folder read started by it has finished before the
        // caller checks the rows.
        row(a, caption).findViewById(R.id.oneWebdavResCaptionTextView).performClick();
        settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Picks an entry of the row's menu (ContextMenuBuilder popup). */
    private static void rowMenu(Activity a, String caption, String entry) {
        // The row's menu button shows a PopupWindow rather than a PopupMenu, so the entry is
        // located by its text inside the window's content view.
        row(a, caption).findViewById(R.id.oneWebdavResMenuBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View hit = find(popup.getContentView(), entry);
        while (hit.getId() != R.id.contextMenuItemLayoutTotalLayout) hit = (View) hit.getParent();
        // The click goes to the enclosing item layout found by walking up the parents; if the text
        // was not found, find returns null and the walk fails with a NullPointerException.
        hit.performClick();
    }

    /**
     * Depth-first search in child order, returning the first matching view or null.
     */
    private static View find(View v, String text) {
        // "" finds the first input field
        if (text.isEmpty() ? v instanceof android.widget.EditText : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Unlike the row menu this is a PopupMenu, so its click listener is called directly with the
     * item of the given id.
     */
    private static void topMenu(Activity a, int itemId) throws InterruptedException {
        a.findViewById(R.id.webdavPublicFilesMenuBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        settle();
    }

    /**
     * Reads the file straight from the WebDAV server's folder, so assertions check what the server
     * stored rather than what the screen lists.
     */
    private String onServer(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dav.root(), path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void publicFilesBrowseCopyOntoTakenNameAndUpload() throws Exception {
        WebDavPublicFilesActivity activity = openCommonFiles();
        assertEquals(Arrays.asList("Архив", "Отчёты", "readme.txt"), rows(activity, R.id.webdavPublicFilesListView));
        assertEquals("Общие файлы", text(activity, R.id.webdavPublicFilesCurrentTabCaptionText));
        assertFalse(shown(activity, R.id.webdavPublicFilesListViewUpFolderLayout));

        tapRow(activity, "Отчёты");
        assertEquals(Arrays.asList("план.txt"), rows(activity, R.id.webdavPublicFilesListView));
        assertEquals("Общие файлы / Отчёты", text(activity, R.id.webdavPublicFilesCurrentTabCaptionText));
        // Going up stays on the screen and reloads the parent folder, which settle() waits for.
        activity.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).performClick();
        settle();
        assertEquals("Общие файлы", text(activity, R.id.webdavPublicFilesCurrentTabCaptionText));

        // copy readme.txt into Архив, which has a readme.txt already: the dialog, then "change name"
        rowMenu(activity, "readme.txt", "Копировать");
        // Choosing copy only arms the operation: the copy/move bar appears, the target folder is
        // reached by navigating, here into Архив, and paste starts the copy.
        assertTrue(shown(activity, R.id.webdavPublicFilesListViewCopyMoveLayout));
        tapRow(activity, "Архив");
        activity.findViewById(R.id.webdavPublicFilesCopyMovePasteText).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("«readme.txt» уже есть в этой папке", ((TextView) dialog.findViewById(R.id.copyMoveConfirmationInfoText)).getText().toString());
        dialog.findViewById(R.id.copyMoveConfirmationChangeNameLayout).performClick();
        settle();
        // Changing the name keeps both files: the copy becomes "readme (1).txt", the stem "readme"
        // with " (1)" added and the ".txt" extension kept, while the original stays untouched.
        assertEquals(Arrays.asList("readme (1).txt", "readme.txt"), rows(activity, R.id.webdavPublicFilesListView));
        assertEquals("new readme", onServer("common/Архив/readme (1).txt"));
        assertEquals("old readme", onServer("common/Архив/readme.txt"));
        // A finished paste hides the copy/move bar again.
        assertFalse(shown(activity, R.id.webdavPublicFilesListViewCopyMoveLayout));

        // upload: the menu's entry asks for a file, the chosen one goes into the folder shown
        topMenu(activity, R.id.action_webdav_upload_file);
        // The upload entry starts a picker for a result; the test answers with a file: URI to a
        // file it wrote into the app cache, and the upload lands in the folder shown, Архив.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "смета.txt");
        Files.write(local.toPath(), "смета".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
        settle();
        assertEquals("Файл загружен", ShadowToast.getTextOfLatestToast());
        assertEquals("смета", onServer("common/Архив/смета.txt"));
        assertTrue(rows(activity, R.id.webdavPublicFilesListView).contains("смета.txt"));

        // a new folder; the same name again is refused by the server
        for (String toast : new String[]{"Папка создана", "Такая папка уже есть"}) {
            topMenu(activity, R.id.action_webdav_create_folder);
            android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((android.widget.EditText) find(ask.getWindow().getDecorView(), "")).setText("Сметы");
            ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertTrue(new File(dav.root(), "common/Архив/Сметы").isDirectory());
    }

    @Test
    public void downloadedFilesListedAndDeleted() throws Exception {
        // users/7c/8 is the folder shared with user 8, as filesTabOfUserPage checks; putting a
        // file there first makes it appear on that user's files tab.
        dav.put("users/7c/8/договор.txt", "договор");
        OtherUserActivity activity = openBorisFiles();
        // Tapping a file, unlike a folder, starts an ACTION_VIEW intent, and the file then shows
        // up among the downloads.
        tapRow(activity, "договор.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());

        topMenu(activity, R.id.action_webdav_show_all_downloads);
        Intent next = shadowOf(activity).getNextStartedActivity();
        WebDavDownloadedFilesActivity downloads = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class, next).setup().get();
        assertEquals(Arrays.asList("договор.txt"), rows(downloads, R.id.webdavDownloadedFilesListView));
        View row = ((ListView) downloads.findViewById(R.id.webdavDownloadedFilesListView)).getAdapter().getView(0, null, null);
        // The source line shows the server folder the downloaded file came from.
        assertEquals("/webdav/users/7c/8", ((TextView) row.findViewById(R.id.oneWebdavResSourceTextView)).getText().toString());
        // The count in the caption follows the number of downloaded files, here 1.
        assertEquals("Удалить все файлы (1)", text(downloads, R.id.webdavDownloadedFilesDeleteAllFilesCaption));

        downloads.findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout).performClick();
        // The dialog's view with id 2 is clicked, the same button id the MessageDialog test in
        // CoreTest expects back from its callback.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        settle();
        assertTrue(rows(downloads, R.id.webdavDownloadedFilesListView).isEmpty());
        assertTrue(shown(downloads, R.id.webdavDownloadedFilesNoItemsLayout));
        assertEquals("Загруженных файлов нет", text(downloads, R.id.webdavDownloadedFilesNoItemsCaptionText));
    }

    @Test
    public void publicFilesCloseWithoutSettingIndexOrServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebDavPublicFilesActivity.class)
                .putExtra("WEBDAV_PUBLIC_FILES_START_URL", dav.baseUrl() + "common/");
        // With only the start URL and no settings index, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get().isFinishing());

        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 1);
        // Index 1 also makes the screen finish.
        assertTrue(Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get().isFinishing());

        AppSettings.putString(ConnectivityUtils.KEY_WEBDAV_URL, "");
        intent.putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        // Index 0 finishes the screen too once the WebDAV setting has been cleared.
        assertTrue(Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void nameClashDoAnywayReplacesAndCancelKeepsBoth() throws Exception {
        WebDavPublicFilesActivity activity = openCommonFiles();
        // move with "do anyway": Архив/readme.txt is replaced, the source is gone
        rowMenu(activity, "readme.txt", "Переместить");
        tapRow(activity, "Архив");
        activity.findViewById(R.id.webdavPublicFilesCopyMovePasteText).performClick();
        settle();
        // Do anyway overwrites the target and, for a move, removes the source, as the file checks
        // below confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationDoAnywayLayout).performClick();
        settle();
        assertEquals("Перемещено", ShadowToast.getTextOfLatestToast());
        assertEquals("new readme", onServer("common/Архив/readme.txt"));
        assertFalse(new File(dav.root(), "common/readme.txt").exists());

        // copy onto its own name and cancel: nothing changes and the copy waits for another folder
        rowMenu(activity, "readme.txt", "Копировать");
        // Paste is pressed without navigating, so the target is Архив itself and the clash is with
        // the file's own name.
        activity.findViewById(R.id.webdavPublicFilesCopyMovePasteText).performClick();
        settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.copyMoveConfirmationCancelLayout).performClick();
        settle();
        assertEquals(Arrays.asList("readme.txt"), rows(activity, R.id.webdavPublicFilesListView));
        // Cancel leaves the copy/move bar shown, so another folder can still be chosen.
        assertTrue(shown(activity, R.id.webdavPublicFilesListViewCopyMoveLayout));

        // back drops the waiting copy, then returns to the folder before, then leaves
        activity.onBackPressed();
        assertFalse(shown(activity, R.id.webdavPublicFilesListViewCopyMoveLayout));
        activity.onBackPressed();
        settle();
        assertEquals("Общие файлы", text(activity, R.id.webdavPublicFilesCurrentTabCaptionText));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The launcher on the tab with this code, once the connection has settled. */
    private static ContactsMainMenuActivity launcherOn(String tabCode) throws InterruptedException {
        // EXTRA_START_TAB selects the launcher's starting tab by its code string.
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra(ContactsMainMenuActivity.EXTRA_START_TAB, tabCode)).setup().get();
        settle();
        return launcher;
    }

    /** The screen the activity started last, shown, once the connection has settled. */
    private static <T extends Activity> T started(Class<T> type, Activity from) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so successive calls on the same
        // activity take successive intents.
        T page = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return page;
    }

    /** Taps the user's page's tab of the page key (its pager names each page by the key's hash). */
    private static void tapTab(Activity a, String pageKey) {
        androidx.viewpager2.widget.ViewPager2 pager = a.findViewById(R.id.activityOtherUserPagerViewPager);
        com.google.android.material.tabs.TabLayout tabs = a.findViewById(R.id.activityOtherUserPagerTabLayout);
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
            // Every position whose item id matches has its tab clicked; when none matches nothing
            // happens and the caller's later checks fail.
            if (pager.getAdapter().getItemId(i) == pageKey.hashCode()) tabs.getTabAt(i).getCustomView().performClick();
        }
    }

    /**
     * The launcher's conversations, Boris's page, a tap on its files tab; the preloader turns
     * while the folder is read.
     */
    private OtherUserActivity openBorisFiles() throws Exception {
        ContactsMainMenuActivity launcher = launcherOn("messages_history_fragment_code");
        ListView conversations = launcher.findViewById(R.id.mainListView);
        // The first conversation has to lead to user 8's page, whose files and shared folder the
        // tests then check.
        conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
        OtherUserActivity page = started(OtherUserActivity.class, launcher);
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        ServiceManager.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The tab is tapped while the connection's thread is held, so the preloader is still shown
        // when checked.
        tapTab(page, "public_files_tab");
        // Idling the main looper lets the page switch and the files view appear before the
        // preloader check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(shown(page, R.id.webdavPublicFilesPreloaderLayout));
        hold.countDown();
        settle();
        return page;
    }

    @Test
    public void filesTabOfUserPage() throws Exception {
        dav.put("users/8/Фото/лето.jpg", "jpg");
        OtherUserActivity page = openBorisFiles();

        // the folder Anna and Boris share (users/7c/8) is made on first use, empty
        assertTrue(new File(dav.root(), "users/7c/8").isDirectory());
        // The shared folder opens first, with the empty-folder message since nothing was put
        // there.
        assertEquals("Общие файлы с \"Борис Петров\"", text(page, R.id.webdavPublicFilesCurrentTabCaptionText));
        assertEquals("В папке нет файлов", text(page, R.id.webdavPublicFilesNoFilesCaptionText));
        assertTrue(shown(page, R.id.webdavPublicFilesNoFilesLayout));

        // the menu switches to Boris's own files: open a folder, go up
        topMenu(page, R.id.action_webdav_user_files);
        assertEquals("Файлы \"Борис Петров\"", text(page, R.id.webdavPublicFilesCurrentTabCaptionText));
        // The user's own files come from users/8/, seeded with the Фото folder at the start of
        // this test.
        assertEquals(Arrays.asList("Фото"), rows(page, R.id.webdavPublicFilesListView));
        tapRow(page, "Фото");
        assertEquals(Arrays.asList("лето.jpg"), rows(page, R.id.webdavPublicFilesListView));
        assertEquals("Файлы \"Борис Петров\" / Фото", text(page, R.id.webdavPublicFilesCurrentTabCaptionText));
        // Going up from Фото returns to the user's own root, not to the shared folder.
        page.findViewById(R.id.webdavPublicFilesListViewUpFolderLayout).performClick();
        settle();
        assertEquals(Arrays.asList("Фото"), rows(page, R.id.webdavPublicFilesListView));
    }

    /** The contacts tab's user menu opens the user's files (mode 3) on the files tab of the user's page. */
    @Test
    public void contactsMenuOpensUserFiles() throws Exception {
        dav.put("users/8/Фото/лето.jpg", "jpg");
        ContactsMainMenuActivity launcher = launcherOn("contacts_fragment_code");
        android.widget.ExpandableListView contacts = launcher.findViewById(R.id.contactsListView);
        // Child 0 of group 0 has to be user 8; getChildView builds that row without expanding the
        // group.
        View boris = contacts.getExpandableListAdapter().getChildView(0, 0, false, null, contacts);
        boris.findViewById(R.id.contactListContactMenuImgBtnLayout).performClick();
        ContactsTest.clickMenuEntry("Файлы пользователя");
        OtherUserActivity page = started(OtherUserActivity.class, launcher);
        // The page opens straight on the user's own files, unlike the conversation path, which
        // opens on the shared folder.
        assertEquals("Файлы \"Борис Петров\"", text(page, R.id.webdavPublicFilesCurrentTabCaptionText));
        assertEquals(Arrays.asList("Фото"), rows(page, R.id.webdavPublicFilesListView));
    }

    /**
     * A service's menu opens the files of its department, or the community's for its own area, on
     * the area's page; a contact group's menu, those of its channel, a department's group.
     */
    @Test
    public void serviceAndGroupMenusOpenAreaFiles() throws Exception {
        // The service at list position 4 must resolve to groups/201, since the file seeded there
        // is the only row expected.
        dav.put("groups/201/график отпусков.txt", "график");
        ContactsMainMenuActivity launcher = launcherOn("services_fragment_code");
        ListView services = launcher.findViewById(R.id.servicesView);
        ServicesTest.menuEntry(services, 4, "Файлы отдела");
        OneElementActivity department = started(OneElementActivity.class, launcher);
        assertEquals("Файлы отдела \"Бухгалтерия\"", text(department, R.id.webdavPublicFilesCurrentTabCaptionText));
        assertEquals(Arrays.asList("график отпусков.txt"), rows(department, R.id.webdavPublicFilesListView));
        // The service at position 5 opens the community's files, which come from the common/ tree
        // seeded in start(), hence the same three rows as the public files screen.
        ServicesTest.menuEntry(services, 5, "Файлы сообщества");
        OneElementActivity organization = started(OneElementActivity.class, launcher);
        assertEquals("Файлы сообщества \"Сообщество «Пример»\"", text(organization, R.id.webdavPublicFilesCurrentTabCaptionText));
        assertEquals(Arrays.asList("Архив", "Отчёты", "readme.txt"), rows(organization, R.id.webdavPublicFilesListView));

        // the group menu's files entry: a department's group with published files opens on its files tab
        dav.put("groups/104/прайс.txt", "прайс");
        ContactsMainMenuActivity contacts = launcherOn("contacts_fragment_code");
        android.widget.ExpandableListView groups = contacts.findViewById(R.id.contactsListView);
        // Group position 1, built as expanded, carries the menu button that is clicked.
        groups.getExpandableListAdapter().getGroupView(1, true, null, groups).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        ContactsTest.clickMenuEntry("Файлы Отдел продаж");
        OneElementActivity sales = started(OneElementActivity.class, contacts);
        assertEquals("Файлы отдела \"Отдел продаж\"", text(sales, R.id.webdavPublicFilesCurrentTabCaptionText));
        // The group's files come from groups/104, seeded just above with a single file.
        assertEquals(Arrays.asList("прайс.txt"), rows(sales, R.id.webdavPublicFilesListView));
    }
}
