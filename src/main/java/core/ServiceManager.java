package core;

import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.animation.ActivityMessenger;
import app.animation.ApiEndpoints;
import app.animation.AuthState;
import app.animation.ConnectionConfigurator;
import app.animation.Logger;
import app.element.ElementFactory;
import model.Element;

/**
 * The app's connection to its server (HTTP + JSON at ApiEndpoints.getBaseUrl()). A worker thread
 * signs in with the stored credentials, fetches what the screens show into the database and
 * announces it through ActivityMessenger; the screens' changes are sent from the same thread.
 */
public class ServiceManager {
    private static final String TAG = "SM";
    private static HandlerThread thread = null;
    private static Handler handler = null;
    private static volatile boolean active = false;
    private static volatile String lastError = "";

    /**
     * Starts the worker and signs in, if a server and an account are set.
     */
    public static synchronized void init() {
        if (handler != null) return;
        thread = new HandlerThread("ServiceManager");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(ServiceManager::connect);
    }

    /**
     * True while signed in to the server.
     */
    public static boolean isActive() {
        return active;
    }

    public static String getLastError() {
        return lastError;
    }

    public static synchronized void restart() {
        stop();
        init();
    }

    public static synchronized void stop() {
        if (thread != null) thread.quitSafely();
        thread = null;
        handler = null;
        active = false;
    }

    /**
     * Runs the task on the connection's thread (starting it when needed).
     */
    public static synchronized void post(Runnable task) {
        init();
        handler.post(task);
    }

    /**
     * Logged by screens whose controller is missing when an event arrives.
     */
    public static void reportMissingController(String where, String event) {
        Logger.warn(TAG, String.format("no controller in %s for %s", where, event));
    }

    private static void connect() {
        if (signIn()) {
            syncContacts();
            syncMarks();
            syncNotifications();
        }
    }

    /**
     * Signs in with the stored credentials and keeps the token, user id and title the server
     * returns. Returns false (inactive) without a server, without credentials or on refusal.
     */
    public static boolean signIn() {
        active = false;
        if (ApiEndpoints.getBaseUrl().length() == 0 || !AuthState.hasCredentials()) {
            lastError = "no server or no account";
            return false;
        }
        JSONObject answer = request("login", "email", AuthState.getEmail(), "pwd", AuthState.getPassword());
        if (answer == null) return false;
        JSONObject user = answer.optJSONObject("user");
        AuthState.signedIn(answer.optString("token"), user == null ? -1 : user.optInt("id", -1),
                answer.optString("title"), answer.optBoolean("locked"));
        if (user != null) {
            ArrayList<Element> me = new ArrayList<>();
            me.add(userFrom(user));
            ElementFactory.save(me);
        }
        active = true;
        return true;
    }

    /**
     * Fetches the contact groups and their users and replaces the local copy.
     */
    public static boolean syncContacts() {
        JSONObject answer = request("contacts");
        if (answer == null) return false;
        ArrayList<Element> groups = new ArrayList<>();
        ArrayList<Element> all = new ArrayList<>();
        JSONArray jg = answer.optJSONArray("groups");
        for (int i = 0; jg != null && i < jg.length(); i++) {
            JSONObject g = jg.optJSONObject(i);
            Element.ContactGroup group = new Element.ContactGroup(g.optInt("id"));
            group.setName(g.optString("name"));
            group.setSortOrder(i);
            groups.add(group);
        }
        all.addAll(groups);
        JSONArray ju = answer.optJSONArray("users");
        for (int i = 0; ju != null && i < ju.length(); i++) all.add(userFrom(ju.optJSONObject(i)));
        ElementFactory.save(all);
        ElementFactory.retainOfType(Element.TYPE_CONTACT_GROUP, groups);
        // the contact lists (-1) are loaded, and the contact list changed
        ActivityMessenger.send(1, 0, 0, new int[]{-1});
        ActivityMessenger.send(63, 0, 0, null);
        return true;
    }

