package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * The app's stored settings (SharedPreferences file App_Settings_Prefs_File): the server's base
 * URL, the account title and the home-page session the server reported.
 */
public class AppSettings {
    public static final String PREFS_FILE = "App_Settings_Prefs_File";
    public static final String KEY_SERVER_URL = "server_url";

    private static SessionState session = null;
    private static String title = "";

    public static SharedPreferences prefs() {
        Context context = ApplicationCustom.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        SharedPreferences p = prefs();
        return p == null ? def : p.getString(key, def);
    }

    public static void putString(String key, String value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString(key, value).apply();
    }

    /**
     * Reads the stored values into memory; with force false a loaded copy is kept.
     */
    public static void load(boolean force) {
        if (session != null && !force) return;
        title = getString("account_title", "");
        session = new SessionState(Integer.parseInt(getString("home_state", "-1")), getString("home_token", ""),
                getString("home_title", ""), getString("home_url", ""));
    }

    public static void reload(boolean force) {
        load(force);
    }

    public static String getTitle() {
        return title;
    }

    public static String getAuthToken() {
        return AuthState.getToken();
    }

    public static SessionState getSession() {
        load(false);
        return session;
    }

    /**
     * Marks that the home page was opened in a live session, so the next load asks the server
     * again.
     */
    public static void setSessionFlag(boolean value) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putBoolean("home_session_seen", value).apply();
    }

    /**
     * The home page the server gives the account: state 0 shows the links panel, state 1 the web
     * page at appUrl.
     */
    public static class SessionState {
        private final int state;
        private final String token;
        private final String title;
        private final String appUrl;

        public SessionState(int state, String token, String title, String appUrl) {
            this.state = state;
            this.token = token;
            this.title = title;
            this.appUrl = appUrl;
        }

        /** The state as the home tab shows it: the settings' home-page mode chooses between 0 and 1. */
        public int getState() {
            return controllers.SettingsController.getHomePageMode(state);
        }

        public String getToken() {
            return token;
        }

        public String getTitle() {
            return title;
        }

        public String getAppUrl() {
            return appUrl;
        }
    }

    /**
     * The account's channels the services tab lists in forum mode (stored from the server's
     * services answer as JSON under "forum_items").
     */
    public static java.util.List<app.element.ForumItem> getForumItems() {
        java.util.ArrayList<app.element.ForumItem> items = new java.util.ArrayList<>();
        try {
            org.json.JSONArray list = new org.json.JSONArray(getString("forum_items", "[]"));
            for (int i = 0; i < list.length(); i++) items.add(app.element.ForumItem.fromJson(list.getJSONObject(i)));
        } catch (org.json.JSONException e) {
            Logger.logException(e);
        }
        return items;
    }
}
