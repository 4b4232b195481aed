/*
 * Drives the app's contacts screens under Robolectric against a StubServer that TestApp signs
 * into, checking both the views and the server's state after each action. Each test keeps the
 * server in the `server` field so the @After hook can stop it and then TestApp. Most tests call
 * TestApp.waitForConnection after an action before reading server.state or the adapters. The
 * static helpers at the end drive popups and dialogs: clickMenuEntry finds a title in the newest
 * popup through the recursive findText, and confirm clicks a view in the newest dialog. Both then
 * idle the main looper so the work they post has run before the next assertion.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.element.BlacklistUser;
import app.marks.ContactListFragment;
import core.ServiceManager;
import model.Element;
import stub.State;
import stub.StubServer;

/**
 * Against the stand-in server: the contacts tab, the contact dialogs, the users catalog
 * and the blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Null until a test signs in or starts a server, which is why stop() checks it before
     * stopping.
     */
    private StubServer server;

    /** Spinners report selections as on a device (not at once on setSelection). */
    @BeforeClass
    public static void realSpinners() {
        // Set before any activity is built, so the spinner in the move dialog gets its selection
        // through the looper; that test idles the looper after setSelection before it reads the
        // selected item.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        // Cleared after the class so the setting does not carry over into other test classes run
        // in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @After
    public void stop() throws Exception {
        // The server is stopped before TestApp.stop, and only when one was started; a test that
        // failed before signing in leaves the field null.
        if (server != null) server.stop();
        TestApp.stop();
    }

    /** From the settings screen: the blocked users; one unblocked, then the list cleared (confirms), the empty state. */
    @Test
    public void blacklistUnblocksUser() throws Exception {
        // Each test signs in afresh, and the returned server goes into the field so the @After
        // hook can stop it.
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // The server state is changed before any screen is built, so the blacklist screen picks up
        // id 11 on its first load.
        server.state.blacklists.get(7).add(11);
        // launcher menu -> settings -> the blacklist row
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // The screens are reached as a user would reach them: the menu click or row click starts
        // an intent, getNextStartedActivity takes it, and that intent builds the next activity.
        Shadows.shadowOf(launcher).clickMenuItem(R.id.action_application_settings);
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.appSettingsBlackListLayout).performClick();
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        // The blacklist is read from the server, so the adapter is only checked after this wait.
        TestApp.waitForConnection();
        ListView list = activity.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(2, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a fresh row for row 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Евгений Соколов", ((TextView) row.findViewById(R.id.blacklistUserNameText)).getText().toString());

        // The row's menu button opens a popup, clickMenuEntry taps the entry with that title, and
        // confirm(2) presses view id 2 in the dialog that follows.
        row.findViewById(R.id.blacklistUserMenuImgBtn).performClick();
        clickMenuEntry("Убрать из черного списка");
        confirm(2);
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        // Worked: the two rows show that the list under key 7 held one id from the demo data and
        // then the appended 11, [x, 11]. Unblocking row 0 removes x and leaves [11], and the
        // adapter drops to one row.
        assertEquals(Arrays.asList(11), server.state.blacklists.get(7));
        assertEquals(1, list.getAdapter().getCount());

        // clear the list
        activity.findViewById(R.id.activityBlacklistMainClearListLayout).performClick();
        confirm(2);
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertTrue(server.state.blacklists.get(7).isEmpty());
        // Once the list is empty, the empty-state layout shows and the clear row is hidden, so a
        // second clear cannot be started.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
        assertEquals("Черный список пуст", ((TextView) activity.findViewById(R.id.activityBlacklistNoUsersCaptionText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.activityBlacklistMainClearListLayout).getVisibility());
    }

    /**
     * The catalog (as the contacts tab opens it to add users to "Друзья") lists the departments,
     * honours its extras, and adds a user to the default group.
     */
    @Test
    public void catalogAddsUserToDefaultGroup() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // The catalog reads these three string keys: a default-group element for its add dialog, a
        // count of groups to show on start (0 here), and an element to scroll to at start.
        Intent start = new Intent().putExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", "-1:2")
                .putExtra("USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START", 0)
                .putExtra("USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", "2:11");
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class, start).setup().get();
        TestApp.waitForConnection();
        ExpandableListView list = activity.findViewById(R.id.usersCatalogAvailableUsersListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Бухгалтерия", ((Element) adapter.getGroup(0)).getName());
        // Only the first department is open even though the start count is 0, which is the state
        // this test expects from the extras above.
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        // This is child 1 of group 0; the adapter builds the view without an existing one to
        // reuse.
        View daria = adapter.getChildView(0, 1, false, null, list);
        assertEquals("Дарья Кузнецова", text(daria, R.id.contactListContactName));

        // For a user who is not yet in contacts, the in-contacts icon opens the add dialog. The
        // looper is idled so the dialog is shown before getLatestDialog reads it.
        daria.findViewById(R.id.contactListContactInContactsImg).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Добавить в группу контактов", text(dialog.findViewById(android.R.id.content), R.id.addToContactsDialogCaptionText));
        assertTrue(((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbFromList)).isChecked());
        // The spinner starts on the group named by the default-group extra, with the from-list
        // radio button checked.
        assertEquals("Друзья", ((android.widget.Spinner) dialog.findViewById(R.id.addToContactsDialogGroupSpinner)).getSelectedItem());
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        // Group index 1 under key 7 ends as [10, 11]: the new id is appended after the existing
        // member.
        assertEquals(Arrays.asList(10, 11), server.state.users.get(7).groups.get(1).users);
        // BlacklistUser.isInContacts is the client's own view of contacts, and it has caught up
        // with the add by this point.
        assertTrue(BlacklistUser.isInContacts(11));
    }

    /**
     * From the catalog, a contact is moved to a new group (MoveFromContactsDialog), then removed;
     * an add the server refuses shows its toast.
     */
    @Test
    public void catalogMovesAndRemovesContact() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // Built without extras, the catalog still lists its departments once the connection has
        // loaded them.
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
        TestApp.waitForConnection();
        ExpandableListView list = activity.findViewById(R.id.usersCatalogAvailableUsersListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View vera = adapter.getChildView(1, 1, false, null, list);
        assertEquals("Вера Иванова", text(vera, R.id.contactListContactName));

        // This user is already in contacts, so the same icon opens the move/remove dialog (the
        // moveFromContactsDialog ids) and not the add dialog.
        vera.findViewById(R.id.contactListContactInContactsImg).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picking the move-to-other-group action, then the other-group radio button with a typed
        // name, asks for a new group with that name.
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogRbOther)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Проект");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        // The dialog closes on OK without waiting for the server's answer.
        assertFalse(dialog.isShowing());
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        // The new group is appended at index 2 and holds only id 9.
        assertEquals("Проект", server.state.users.get(7).groups.get(2).name);
        assertEquals(Arrays.asList(9), server.state.users.get(7).groups.get(2).users);

        // The same row view is clicked again. Its dialog's default action removes the contact, so
        // group 2 empties and the client no longer counts id 9 as a contact.
        vera.findViewById(R.id.contactListContactInContactsImg).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertTrue(server.state.users.get(7).groups.get(2).users.isEmpty());
        assertFalse(BlacklistUser.isInContacts(9));

        // Daria was added elsewhere meanwhile: the server refuses, the toast says why
        server.state.users.get(7).groups.get(0).users.add(11);
        adapter.getChildView(0, 1, false, null, list).findViewById(R.id.contactListContactInContactsImg).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.addToContactsDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertEquals("Контакт не изменен: already in contacts", ShadowToast.getTextOfLatestToast());
    }

    /** A search lists the matches with their department; one that matches nobody shows "nothing found". */
    @Test
    public void catalogSearch() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
        TestApp.waitForConnection();
        ((EditText) activity.findViewById(R.id.usersCatalogSearchText)).setText("соколов");
        activity.findViewById(R.id.usersCatalogBtnSearch).performClick();
        // The search result is only read after the connection has answered.
        TestApp.waitForConnection();
        ListView results = activity.findViewById(R.id.usersCatalogCurrentSearchListView);
        assertEquals(View.VISIBLE, results.getVisibility());
        // The lowercase query matches a capitalised surname, so the match ignores case, as this
        // test expects; the row also shows the department.
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Евгений Соколов", text(row, R.id.ContactsUserName));
        assertEquals("Разработка", text(row, R.id.ContactsUserCompany));

        ((EditText) activity.findViewById(R.id.usersCatalogSearchText)).setText("нет такого");
        activity.findViewById(R.id.usersCatalogBtnSearch).performClick();
        TestApp.waitForConnection();
        // With no match, the results list is hidden and the catalog caption shows instead.
        assertEquals(View.GONE, results.getVisibility());
        assertEquals("Ничего не найдено", text(activity.findViewById(android.R.id.content), R.id.usersCatalogNothingAvailableCaption));
    }

    /**
     * Set by openContacts and by the preloader test. fragment() and nextStarted() read it, so they
     * only work after one of those has run.
     */
    private ContactsMainMenuActivity launcher;

    /** The launcher's contacts tab (its list), after the first sync. */
    private ExpandableListView openContacts() throws Exception {
        // openContacts signs in itself, so the tests that use it never call signIn.
        server = TestApp.signIn("anna@example.org", "anna-pass");
        launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra(ContactsMainMenuActivity.EXTRA_START_TAB, "contacts_fragment_code")).setup().get();
        TestApp.waitForConnection();
        return launcher.findViewById(R.id.contactsListView);
    }

    private ContactListFragment fragment() {
        // Returns the first ContactListFragment the activity's support fragment manager holds. If
        // there is none it throws AssertionError, so the test fails with a message instead of a
        // NullPointerException.
        for (Fragment f : launcher.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactListFragment) return (ContactListFragment) f;
        }
        throw new AssertionError("no contacts tab");
    }

    private Intent nextStarted() {
        // getNextStartedActivity takes the oldest intent not yet read, so each menu tap that
        // starts an activity is matched by exactly one call here.
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    /** The group menu: rename (an empty name is refused first), move lower, delete after the confirm, the catalog (also for a new group). */
    @Test
    public void groupMenuRenamesMovesAndDeletes() throws Exception {
        ExpandableListView list = openContacts();
        // A third group with id 50 goes straight into the server state, and the posted
        // syncContacts makes the client fetch it.
        State.Group family = new State.Group();
        family.id = 50;
        family.name = "Семья";
        server.state.users.get(7).groups.add(family);
        ServiceManager.post(ServiceManager::syncContacts);
        TestApp.waitForConnection();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        // A group the client has not seen before is shown expanded.
        assertTrue(list.isGroupExpanded(2)); // a new group shows open

        // rename "Друзья": an empty name is refused in the dialog, then "Друзья и соседи"
        adapter.getGroupView(1, true, null, list).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenuEntry("Переименовать группу");
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.groupRenameDialogNameEdit);
        assertEquals("Друзья", name.getText().toString());
        // A name of only spaces is refused, so the dialog stays open and shows its error caption;
        // the check therefore looks past blanks.
        name.setText("  ");
        rename.findViewById(R.id.groupRenameDialogBtnOk).performClick();
        assertEquals("Необходимо ввести название группы", text(rename.findViewById(android.R.id.content), R.id.groupRenameDialogErrorCaption));
        assertTrue(rename.isShowing());
        name.setText("Друзья и соседи");
        rename.findViewById(R.id.groupRenameDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertEquals("Друзья и соседи", text(adapter.getGroupView(1, true, null, list), R.id.contactListGroupLayoutName));

        // move it one place lower (submenu)
        adapter.getGroupView(1, true, null, list).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenuEntry("Переместить группу в списке");
        // The submenu opens as a newer popup, and getLatestPopupWindow then returns it, so the
        // second call finds the entry there.
        clickMenuEntry("Ниже");
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        // Worked: the order [Коллеги, Друзья и соседи, Семья] becomes [Коллеги, Семья, Друзья и
        // соседи] after moving index 1 lower, so both server index 2 and adapter group 2 hold the
        // renamed group.
        assertEquals("Друзья и соседи", server.state.users.get(7).groups.get(2).name);
        assertEquals("Друзья и соседи", ((Element) adapter.getGroup(2)).getName());

        // delete "Семья" (now second) after the confirm
        adapter.getGroupView(1, true, null, list).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenuEntry("Удалить группу");
        confirm(2);
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        // The server and the adapter are back to the two demo groups.
        assertEquals(2, server.state.users.get(7).groups.size());
        assertEquals(2, adapter.getGroupCount());

        // add users to a group: the catalog with that group as the default
        adapter.getGroupView(0, true, null, list).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenuEntry("Добавить пользователей в группу");
        Intent catalog = nextStarted();
        assertEquals(UsersCatalogActivity.class.getName(), catalog.getComponent().getClassName());
        // The catalog receives the first group's element code as its default group.
        assertEquals("-1:1", catalog.getStringExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT"));
        adapter.getGroupView(0, true, null, list).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenuEntry("Справочник и добавление контактов");
        // The second entry also starts the catalog; only the target class is checked.
        assertEquals(UsersCatalogActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a new group: the catalog with no group chosen (its add dialog names the new group)
        adapter.getGroupView(0, true, null, list).findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        clickMenuEntry("Новая группа контактов");
        Intent newGroup = nextStarted();
        assertEquals(UsersCatalogActivity.class.getName(), newGroup.getComponent().getClassName());
        // A new group starts the catalog without any default-group extra.
        assertFalse(newGroup.hasExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT"));
    }

    /** The group menu of a group with a channel opens the channel's info, feed, marks and files. */
    @Test
    public void groupMenuOpensGroupChannel() throws Exception {
        ExpandableListView list = openContacts();
        View colleagues = list.getExpandableListAdapter().getGroupView(0, true, null, list);
        // Each pair holds a menu title and the start-fragment string that the opened page should
        // carry.
        String[][] entries = {{"Информация о Новости компании", launcher.getString(R.string.action_element_info)},
                {"Канал Новости компании", launcher.getString(R.string.action_element_forums)},
                {"Пометки к Новости компании", launcher.getString(R.string.action_element_marks)},
                {"Файлы Новости компании", launcher.getString(R.string.action_element_public_files)}};
        for (String[] entry : entries) {
            colleagues.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
            clickMenuEntry(entry[0]);
            Intent page = nextStarted();
            assertEquals(OneElementActivity.class.getName(), page.getComponent().getClassName());
            // All four entries open the same element, and only the start fragment differs.
            assertEquals("4:101", page.getStringExtra("bundle_param_element"));
            assertEquals(entry[1], page.getStringExtra("one_element_start_fragment"));
        }
        // "Друзья" has a channel the device never stored: each entry opens its page all the same
        View friends = list.getExpandableListAdapter().getGroupView(1, true, null, list);
        for (String entry : new String[] {"Информация о Отдел продаж", "Канал Отдел продаж", "Пометки к Отдел продаж", "Файлы Отдел продаж"}) {
            friends.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
            clickMenuEntry(entry);
            // Each started page is built for real; if the page is not finishing, it opened even
            // though the device lacks the channel. The entry title is the assertion message, so a
            // failure names the entry.
            assertFalse(entry, Robolectric.buildActivity(OneElementActivity.class, nextStarted()).setup().get().isFinishing());
        }
    }

    /** The user menu: info, move to another group, remove after the confirm; a refused removal shows its toast. */
    @Test
    public void userMenuMovesAndRemoves() throws Exception {
        ExpandableListView list = openContacts();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The first child of the first group, whose menu button is clicked for each action below.
        View boris = adapter.getChildView(0, 0, false, null, list);
        boris.findViewById(R.id.contactListContactMenuImgBtnLayout).performClick();
        clickMenuEntry("Информация о пользователе");
        Intent info = nextStarted();
        // The info entry passes the user's element code and the page name "О пользователе".
        assertEquals("2:8", info.getStringExtra("bundle_param_element"));
        assertEquals("О пользователе", info.getStringExtra("user_activity"));

        // move Boris to "Друзья"
        boris.findViewById(R.id.contactListContactMenuImgBtnLayout).performClick();
        clickMenuEntry("Переместить в другую группу");
        ShadowLooper.idleMainLooper();
        Dialog move = ShadowDialog.getLatestDialog();
        assertEquals("Переместить в группу контактов", text(move.findViewById(android.R.id.content), R.id.addToContactsDialogCaptionText));
        android.widget.Spinner groups = move.findViewById(R.id.addToContactsDialogGroupSpinner);
        // The spinner starts on the group the user is in now.
        assertEquals("Коллеги", groups.getSelectedItem());
        // With real spinner selection turned on, the change arrives through the looper, so the
        // looper is idled before the selection is read.
        groups.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Друзья", groups.getSelectedItem());
        move.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        // the connection's thread regroups the users; until the list hears of it, it shows the users it had
        CountDownLatch moved = new CountDownLatch(1);
        ServiceManager.post(moved::countDown);
        // The latch is posted after the move. Once it counts down, the test takes the earlier move
        // work on the connection's thread as done; if the latch is not reached within 20 seconds,
        // the test fails.
        assertTrue(moved.await(20, TimeUnit.SECONDS));
        // The adapter has not yet been told of the regrouping, so child (0, 1) still shows the
        // second user of the old layout.
        assertEquals("Вера Иванова", text(adapter.getChildView(0, 1, true, null, list), R.id.contactListContactName));
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertTrue(server.state.users.get(7).groups.get(1).users.contains(8));
        // After both waits the server's group 1 contains id 8, and the adapter shows two children
        // there.
        assertEquals(2, adapter.getChildrenCount(1));

        // remove Vera; the server already dropped her, so the removal is refused: the toast says so
        server.state.users.get(7).groups.get(0).users.clear();
        adapter.getChildView(0, 0, false, null, list).findViewById(R.id.contactListContactMenuImgBtnLayout).performClick();
        clickMenuEntry("Удалить из контактов");
        confirm(2);
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertEquals("Контакт не удален", ShadowToast.getTextOfLatestToast());
    }

    /** A long press on a user shows their public note with its date. */
    @Test
    public void longPressShowsPublicNote() throws Exception {
        ExpandableListView list = openContacts();
        View boris = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // performLongClick returns true only when the press is taken; here it shows a dialog with
        // the note's caption, text and date.
        assertTrue(boris.findViewById(R.id.contactListContactInfoLayout).performLongClick());
        View note = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals("Публичная заметка", text(note, R.id.liveMsgToastCaptionText));
        assertEquals("В отпуске до понедельника", text(note, R.id.liveMsgToastText));
        // The expected date is built with the app's own formatter from the same timestamp, so the
        // check follows the formatter's locale and time-zone handling.
        assertEquals(app.text.StringUtils.formatDate(1700000000), text(note, R.id.liveMsgToastDateText));
        // Vera has no note: no popup, the press is not taken
        View vera = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        // A user with no note gets no popup, so the long press is not taken and the call returns
        // false.
        assertFalse(vera.findViewById(R.id.contactListContactInfoLayout).performLongClick());
    }

    /**
     * The preloader shows while the connection signs in; the important-notifications strip shows
     * the newest text and the count, and a tap opens the notifications.
     */
    @Test
    public void preloaderAndImportantNotifications() throws Exception {
        // This test starts its own server, stores the server URL and the credentials itself, and
        // then restarts ServiceManager, in place of calling TestApp.signIn.
        server = StubServer.start(TestApp.DEMO_DATA, 0);
        app.animation.AppSettings.putString(app.animation.AppSettings.KEY_SERVER_URL, server.baseUrl());
        app.animation.AuthState.storeCredentials("anna@example.org", "anna-pass");
        // The test holds the server state's monitor while the launcher is built; the inline
        // comment says this keeps the server from answering the sign-in, which lets the preloader
        // be seen. Leaving the block lets the sign-in finish.
        synchronized (server.state) {
            // the server cannot answer the sign-in yet
            ServiceManager.restart();
            launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, launcher.findViewById(R.id.contactListActivityPreloaderLayout).getVisibility());
        }
        TestApp.waitForConnection();
        // Once the connection is ready, the preloader is hidden and both contact groups are
        // loaded.
        assertEquals(View.GONE, launcher.findViewById(R.id.contactListActivityPreloaderLayout).getVisibility());
        assertEquals(2, ((ExpandableListView) launcher.findViewById(R.id.contactsListView)).getExpandableListAdapter().getGroupCount());

        // Anna has one important notification
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.contactlistTalvovanNotificationsLayout).getVisibility());
        // The strip shows the text of the newest important notification, and the count reads 1.
        assertEquals("Сдайте авансовый отчёт до пятницы", text(launcher.findViewById(android.R.id.content), R.id.contactlistTalvovanNotificationsCaption));
        assertEquals("1", text(launcher.findViewById(android.R.id.content), R.id.contactlistTalvovanNotificationsCountText));
        launcher.findViewById(R.id.contactlistTalvovanNotificationsLayout).performClick();
        Intent open = nextStarted();
        assertEquals(TalvovanNotificationsActivity.class.getName(), open.getComponent().getClassName());
        // The tap passes the notification type and the notification's id to the notifications
        // screen.
        assertEquals("Важные", open.getStringExtra("talvovan_notification_type"));
        assertEquals(501, open.getIntExtra("talvovan_notification_id", -1));
    }

    @Test
    public void contactsTabShowsGroupsAndOpensMessages() throws Exception {
        ExpandableListView list = openContacts();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        View colleagues = adapter.getGroupView(0, true, null, list);
        assertEquals("Коллеги", text(colleagues, R.id.contactListGroupLayoutName));
        // The count reads 1/2 because one of the group's two users is online: the first user shows
        // no online icon and is the one removed when offline users are hidden.
        assertEquals("1/2", text(colleagues, R.id.contactListGroupLayoutCount));
        assertTrue(list.isGroupExpanded(1));
        View boris = adapter.getChildView(0, 0, false, null, list);
        assertEquals("Борис Петров", text(boris, R.id.contactListContactName));
        assertEquals("В отпуске", text(boris, R.id.contactListContactStatus));
        // The online icon is INVISIBLE rather than GONE, so it still takes its place in the row.
        assertEquals(View.INVISIBLE, boris.findViewById(R.id.contactListContactOnlineImg).getVisibility());

        // hide offline users: Boris goes, Vera stays
        assertTrue(Shadows.shadowOf(launcher).clickMenuItem(R.id.action_hide_offline));
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Вера Иванова", text(adapter.getChildView(0, 0, true, null, list), R.id.contactListContactName));

        // a tap on the user opens the conversation
        adapter.getChildView(0, 0, true, null, list).findViewById(R.id.contactListContactInfoLayout).performClick();
        Intent started = nextStarted();
        assertEquals("ru.talvovan.app_288000040891.OtherUserActivity", started.getComponent().getClassName());
        assertEquals("2:9", started.getStringExtra("bundle_param_element"));
        assertEquals("Переписка", started.getStringExtra("user_activity"));

        // a group the user collapsed stays so across a sync
        list.collapseGroup(1);
        ServiceManager.post(ServiceManager::syncContacts);
        TestApp.waitForConnection();
        assertFalse(list.isGroupExpanded(1));

        // a collapsed group stays collapsed on the next start
        fragment().onStop();
        ExpandableListView again = Robolectric.buildActivity(ContactsMainMenuActivity.class, new Intent()
                .putExtra(ContactsMainMenuActivity.EXTRA_START_TAB, "contacts_fragment_code")).setup().get().findViewById(R.id.contactsListView);
        ShadowLooper.idleMainLooper();
        assertFalse(again.isGroupExpanded(1));
        assertTrue(again.isGroupExpanded(0));
    }

    // ---------------------------------------------------------------------------------------

    static String text(View root, int id) {
        // Casts the view with this id to TextView. An id that is missing or points at another view
        // type throws, and that exception fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the entry with this title in the context menu shown last. */
    static void clickMenuEntry(String title) {
        // Reads the newest popup through the application's shadow, so a later popup such as a
        // submenu hides earlier ones.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu shown", popup);
        View entry = findText(popup.getContentView(), title);
        assertNotNull("no menu entry " + title, entry);
        ((View) entry.getParent()).performClick();
        // The looper is idled so the entry's action has run before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Presses the button with this code in the message dialog shown last. */
    static void confirm(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if the newest dialog is not showing; the argument is used as a view id as
        // given.
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View findText(View root, String text) {
        // Searches depth first in child order and returns the first TextView whose whole text
        // equals the title, or null if there is none.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
