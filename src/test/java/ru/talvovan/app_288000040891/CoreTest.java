/*
 * Exercises the app's data layer end to end under Robolectric. Most tests sign in through TestApp
 * against a StubServer. They then check the connection state, elements synced into the database as
 * read back through ElementFactory and DataUtils, the asynchronous ElementIdFetchTask lookup, and
 * the MessageDialog callback. The server field is shared between a test and stop(), which runs
 * after every test. Asynchronous results are awaited with waitFor, which polls a condition while
 * draining the main looper so that callbacks posted to the main thread get to run.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.animation.AppSettings;
import app.animation.AuthState;
import app.animation.ElementIdFetchTask;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.BlacklistUser;
import app.element.ElementFactory;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.utils.MessageDialog;
import stub.StubServer;

/**
 * The data core against the stand-in server: sign-in and sync, the unique-name lookup, the
 * message dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Set by each test that starts a server so that stop() can shut it down;
     * messageDialogReturnsPressedButton never assigns it, hence the null check in stop().
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        TestApp.stop();
    }

    @Test
    public void signInSyncsAccountAndContactsIntoDatabase() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        assertTrue(ServiceManager.isActive());
        assertEquals(7, AuthState.getUserId());
        ArrayList<Element> groups = new ArrayList<>();
        // fill copies the contact-group list into the given list; the expected count, names and
        // child counts are those the server returns for this account.
        ElementFactory.getContactList(Element.TYPE_CONTACT_GROUP).fill(groups);
        assertEquals(2, groups.size());
        assertEquals("Коллеги", groups.get(0).getName());
        assertEquals(2, groups.get(0).getChildCount());
        // The cast requires user elements to come back as BlacklistUser; any other type fails the
        // test with a ClassCastException before the asserts.
        BlacklistUser boris = (BlacklistUser) ElementFactory.getElement(8, Element.TYPE_USER);
        assertTrue(boris.isInContacts());
        assertFalse(boris.isOnline());
        // The row is read by column index, so columns 2 and 5 must keep their places in the
        // element table; try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = DataUtils.query(ElementStore.ElementQuery.byKey(Element.TYPE_USER, 9))) {
            assertTrue(c.moveToFirst());
            assertEquals("Вера Иванова", c.getString(2));
            assertEquals(1, c.getInt(5));
        }
    }

    /** Started with the account an earlier run stored, the app signs in by itself. */
    @Test
    public void appStartSignsInWithStoredAccount() throws Exception {
        server = StubServer.start(TestApp.DEMO_DATA, 0);
        AuthState.storeCredentials("", "");
        AppSettings.putString(AppSettings.KEY_SERVER_URL, server.baseUrl());
        AppSettings.putString("auth_email", "anna@example.org");
        AppSettings.putString("auth_pwd", "anna-pass");
        // Stopping the connection and calling the application's onCreate again acts as a fresh
        // start; waitForConnection then blocks until the start-up sign-in has run.
        ServiceManager.stop();
        RuntimeEnvironment.getApplication().onCreate();
        TestApp.waitForConnection();
        assertTrue(ServiceManager.isActive());
    }

    @Test
    public void wrongPasswordLeavesConnectionInactive() throws Exception {
        server = TestApp.signIn("anna@example.org", "wrong");
        assertFalse(ServiceManager.isActive());
        assertEquals("wrong password", ServiceManager.getLastError());
    }

    @Test
    public void uniqueNameLookup() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        BaseActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();

        // On success the callback's error is an empty string, which is still non-null and so ends
        // the wait inside lookup.
        assertEquals("", lookup(activity, "&talvovan_uniqname=news").get());
        // found was written by the callback on the same run, since lookup resets it before
        // starting the task.
        assertEquals(new Element(4, 101), found);

        assertEquals("no element with unique name nobody", lookup(activity, "&talvovan_uniqname=nobody").get());
        assertNull(found);

        // Replacing the path segment makes the request miss the endpoint, and the reported error
        // then carries the HTTP status, here 404.
        AppSettings.putString(AppSettings.KEY_SERVER_URL, server.baseUrl().replace("/api?", "/other?"));
        assertEquals("Неправильный код ответа = 404", lookup(activity, "&talvovan_uniqname=news").get());

        // without a callback an unknown name shows the toast
        AppSettings.putString(AppSettings.KEY_SERVER_URL, server.baseUrl());
        // Built with the two-argument constructor the task has no callback, so the failure can
        // only surface as a toast, which waitFor polls for.
        new ElementIdFetchTask(activity, "&talvovan_uniqname=nobody").execute();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Не удалось определить элемент", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Written from the lookup callback and cleared at the start of each lookup, so it always holds
     * the result of the latest lookup only.
     */
    private Element found;

    private AtomicReference<String> lookup(BaseActivity activity, String postfix) throws Exception {
        AtomicReference<String> error = new AtomicReference<>();
        found = null;
        new ElementIdFetchTask(activity, postfix, (err, element) -> {
            error.set(err);
            found = element;
            return true;
        }).execute();
        waitFor(() -> error.get() != null);
        return error;
    }

    /**
     * Polls at most 200 times with 25 ms sleeps, about 5 seconds in all, idling the main looper
     * each round so results posted there are delivered; the final assertion fails with "timed out"
     * if the condition never held.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void messageDialogReturnsPressedButton() {
        BaseActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // Integer.MIN_VALUE marks that the callback has not run yet; the one-element array lets
        // the lambda store the result.
        int[] pressed = {Integer.MIN_VALUE};
        DialogActivity.showDialog(activity, new MessageDialog("Удалить?", "Группа будет удалена", 2, -1),
                (dialog, button) -> pressed[0] = button, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The view with id 2 is clicked, and the callback must receive that same value 2 as the
        // pressed button.
        dialog.findViewById(2).performClick();
        // Lets a click handler posted to the main thread run before the result is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(2, pressed[0]);
    }
}
