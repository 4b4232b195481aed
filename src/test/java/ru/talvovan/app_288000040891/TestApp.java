package ru.talvovan.app_288000040891;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.animation.ActivityMessenger;
import app.animation.AppSettings;
import app.animation.AuthState;
import core.ServiceManager;
import stub.StubServer;

/**
 * Test helpers: the stand-in server with the demo data, signed in as one of its users.
 */
public class TestApp {
    public static final String DEMO_DATA = "stubs/data/demo.json";

    /**
     * Starts the stand-in server on a free port, points the app's base-URL setting at it, stores
     * the credentials and signs in (waiting for the first sync).
     */
    public static StubServer signIn(String email, String pwd) throws Exception {
        forgetEarlierScreens();
        StubServer server = StubServer.start(DEMO_DATA, 0);
        AppSettings.putString(AppSettings.KEY_SERVER_URL, server.baseUrl());
        AuthState.storeCredentials(email, pwd);
        ServiceManager.restart();
        waitForConnection();
        return server;
    }

    /**
     * After a test: the connection stops and the test's screens leave the message bus, so that news
     * the connection's thread still sends reaches none of them.
     */
    public static void stop() throws Exception {
        ServiceManager.stop();
        forgetEarlierScreens();
    }

    /**
     * Robolectric resets Android's state between tests but not the app's own statics: the screens
     * of earlier tests, never destroyed, would stay registered with the message bus and answer this
     * test's messages (two feeds of one channel each fetching again on the other's news).
     */
    private static void forgetEarlierScreens() throws Exception {
        for (String name : new String[] {"receivers", "runnables"}) {
            java.lang.reflect.Field field = ActivityMessenger.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.List<?>) field.get(null)).clear();
        }
    }

    /**
     * Waits until the connection's thread has done everything posted so far, then runs the
     * messages it sent to the main thread.
     */
    public static void waitForConnection() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ServiceManager.post(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("connection did not finish");
        ShadowLooper.idleMainLooper();
    }

    /** Types the name into the open "Новая папка" dialog of a marks tab and confirms it. */
    public static void nameFolder(String name) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(name);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
