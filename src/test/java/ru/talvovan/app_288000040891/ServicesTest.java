/*
 * Robolectric tests of the launcher's services and home tabs, the add-service screen, the in-app
 * web pages with their script bridge, web registration, the home page's admin settings and in-app
 * links, all against a StubServer whose state the tests read and change directly. launcherOnTab
 * starts the launcher from the package's launch intent and selects a tab by caption. settle and
 * waitFor alternate main-looper idling with TestApp.waitForConnection until a condition holds.
 * fetch and bridgeMessage reproduce what a web view would load and hand to the bridge, and
 * callBridge invokes the bridge by reflection. Each test signs in or starts a server first, and
 * the @After method stops the server and TestApp.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.animation.ActivityNames;
import app.animation.AppSettings;
import app.animation.AuthState;
import app.data.DataUtils;
import app.data.ElementStore;
import core.ServiceManager;
import stub.StubServer;

/**
 * The services tab, adding a service, the home tab, in-app web pages, web registration, the
 * home page's admin settings and in-app links, from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Null until a test signs in or starts a server; stop() skips it when null.
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        TestApp.stop();
    }

    /** The launcher, on the tab with this caption (tapped as the user does). */
    private ContactsMainMenuActivity launcherOnTab(String caption) throws Exception {
        // The package manager's launch intent is used so the launcher starts the way the home
        // screen would start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
        TabLayout tabs = activity.findViewById(R.id.mainMenuTabLayout);
        // Every tab whose text equals the caption is selected; an empty caption matches none,
        // which leaves the launcher on the tab it chose itself.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (caption.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        settle();
        return activity;
    }

    /** Lets the connection finish its requests and the main thread deliver their messages. */
    private static void settle() throws Exception {
        // Three rounds, because a delivered response can post work that starts another request;
        // the final idle delivers what the last wait produced.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            TestApp.waitForConnection();
        }
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 200 rounds of a 25 ms sleep plus settle, so at least five seconds pass before the
        // assertion reports a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            settle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The texts of the visible text views under the view, in order. */
    private static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, ArrayList<String> out) {
        // Views that are GONE or INVISIBLE are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are dropped, so the list holds only captions that show something.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Whether the screen's options menu has this entry. */
    static boolean optionShown(BaseActivity activity, int id) {
        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly, so the answer
        // reflects the activity's state at the moment of the call.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(id) != null;
    }

    /** A page of the stand-in server, as the web view would get it (GET, or POST with a form). */
    static String fetch(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // setDoOutput makes the connection a POST, and writing the form body before
            // getResponseCode sends it.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // For codes of 400 and above the body comes from the error stream, so refusal pages can
        // still be read.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // The body is decoded as UTF-8, which the Cyrillic page texts checked by the tests need.
        return out.toString("UTF-8");
    }

    /** The message a page hands to the app's bridge (its application/json script block). */
    static String bridgeMessage(String html, String id) {
        // The opening tag must match exactly, including the id and the attribute order; null is
        // returned when it is absent.
        String start = "<script type=\"application/json\" id=\"" + id + "\">";
        int i = html.indexOf(start);
        if (i < 0) return null;
        // The message runs to the first closing script tag after the start, and "<\/" is turned
        // back into "</", so a body of {"a":"<\/b>"} becomes {"a":"</b>"}.
        return html.substring(i + start.length(), html.indexOf("</script>", i)).replace("<\\/", "</");
    }

    // ---------------------------------------------------------------------------------------
    // the services tab
    // ---------------------------------------------------------------------------------------

    private static ArrayList<String> rowNames(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row is inflated fresh for the index and its serviceItemNameText is read, giving
            // the names in adapter order.
            names.add(((TextView) row.findViewById(R.id.serviceItemNameText)).getText().toString());
        }
        return names;
    }

    /** Opens the row's menu and taps the entry with this text; false when the menu has none. */
    static boolean menuEntry(ListView list, int position, String text) throws Exception {
        // Tapping the row's menu area opens a popup, which is then read from the application's
        // shadow as the latest popup window.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.serviceItemMenuLayout).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        boolean tapped = clickText(popup.getContentView(), text);
        // Settling after the tap lets any request the entry started reach the server before the
        // caller checks its state.
        settle();
        return tapped;
    }

    /** Follows an in-app link from the launcher and builds the page it starts. */
    private static android.app.Activity followLink(ContactsMainMenuActivity launcher, String path) throws Exception {
        // The path is completed into a full address and opened as the app would open a link; the
        // start can come later than this call, so it polls with peekNextStartedActivity, which
        // leaves the intent in place.
        app.animation.ImageViewer.open(app.text.StringUtils.completeUrl(path), launcher, null, -1, -1, false);
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The started class is loaded by name, so whichever screen the link chose is built and set
        // up with the intent it was given.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), intent).setup().get();
    }

    private static boolean clickText(View v, String text) {
        // Depth-first search for the first TextView whose text equals the target exactly; from
        // there it climbs to the nearest ancestor with a click listener, because the row, not its
        // label, usually handles the tap.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            View target = v;
            while (target != null && !target.hasOnClickListeners()) target = (View) target.getParent();
            // False when no ancestor listens; the caller's loop then goes on to the later
            // siblings.
            return target != null && target.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void servicesTabSortsOpensMovesAndRemoves() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcherOnTab("Сервисы");
        ListView list = launcher.findViewById(R.id.servicesView);
        // Six rows: the app's own entry plus this account's five services, in the order asserted
        // below.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        // the app's own entry has priority, then the user's order
        assertEquals(java.util.Arrays.asList("Каналы компании", "Бронирование переговорных", "Заявки в ИТ", "Опросы",
                "Отпуска", "Склад канцтоваров"), rowNames(list));

        // Row 2 opens WebAppUrlActivity with the service's start path and its element id "12:1" as
        // extras.
        tapRow(list, 2, R.id.serviceItemMainLayout);
        Intent web = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WebAppUrlActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("/web/app/12:1", web.getStringExtra("web_app_start_url_param"));
        assertEquals("12:1", web.getStringExtra("web_app_element_ids_param"));
        // a service without its start page says so
        tapRow(list, 3, R.id.serviceItemMainLayout);
        assertEquals("Не задана стартовая ссылка для сервиса (12:3)", ShadowToast.getTextOfLatestToast());
        // the icon opens the element's page
        tapRow(list, 2, R.id.serviceItemIconImage);
        Intent page = shadowOf(launcher).getNextStartedActivity();
        assertEquals("12:1", page.getStringExtra("bundle_param_element"));
        // the row's menu acts on the service: its channel on its feed, its info; no channel entry without one
        menuEntry(list, 4, "Канал сервиса");
        Intent channel = shadowOf(launcher).getNextStartedActivity();
        assertEquals("4:102", channel.getStringExtra("bundle_param_element"));
        assertEquals(launcher.getString(R.string.action_element_forums), channel.getStringExtra("one_element_start_fragment"));
        // Row 5 has no channel, so its menu has no such entry and no activity is started.
        menuEntry(list, 5, "Канал сервиса");
        assertNull(shadowOf(launcher).getNextStartedActivity());
        menuEntry(list, 5, "Информация");
        assertEquals("12:7", shadowOf(launcher).getNextStartedActivity().getStringExtra("bundle_param_element"));
        // the channel of "Отпуска" has an unread post: the entry marks it read on the server, and the
        // channels sync brings back neither the channel's count nor the entry
        String markRead = launcher.getString(R.string.action_application_mark_forum_as_read);
        // Row 5 offers no mark-read entry because its channel has nothing unread; row 4's does,
        // and tapping it sends the read mark to the server.
        assertFalse(menuEntry(list, 5, markRead));
        assertTrue(menuEntry(list, 4, markRead));
        waitFor(() -> server.state.feedRead.containsKey("7:102"));
        // countDown is queued on ServiceManager right after syncChannels, and the test waits up to
        // ten seconds for the queue to reach it before reading the counter.
        java.util.concurrent.CountDownLatch synced = new java.util.concurrent.CountDownLatch(1);
        ServiceManager.post(ServiceManager::syncChannels);
        ServiceManager.post(synced::countDown);
        assertTrue(synced.await(10, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, app.access.CounterUtils.getUnreadCount(app.element.ElementFactory.getElement(102, 4)));
        // After the sync the channel's unread count is 0, so the mark-read entry no longer
        // appears.
        assertFalse(menuEntry(list, 4, markRead));

        // "Заявки в ИТ" one place up: the order is saved on the server
        menuEntry(list, 2, "Переместить выше");
        waitFor(() -> server.state.servicesOf(7).indexOf("12:1") < server.state.servicesOf(7).indexOf("12:2"));
        assertEquals("Заявки в ИТ", rowNames(list).get(1));

        // remove "Опросы" after the confirm
        menuEntry(list, 3, "Удалить сервис");
        // The view with id 2 in the latest dialog is tapped to confirm the removal.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor(() -> !server.state.servicesOf(7).contains("12:3"));
        // The server change and the list update are awaited separately, since the list reloads
        // after the server has answered.
        waitFor(() -> list.getAdapter().getCount() == 5);
        // the app's own entry runs its action: its link opens the channels tab
        tapRow(list, 0, R.id.serviceItemMainLayout);
        settle();
        assertEquals("forums_fragment_code", launcher.getCurrentTabCode());

        // the service's own page removes the service from the account and adds it again
        OneElementActivity service = Robolectric.buildActivity(OneElementActivity.class, page).setup().get();
        settle();
        assertTrue(service.isOptionVisible(10023));
        assertEquals("Удалить сервис", service.getOptionCaptionById(10023));
        service.processOptionClick(10023);
        // Waiting on the caption rather than the server ensures the screen has received the answer
        // before the second tap, which adds 12:1 back.
        waitFor(() -> "Добавить сервис".equals(service.getOptionCaptionById(10023)));
        assertFalse(server.state.servicesOf(7).contains("12:1"));
        service.processOptionClick(10023);
        waitFor(() -> server.state.servicesOf(7).contains("12:1"));

        // a service the account has not added, reached by a link, offers to add it
        OneElementActivity parking = (OneElementActivity) followLink(launcher, "/app/12:8/info");
        waitFor(() -> "Добавить сервис".equals(parking.getOptionCaptionById(10023)));
        parking.processOptionClick(10023);
        waitFor(() -> server.state.servicesOf(7).contains("12:8"));
        TabLayout tabs = launcher.findViewById(R.id.mainMenuTabLayout);
        // Selecting the services tab again makes the list reload, so the newly added 12:8 shows
        // up.
        for (int i = 0; i < tabs.getTabCount(); i++) if ("Сервисы".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        settle();
        ListView services = launcher.findViewById(R.id.servicesView);
        waitFor(() -> rowNames(services).contains("Парковка"));
    }

    /** In forum mode the tab lists the account's channels, which open their pages. */
    @Test
    public void servicesTabInForumModeListsChannels() throws Exception {
        server = TestApp.signIn("boris@example.org", "boris-pass");
        ContactsMainMenuActivity launcher = launcherOnTab("Сервисы");
        ListView list = launcher.findViewById(R.id.servicesView);
        // The expected count is taken from the server's own channel table, channels with member 8,
        // so it follows whatever data the server was loaded with.
        long channels = server.state.channels.values().stream().filter(c -> c.members.contains(8)).count();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == channels);
        assertEquals("Новости компании", rowNames(list).get(0));
        tapRow(list, 0, R.id.serviceItemMainLayout);
        // In this mode a row opens the channel's forum page on the web, not a service page.
        assertEquals("/web/forum/4:101", shadowOf(launcher).getNextStartedActivity().getStringExtra("web_app_start_url_param"));
    }

    // ---------------------------------------------------------------------------------------
    // adding a service
    // ---------------------------------------------------------------------------------------

    /** Taps the row's clickable part, as the user does. */
    private static void tapRow(ListView list, int position, int clickId) {
        // A fresh row is inflated for the position and the view with the given id is clicked,
        // because different parts of a row act differently.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(clickId).performClick();
    }

    @Test
    public void addServiceWithSearchAndEmptyState() throws Exception {
        server = TestApp.signIn("vera@example.org", "vera-pass");
        ContactsMainMenuActivity launcher = launcherOnTab("Сервисы");
        View none = launcher.findViewById(R.id.noServicesLayout);
        // This account starts with no services, so the tab shows its empty layout with an add
        // button.
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        launcher.findViewById(R.id.servicesNoServicesAddServiceLayout).performClick();
        AddApplicationActivity add = Robolectric.buildActivity(AddApplicationActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView available = add.findViewById(R.id.addApplicationAvailableAppsListView);
        // Eight services are offered, and once they arrive the preloader is gone and the list is
        // visible.
        waitFor(() -> available.getAdapter().getCount() == 8);
        assertEquals(View.VISIBLE, available.getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.addApplicationActivityPreloaderLayout).getVisibility());

        EditText search = add.findViewById(R.id.addApplicationSearchText);
        search.setText("почта");
        add.findViewById(R.id.addApplicationBtnSearch).performClick();
        View nothing = add.findViewById(R.id.addApplicationNothingAvailableLayout);
        // A query matching nothing shows the "nothing found" layout with its caption.
        waitFor(() -> nothing.getVisibility() == View.VISIBLE);
        assertEquals("Ничего не найдено", ((TextView) add.findViewById(R.id.addApplicationNothingAvailableCaption)).getText().toString());

        search.setText("справ");
        add.findViewById(R.id.addApplicationBtnSearch).performClick();
        ListView found = add.findViewById(R.id.addApplicationCurrentSearchListView);
        // A matching query shows the search result list and hides the full list.
        waitFor(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() == 1);
        assertEquals(View.GONE, available.getVisibility());
        tapRow(found, 0, R.id.applicationItemClickLayout);
        // Tapping the result adds service 12:5 to account 9 on the server, shows a toast and
        // closes the screen.
        waitFor(add::isFinishing);
        assertTrue(server.state.servicesOf(9).contains("12:5"));
        assertEquals("Сервис добавлен: Справочник сотрудников", ShadowToast.getTextOfLatestToast());
        ListView services = launcher.findViewById(R.id.servicesView);
        // The launcher's list refreshes to one row and the empty layout is hidden.
        waitFor(() -> services.getVisibility() == View.VISIBLE && services.getAdapter().getCount() == 1);
        assertEquals(View.GONE, none.getVisibility());
        // with a service listed, the launcher's menu adds the next one
        assertTrue(optionShown(launcher, ContactsMainMenuActivity.OPTION_ADD_SERVICE));
        shadowOf(launcher).clickMenuItem(ContactsMainMenuActivity.OPTION_ADD_SERVICE);
        assertEquals(AddApplicationActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------
    // the home tab
    // ---------------------------------------------------------------------------------------

    @Test
    public void homeTabShowsLinksPanelWithPicture() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // the first launcher after signing in opens on the home page's start tab
        ContactsMainMenuActivity activity = launcherOnTab("");
        assertEquals("startpage_fragment_code", activity.getCurrentTabCode());
        LinearLayout links = activity.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        waitFor(() -> links.getVisibility() == View.VISIBLE && texts(links).contains("Сервисы"));
        // The home page is of the standard type here, so the web-page layout stays hidden and the
        // links panel is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout).getVisibility());
        ArrayList<String> shown = texts(links);
        assertEquals("Портал компании", shown.get(0));
        assertTrue(shown.contains("Добро пожаловать на портал"));
        assertTrue(shown.contains("Новости компании"));
        View inner = activity.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        // The panel's picture arrives after the texts, so its background is awaited separately.
        waitFor(() -> inner.getBackground() != null);
    }

    /** The bridge the page's scripts call (window.TalvovanApp), as the web view would call it. */
    static void callBridge(WebView view, String method, String json) throws Exception {
        // The object registered under "TalvovanApp" is fetched from the web view's shadow, and the
        // named method taking one String is found by reflection.
        Object bridge = shadowOf(view).getJavascriptInterface("TalvovanApp");
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
        // setAccessible allows the call even when the bridge's class is not public; the wait
        // afterwards lets whatever the call started finish.
        m.setAccessible(true);
        m.invoke(bridge, json);
        settle();
    }

    private static WebResourceRequest mainFrame(String url) {
        // A minimal main-frame GET with a user gesture, no redirect and no headers, enough for the
        // client's link and error callbacks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void homeTabWebPageKeepsItsLinksAsksForAuthAndShowsErrorPanel() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // Setting the home page to the app type on the server before the launcher starts makes the
        // home tab load service 12:1's page.
        server.state.homepage.put("type", "app").put("app", "12:1");
        ContactsMainMenuActivity launcher = launcherOnTab("Главная");
        View web = launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        WebView view = launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        String page = fetch(shadowOf(view).getLastLoadedUrl(), null);
        assertTrue(page.contains("Пользователь: Анна Смирнова"));

        // the page's own link stays in the view; an app section goes to the app
        WebViewClient client = shadowOf(view).getWebViewClient();
        String root = server.baseUrl().replace("/api?v=1", "");
        // False means the web view keeps loading the service's own sub-page itself.
        assertFalse(client.shouldOverrideUrlLoading(view, mainFrame(root + "/web/app/12:1/new")));

        // the view opened the link without a token: the page asks the app, which opens it with one
        String noToken = fetch(root + "/web/app/12:1/new", null);
        // The page served without a token embeds a bridge message; passing it to postMessage makes
        // the app load the same page again, and the newly loaded address yields a page showing the
        // account.
        callBridge(view, "postMessage", bridgeMessage(noToken, "talvovan-message"));
        assertTrue(fetch(shadowOf(view).getLastLoadedUrl(), null).contains("Заявитель: Анна Смирнова"));

        // back goes back within the page (the view's history holds both pages)
        shadowOf(view).pushEntryToHistory(root + "/web/app/12:1");
        shadowOf(view).pushEntryToHistory(root + "/web/app/12:1/new");
        launcher.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // the error panel: retry opens the page again, "send log" reports it
        client.onReceivedError(view, mainFrame(root + "/web/app/12:1"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        View error = launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(texts(error).contains("Не удалось открыть страницу"));
        // The send-log button files exactly one report whose info starts with "STARTPAGE url=".
        launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog).performClick();
        waitFor(() -> server.state.reports.size() == 1);
        assertTrue(server.state.reports.get(0).info.startsWith("STARTPAGE url="));
        launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings).performClick();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        // Retry hides the panel again while the page is reloaded.
        launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry).performClick();
        assertEquals(View.GONE, error.getVisibility());

        // a link to a section of the app leaves the page: the launcher shows that tab
        assertTrue(client.shouldOverrideUrlLoading(view, mainFrame(root + "/app/apps")));
        settle();
        assertEquals("services_fragment_code", launcher.getCurrentTabCode());
    }

    // ---------------------------------------------------------------------------------------
    // a service's in-app web page
    // ---------------------------------------------------------------------------------------

    @Test
    public void serviceWebPageWithTokenBridgeBackAndErrorPage() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcherOnTab("Сервисы");
        ListView list = launcher.findViewById(R.id.servicesView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        tapRow(list, 2, R.id.serviceItemMainLayout);
        WebAppUrlActivity page = Robolectric.buildActivity(WebAppUrlActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        WebView view = page.findViewById(R.id.webAppUrlWebView);
        String root = server.baseUrl().replace("/api?v=1", "");
        String url = shadowOf(view).getLastLoadedUrl();
        // The first load carries the account's token as the auth_token query parameter.
        assertTrue(url, url.startsWith(root + "/web/app/12:1?auth_token="));
        assertTrue(fetch(url, null).contains("Пользователь: Анна Смирнова"));
        // the service's element gives the title bar its name
        assertTrue(texts(page.getWindow().getDecorView()).toString(), texts(page.getWindow().getDecorView()).contains("Заявки в ИТ"));

        // a page opened without the token asks the app through the bridge; the app opens it with the token
        callBridge(view, "postMessage", bridgeMessage(fetch(root + "/web/app/12:1/new", null), "talvovan-message"));
        String withToken = shadowOf(view).getLastLoadedUrl();
        assertTrue(withToken, withToken.contains("/web/app/12:1/new?auth_token="));
        assertTrue(fetch(withToken, null).contains("Заявитель: Анна Смирнова"));

        // back goes back within the page first, then closes the screen
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).pushEntryToHistory(withToken);
        page.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // a page that cannot be opened shows the error page
        shadowOf(view).getWebViewClient().onReceivedHttpError(view, mainFrame(root + "/web/app/12:9"),
                new android.webkit.WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        View error = page.findViewById(R.id.webAppUrlWebErrorLayout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(texts(error).contains("Не удалось открыть страницу"));
    }

    // ---------------------------------------------------------------------------------------
    // registration on the web
    // ---------------------------------------------------------------------------------------

    @Test
    public void webRegistrationStoresAccountOrShowsError() throws Exception {
        // No sign-in here: the server is started directly and the app is pointed at it, so the
        // launcher has no account.
        server = StubServer.start(TestApp.DEMO_DATA, 0);
        AppSettings.putString(AppSettings.KEY_SERVER_URL, server.baseUrl());
        ContactsMainMenuActivity launcher = launcherOnTab("Контакты");
        // The register option is offered only while no account is stored; the signed-in admin test
        // below checks that it is absent.
        assertTrue(optionShown(launcher, ContactsMainMenuActivity.OPTION_REGISTER));
        shadowOf(launcher).clickMenuItem(ContactsMainMenuActivity.OPTION_REGISTER);
        WebRegisterUserActivity register = Robolectric.buildActivity(WebRegisterUserActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        WebView view = register.findViewById(R.id.webAppUrlWebView);
        String url = shadowOf(view).getLastLoadedUrl();
        // The register address is the base with "/api?v=1" replaced by "/web/register".
        assertEquals(server.baseUrl().replace("/api?v=1", "/web/register"), url);
        assertTrue(fetch(url, null).contains("name=\"email\""));

        // an address already taken: the page's answer carries error_text, nothing is stored
        String taken = fetch(url, "email=anna%40example.org&name=Anna&pwd=x");
        callBridge(view, "registerResponse", bridgeMessage(taken, "talvovan-register"));
        assertFalse(register.isFinishing());
        assertFalse(AuthState.hasCredentials());

        // The name is sent percent-encoded in UTF-8; the server is later checked to hold it in
        // Cyrillic.
        String done = fetch(url, "email=ivan%40example.org&name=%D0%98%D0%B2%D0%B0%D0%BD&pwd=ivan-pass");
        callBridge(view, "registerResponse", bridgeMessage(done, "talvovan-register"));
        // A success answer stores the account, sets RESULT_OK and closes the screen; the app's
        // service then starts after settling.
        assertTrue(register.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("ivan@example.org", AuthState.getEmail());
        settle();
        assertTrue(ServiceManager.isActive());
        assertEquals("Иван", server.state.users.get(AuthState.getUserId()).name);
    }

    // ---------------------------------------------------------------------------------------
    // the home page's admin settings
    // ---------------------------------------------------------------------------------------

    @Test
    public void adminSavesHomePageAsWebAddress() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity home = launcherOnTab("Главная");
        settingsOf(home); // the settings seen, no start page chosen there
        // The edit option appears only after the server has confirmed the admin rights, so it is
        // polled.
        waitFor(() -> optionShown(home, ContactsMainMenuActivity.OPTION_EDIT_HOMEPAGE));
        shadowOf(home).clickMenuItem(ContactsMainMenuActivity.OPTION_EDIT_HOMEPAGE);
        ActivityEditAdminStartpage edit = Robolectric.buildActivity(ActivityEditAdminStartpage.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText pageName = edit.findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        // The form is filled from the server, so the page name is awaited before the other fields
        // are checked.
        waitFor(() -> "Портал компании".equals(pageName.getText().toString()));
        assertTrue(((RadioButton) edit.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton)).isChecked());
        // Three rows in the links layout, one for each link of the current home page.
        assertEquals(3, ((LinearLayout) edit.findViewById(R.id.activityEditAdminStartpageEditLinksLayout)).getChildCount());

        // a web page without its address: the server refuses and the screen stays
        ((RadioButton) edit.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton)).setChecked(true);
        pageName.setText("Новый портал");
        ((android.widget.Spinner) edit.findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner)).setSelection(3);
        // Back with unsaved changes asks to save, and the dialog's view with id 2 confirms.
        edit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server refuses a web-page type without an address; the reason is shown in a toast
        // and the screen stays open.
        assertEquals("Не сохранено: Не указан адрес страницы", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((EditText) edit.findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit)).setText("/web/home");
        edit.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        waitFor(edit::isFinishing);
        assertEquals("url", server.state.homepage.getString("type"));
        assertEquals("Новый портал", server.state.homepage.getString("page_name"));

        // the home tab now shows that page, opened with the account's token
        ContactsMainMenuActivity launcher = launcherOnTab("Главная");
        View web = launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayout);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        WebView view = launcher.findViewById(R.id.fragmentTalvovanHomepageAppUrlLayoutWebView);
        String url = shadowOf(view).getLastLoadedUrl();
        // The home tab loads the saved path from the server root with the account's token
        // appended.
        assertTrue(url, url.startsWith(server.baseUrl().replace("/api?v=1", "/web/home?auth_token=")));
        assertTrue(fetch(url, null).contains("Добро пожаловать на портал"));

        // a new launcher opens on the page's start tab, unless the user chose a start page in the settings
        assertEquals("services_fragment_code", launcherOnTab("").getCurrentTabCode());
        // Index 2 of the settings' start-page spinner is the channels tab; idling delivers the
        // selection before the next launcher starts.
        settingsOf(home).<Spinner>findViewById(R.id.appSettingsStartPageSpinner).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("forums_fragment_code", launcherOnTab("").getCurrentTabCode());
    }

    /**
     * Opens the settings through the launcher's menu item, builds the screen and idles once so its
     * controls are ready.
     */
    private static BaseActivity settingsOf(ContactsMainMenuActivity launcher) {
        shadowOf(launcher).clickMenuItem(R.id.action_application_settings);
        BaseActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    // ---------------------------------------------------------------------------------------
    // in-app links
    // ---------------------------------------------------------------------------------------

    @Test
    public void homeLinksOpenSectionsElementsAndBrowser() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = launcherOnTab("Главная");
        View links = launcher.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        waitFor(() -> texts(links).contains("Сервисы"));

        // a global section: the launcher shows that tab
        assertTrue(clickText(links, "Сервисы"));
        settle();
        // A global section link switches the launcher's tab instead of starting a screen.
        assertEquals("services_fragment_code", launcher.getCurrentTabCode());

        // a unique name is looked up on the server first, then the element's page opens on its feed
        assertTrue(clickText(links, "Новости компании"));
        // The lookup of the unique name is a server round trip, so the started screen is polled
        // for.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent feed = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals("4:101", feed.getStringExtra("bundle_param_element"));
        assertEquals(launcher.getString(R.string.action_element_forums), feed.getStringExtra("one_element_start_fragment"));

        // the pages of elements the server does not know close
        for (String link : new String[]{"/app/12:99/info", "/app/4:999/info", "/app/2:999/dialog"}) {
            // A service, a channel and a dialog with ids the server lacks each produce a screen
            // that finishes at once.
            assertTrue(link, followLink(launcher, link).isFinishing());
        }

        // another site: the browser
        assertTrue(clickText(links, "Сайт компании"));
        Intent browser = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Links to other sites go to ACTION_VIEW with the address unchanged.
        assertEquals("https://example.org/", browser.getDataString());
    }

    // ---------------------------------------------------------------------------------------
    // rules the jobs rest on
    // ---------------------------------------------------------------------------------------

    /** A user who is not the home page's admin gets no settings entry, and the server refuses the settings. */
    @Test
    public void homePageSettingsOnlyForAdmins() throws Exception {
        server = TestApp.signIn("boris@example.org", "boris-pass");
        ContactsMainMenuActivity home = launcherOnTab("Главная");
        waitFor(() -> texts(home.findViewById(R.id.fragmentTalvovanHomepageLinksLayout)).contains("Сервисы"));
        assertFalse(optionShown(home, ContactsMainMenuActivity.OPTION_EDIT_HOMEPAGE));
        // The register option is also hidden, since this user is signed in.
        assertFalse(optionShown(home, ContactsMainMenuActivity.OPTION_REGISTER));
        // The edit screen is built without an intent; the server refuses the settings, so it shows
        // the reason in a toast and finishes.
        ActivityEditAdminStartpage edit = Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();
        waitFor(edit::isFinishing);
        assertEquals("Домашняя страница: Нет прав на настройку домашней страницы", ShadowToast.getTextOfLatestToast());
    }

    /** The add-service list comes a page at a time; the "More" row loads the next page. */
    @Test
    public void addServiceListPagesWithMoreRow() throws Exception {
        server = TestApp.signIn("vera@example.org", "vera-pass");
        // Adds services 10 to 29, twenty in all, with empty text fields, on top of the eight
        // already offered.
        for (int i = 10; i < 30; i++) {
            stub.State.Service v = new stub.State.Service();
            v.type = 12;
            v.id = i;
            v.name = "Сервис " + i;
            v.parent = v.url = v.ownUrls = v.forum = v.forumName = "";
            server.state.services.add(v);
        }
        AddApplicationActivity add = Robolectric.buildActivity(AddApplicationActivity.class).setup().get();
        ListView available = add.findViewById(R.id.addApplicationAvailableAppsListView);
        // 21 rows means twenty services plus a More row at index 20; tapping it loads the rest,
        // giving all 28 services and no More row.
        waitFor(() -> available.getAdapter().getCount() == 21);
        View more = available.getAdapter().getView(20, null, available);
        assertEquals(View.VISIBLE, more.findViewById(R.id.applicationItemMoreLayout).getVisibility());
        more.findViewById(R.id.applicationItemClickLayout).performClick();
        waitFor(() -> available.getAdapter().getCount() == 28);
    }
}
