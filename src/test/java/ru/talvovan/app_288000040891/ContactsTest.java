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

import app.element.BlacklistUser;
import core.ServiceManager;
import model.Element;
import stub.State;
import stub.StubServer;

/**
 * Issue 4 against the stand-in server: the contacts tab, the contact dialogs, the users catalog
 * and the blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private StubServer server;

    /** Spinners report selections as on a device (not at once on setSelection). */
    @BeforeClass
    public static void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        ServiceManager.stop();
    }

    /** From the settings screen: the blocked users; one unblocked, then the list cleared (confirms), the empty state. */
    @Test
    public void blacklistUnblocksUser() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        server.state.blacklists.get(7).add(11);
        // launcher menu -> settings -> the blacklist row
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        Shadows.shadowOf(launcher).clickMenuItem(R.id.action_application_settings);
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class,
                Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.appSettingsBlackListLayout).performClick();
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class,
                Shadows.shadowOf(settings).getNextStartedActivity()).setup().get();
        TestApp.waitForConnection();
        ListView list = activity.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Евгений Соколов", ((TextView) row.findViewById(R.id.blacklistUserNameText)).getText().toString());

        row.findViewById(R.id.blacklistUserMenuImgBtn).performClick();
        clickMenuEntry("Убрать из черного списка");
        confirm(2);
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertEquals(Arrays.asList(11), server.state.blacklists.get(7));
        assertEquals(1, list.getAdapter().getCount());

        // clear the list
        activity.findViewById(R.id.activityBlacklistMainClearListLayout).performClick();
        confirm(2);
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertTrue(server.state.blacklists.get(7).isEmpty());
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
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        View daria = adapter.getChildView(0, 1, false, null, list);
        assertEquals("Дарья Кузнецова", text(daria, R.id.contactListContactName));

        daria.findViewById(R.id.contactListContactInContactsImg).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Добавить в группу контактов", text(dialog.findViewById(android.R.id.content), R.id.addToContactsDialogCaptionText));
        assertTrue(((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbFromList)).isChecked());
        assertEquals("Друзья", ((android.widget.Spinner) dialog.findViewById(R.id.addToContactsDialogGroupSpinner)).getSelectedItem());
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertEquals(Arrays.asList(10, 11), server.state.users.get(7).groups.get(1).users);
        assertTrue(BlacklistUser.isInContacts(11));
    }

    /**
     * From the catalog, a contact is moved to a new group (MoveFromContactsDialog), then removed;
     * an add the server refuses shows its toast.
     */
    @Test
    public void catalogMovesAndRemovesContact() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
        TestApp.waitForConnection();
        ExpandableListView list = activity.findViewById(R.id.usersCatalogAvailableUsersListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View vera = adapter.getChildView(1, 1, false, null, list);
        assertEquals("Вера Иванова", text(vera, R.id.contactListContactName));

        vera.findViewById(R.id.contactListContactInContactsImg).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb).performClick();
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogRbOther)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.moveFromContactsDialogGroupNameEdit)).setText("Проект");
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        assertFalse(dialog.isShowing());
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertEquals("Проект", server.state.users.get(7).groups.get(2).name);
        assertEquals(Arrays.asList(9), server.state.users.get(7).groups.get(2).users);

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
        TestApp.waitForConnection();
        ListView results = activity.findViewById(R.id.usersCatalogCurrentSearchListView);
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Евгений Соколов", text(row, R.id.ContactsUserName));
        assertEquals("Разработка", text(row, R.id.ContactsUserCompany));

        ((EditText) activity.findViewById(R.id.usersCatalogSearchText)).setText("нет такого");
        activity.findViewById(R.id.usersCatalogBtnSearch).performClick();
        TestApp.waitForConnection();
        assertEquals(View.GONE, results.getVisibility());
        assertEquals("Ничего не найдено", text(activity.findViewById(android.R.id.content), R.id.usersCatalogNothingAvailableCaption));
    }

    // ---------------------------------------------------------------------------------------

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the entry with this title in the context menu shown last. */
    static void clickMenuEntry(String title) {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu shown", popup);
        View entry = findText(popup.getContentView(), title);
        assertNotNull("no menu entry " + title, entry);
        ((View) entry.getParent()).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses the button with this code in the message dialog shown last. */
    static void confirm(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View findText(View root, String text) {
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