    /**
     * A user element from the server's JSON: id, name, status, online, blocked, and group (the
     * contact group id, absent when not a contact).
     */
    public static Element userFrom(JSONObject u) {
        Element user = ElementFactory.create(u.optInt("id"), Element.TYPE_USER);
        Element copy = new Element(Element.TYPE_USER, user.getId());
        copy.setName(u.optString("name"));
        copy.setStatus(u.optString("status"));
        copy.getProperties().putAll(user.getProperties());
        copy.setProperty("online", u.optBoolean("online") ? "1" : "0");
        copy.setProperty("blocked", u.optBoolean("blocked") ? "1" : "0");
        copy.setProperty("note", u.optString("note"));
        copy.setProperty("note_date", String.valueOf(u.optInt("note_date")));
        if (u.has("group")) copy.setParent(Element.TYPE_CONTACT_GROUP, u.optInt("group"));
        else copy.setParent(0, 0);
        return copy;
    }

    /**
     * POSTs the action with the given name/value pairs to the server and returns its JSON answer,
     * or null on a transport error, a non-200 answer or {"status":"false"} (lastError says why).
     */
    public static JSONObject request(String action, String... params) {
        String url = ApiEndpoints.action(action);
        if (url.length() == 0) {
            lastError = "no server";
            return null;
        }
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ConnectionConfigurator.configure(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                lastError = "HTTP " + code;
                Logger.warn(TAG, action + ": " + lastError);
                return null;
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            if ("false".equalsIgnoreCase(answer.optString("status"))) {
                lastError = answer.optString("error", "refused");
                Logger.warn(TAG, action + ": " + lastError);
                return null;
            }
            return answer;
        } catch (Exception e) {
            lastError = String.valueOf(e);
            Logger.error(TAG, action + " failed", e);
            return null;
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // --- issue 4: contacts ---

    // --- issue 5: chat ---

    // --- issue 6: channels ---

    // --- issue 7: marks ---

    /**
     * Sends the marks changed here and fetches the account's marks and favourites
     * (FavoriteStore.sync). Runs on the connection's thread.
     */
    public static boolean syncMarks() {
        return i7.FavoriteStore.sync();
    }

    // --- issue 8: notes ---

    // --- issue 9: services ---

    /**
     * Fetches what the home tab shows and keeps it in the settings the home page reads
     * (AppSettings.getSession(): state, picture address as the session's token, title, page
     * address; and its info text, font colour, links, start tab and whether the account may edit
     * it); then announces it as message 185.
     */
    public static boolean syncHomepage() {
        JSONObject answer = request("homepage");
        if (answer == null) return false;
        String image = answer.optString("image");
        android.content.SharedPreferences prefs = app.animation.AppSettings.prefs();
        if (prefs == null) return false;
        prefs.edit().putString("home_state", String.valueOf(answer.optInt("state", -1)))
                .putString("home_token", image.length() > 0 ? app.text.StringUtils.completeUrl(image) : "")
                .putString("home_title", answer.optString("title")).putString("home_url", answer.optString("url"))
                .putString("home_info", answer.optString("info")).putString("home_font_color", answer.optString("font_color"))
                .putString("home_links", String.valueOf(answer.optJSONArray("links")))
                .putString("home_start_tab", answer.optString("start_tab"))
                .putString("home_can_edit", answer.optBoolean("can_edit") ? "1" : "0").apply();
        app.animation.AppSettings.reload(true);
        ActivityMessenger.send(185, 0, 0, null);
        return true;
    }

    // --- issue 10: search and notifications ---

    /**
     * Fetches the account's service notifications (action=notifications) into their table and
     * announces them (message 78).
     */
    public static boolean syncNotifications() {
        JSONObject answer = request("notifications");
        if (answer == null) return false;
        JSONArray list = answer.optJSONArray("notifications");
        int account = AuthState.getUserId();
        android.database.sqlite.SQLiteDatabase db = app.data.DataUtils.getDatabase();
        db.beginTransaction();
        try {
            app.data.DataUtils.execute("DELETE FROM notifications WHERE account = ?", account);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject n = list.optJSONObject(i);
                app.data.DataUtils.execute("INSERT INTO notifications (id, text, important, needs_response, state, date, el_type, el_id, "
                        + "category, account) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", n.optInt("id"), n.optString("text"),
                        n.optBoolean("important") ? 1 : 0, n.optBoolean("needs_response") ? 1 : 0, n.optInt("state"),
                        n.optLong("date"), n.optInt("el_type"), n.optInt("el_id"), n.optString("category"), account);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        ActivityMessenger.send(78, 0, 0, null);
        return true;
    }

    // --- issue 11: settings ---

    // --- issue 12: files ---
}
