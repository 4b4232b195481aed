package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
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

    /** The blacklist lists the blocked user; unblocking after the confirm leaves the empty state. */
    @Test
    public void blacklistUnblocksUser() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        TestApp.waitForConnection();
        ListView list = activity.findViewById(R.id.activityBlacklistUsersListView);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Евгений Соколов", ((TextView) row.findViewById(R.id.blacklistUserNameText)).getText().toString());

        row.findViewById(R.id.blacklistUserMenuImgBtn).performClick();
        clickMenuEntry("Убрать из черного списка");
        confirm(2);
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertTrue(server.state.blacklists.get(7).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activityBlacklistNoUsersTotalLayout).getVisibility());
        assertEquals("Черный список пуст", ((TextView) activity.findViewById(R.id.activityBlacklistNoUsersCaptionText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.activityBlacklistMainClearListLayout).getVisibility());
    }


    /**
     * The catalog lists the directory's departments; a user not in the contacts is added to a new
     * group named after their department.
     */
    @Test
    public void catalogAddsUserToNewGroup() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
        TestApp.waitForConnection();
        ExpandableListView list = activity.findViewById(R.id.usersCatalogAvailableUsersListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Бухгалтерия", ((Element) adapter.getGroup(0)).getName());
        assertTrue(list.isGroupExpanded(1));
        View daria = adapter.getChildView(0, 1, false, null, list);
        assertEquals("Дарья Кузнецова", text(daria, R.id.contactListContactName));

        daria.findViewById(R.id.contactListContactInContactsImg).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Добавить в группу контактов", text(dialog.findViewById(android.R.id.content), R.id.addToContactsDialogCaptionText));
        EditText name = dialog.findViewById(R.id.addToContactsDialogGroupNameEdit);
        assertEquals("Бухгалтерия", name.getText().toString());
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        State.Group added = server.state.users.get(7).groups.get(2);
        assertEquals("Бухгалтерия", added.name);
        assertEquals(Arrays.asList(11), added.users);
        assertTrue(BlacklistUser.isInContacts(11));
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
