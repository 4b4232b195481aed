package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import core.ServiceManager;
import stub.StubServer;

/**
 * Issue 6, community part: channels to subscribe to, a new community, forum messages and
 * materials, each from the launcher against the stand-in server (signed in as Anna, user 7).
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        ServiceManager.stop();
    }

    // ---- helpers ----

    private ContactsMainMenuActivity launcher() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
        return (ContactsMainMenuActivity) Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
    }

    /** The screen the activity started last, started the way Android would (its class from the intent). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The texts of a list's rows, as the adapter shows them (one line per row). */
    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            b.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return b.toString();
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- job 5: manage channels ----

    /**
     * Launcher menu "Добавить канал": the open channels with Anna's subscriptions; searching finds
     * "Объявления", a tap subscribes her on the server; "+" opens the server's new-channel page, and
     * a channel made there shows up when the screen is back in focus.
     */
    @Test
    public void manageChannelsSubscribeAndNewChannelPage() throws Exception {
        ContactsMainMenuActivity main = launcher();
        assertTrue(shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_MANAGE_FORUMS));
        ManageForumsActivity manage = next(main, ManageForumsActivity.class);
        TestApp.waitForConnection();
        ListView all = manage.findViewById(R.id.manageForumsAvailableForumsListView);
        String shown = rows(all);
        assertTrue(shown, shown.contains("Новости компании") && shown.contains("Подписан"));
        assertTrue(shown, shown.contains("Объявления @ads · участников: 1 · сообщений: 0 Подписаться"));

        EditText search = manage.findViewById(R.id.manageForumsSearchText);
        search.setText("нет такого");
        TestApp.waitForConnection();
        TextView nothing = manage.findViewById(R.id.manageForumsNothingAvailableCaption);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.manageForumsNothingAvailableLayout).getVisibility());
        assertEquals("Каналы не найдены", nothing.getText().toString());

        search.setText("объяв");
        TestApp.waitForConnection();
        ListView found = manage.findViewById(R.id.manageForumsCurrentSearchListView);
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 103);
        TestApp.waitForConnection();
        assertTrue(server.state.subscribers.get(103).contains(7));
        assertTrue(server.state.channels.get(103).members.contains(7));
        assertTrue(rows(found), rows(found).contains("Подписан"));

        manage.findViewById(R.id.manageForumsAddBtnLayout).performClick();
        WebAddTalvovanOrgCommunityActivity page = next(manage, WebAddTalvovanOrgCommunityActivity.class);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "&action=new_channel_page", url);
        assertEquals("Создать новый канал", page.getTitle().toString());
        // the page itself (the web view does not run here): an empty title is refused, a title creates
        assertTrue(http(url, null).contains("<input name=\"title\">"));
        assertTrue(http(url, "title=").contains("Не задано название"));
        assertTrue(http(url, "title=Vacancies").contains("Канал «Vacancies» создан: vacancies"));

        search.setText("");
        manage.onWindowFocusChanged(true);
        TestApp.waitForConnection();
        assertTrue(rows(all), rows(all).contains("Vacancies"));
    }
}
