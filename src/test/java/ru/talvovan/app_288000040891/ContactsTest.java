package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import core.ServiceManager;
import stub.StubServer;

/**
 * Issue 4 against the stand-in server: the contacts tab, the contact dialogs, the users catalog
 * and the blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private StubServer server;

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

    // ---------------------------------------------------------------------------------------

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
