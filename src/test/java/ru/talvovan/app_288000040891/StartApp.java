/*
 * Runs the app end to end as a single Robolectric test driven by system properties. It starts a
 * StubServer on a data file and a seeded WebDAV server, and stores their URLs and the credentials
 * before restarting ServiceManager. It then builds an intent for the launcher or a named screen,
 * which an optional simulated push can replace, and adds string extras. It builds the activity,
 * lets async loading settle, prints the visible texts and renders a 1080×1920 PNG. Both servers
 * are stopped in a finally block, even when a step fails.
 */
package ru.talvovan.app_288000040891;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stub.StubServer;

/**
 * The start command (README): plays the host's part. It starts the stand-in server with a data
 * file, stores the credentials, launches the launcher through the manifest (or the screen named by
 * -Dstart.screen, with -Dstart.extras=key=value,...), and writes what the screen shows: its texts
 * to the console and a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String data = System.getProperty("start.data", TestApp.DEMO_DATA);
        String email = System.getProperty("start.user", "anna@example.org");
        String pwd = System.getProperty("start.pwd", "anna-pass");
        String screen = System.getProperty("start.screen", "");
        StubServer server = StubServer.start(data, 0);
        stub.WebDavServer dav = stub.WebDavServer.start();
        dav.seed(new File("stubs/data/webdav"));
        try {
            // The URLs and credentials must be stored before ServiceManager.restart(), which is
            // expected to pick them up on its fresh start.
            app.animation.AppSettings.putString(app.animation.AppSettings.KEY_SERVER_URL, server.baseUrl());
            app.animation.AppSettings.putString(app.animation.ConnectivityUtils.KEY_WEBDAV_URL, dav.baseUrl());
            app.animation.AuthState.storeCredentials(email, pwd);
            core.ServiceManager.restart();
            TestApp.waitForConnection();
            // Prints whether sign-in succeeded, together with a data summary, so a failed
            // connection is visible before any screen is built.
            System.out.println("server " + server.baseUrl() + ", signed in: " + core.ServiceManager.isActive()
                    + " (" + app.data.DataUtils.getSummary() + ")");

            Intent intent;
            if (screen.isEmpty()) {
                intent = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
            } else {
                // start.screen is a simple class name in the app package, so a value such as
                // ApplicationSettingsActivity must match a class there.
                intent = new Intent(RuntimeEnvironment.getApplication(),
                        Class.forName("ru.talvovan.app_288000040891." + screen));
            }
            String push = System.getProperty("start.push", "");
            if (!push.isEmpty()) {
                // the host's part: Firebase hands the service a message; its notification is then tapped
                android.os.Bundle message = new android.os.Bundle();
                // Pairs are split on commas and then on the first '=', so a value may contain '='
                // but not ','; pairs with no key or no '=' are skipped.
                for (String pair : push.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) message.putString(pair.substring(0, eq), pair.substring(eq + 1));
                }
                Robolectric.setupService(ru.talvovan.app_288000040891.utils.PushFcmListenerService.class)
                        .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(message));
                TestApp.waitForConnection();
                android.app.NotificationManager manager = (android.app.NotificationManager)
                        RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // Each posted notification is tapped by sending its content intent; if more than
                // one starts a screen, the last one wins.
                for (android.app.Notification n : Shadows.shadowOf(manager).getAllNotifications()) {
                    System.out.println("notification: " + Shadows.shadowOf(n).getContentTitle() + " / " + Shadows.shadowOf(n).getContentText());
                    n.contentIntent.send();
                    ShadowLooper.idleMainLooper();
                    // The activity the tap started is read from the application shadow, because
                    // the PendingIntent starts it from the application context.
                    Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    if (opened != null) intent = opened;
                }
            }
            // An unset property splits into one empty string, whose indexOf gives -1, so nothing
            // is added; extras are always strings.
            for (String pair : System.getProperty("start.extras", "").split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Five rounds of waiting and idling let chained loads finish, each one able to post
            // further network or UI work.
            for (int i = 0; i < 5; i++) {
                TestApp.waitForConnection();
                ShadowLooper.idleMainLooper();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("screen " + cls.getSimpleName() + ":");
            printTexts(root, "  ");
            File out = new File("target/screens/" + cls.getSimpleName() + ".png");
            out.getParentFile().mkdirs();
            // Measuring and laying out with exact 1080×1920 specs gives the picture that size
            // whatever the emulated display is.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("picture: " + out.getPath());
        } finally {
            server.stop();
            dav.stop();
        }
    }

    /**
     * Prints the visible texts in pre-order with one fixed indent. A view that is not VISIBLE is
     * skipped together with all its children.
     */
    private static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i), indent);
        }
    }
}
