package app.animation;

import android.content.SharedPreferences;

/**
 * The account the app signs in with: the stored credentials, and the token and user id the server
 * gave at the last sign-in.
 */
public class AuthState {
    private static String email = "";
    private static String password = "";
    private static String token = "";
    private static int userId = -1;
    private static String title = "";
    private static boolean locked = false;

    /**
     * Reads the stored account into memory; called once at start.
     */
    public static synchronized void restore() {
        email = AppSettings.getString("auth_email", "");
        password = AppSettings.getString("auth_pwd", "");
        token = AppSettings.getString("auth_token", "");
        userId = Integer.parseInt(AppSettings.getString("auth_user_id", "-1"));
        title = AppSettings.getString("account_title", "");
        locked = "1".equals(AppSettings.getString("auth_locked", "0"));
    }

    /**
     * Stores new credentials and forgets the previous session's token.
     */
    public static synchronized void storeCredentials(String newEmail, String newPassword) {
        email = newEmail;
        password = newPassword;
        token = "";
        userId = -1;
        SharedPreferences p = AppSettings.prefs();
        if (p != null) {
            p.edit().putString("auth_email", email).putString("auth_pwd", password)
                    .remove("auth_token").remove("auth_user_id").apply();
        }
    }

    /**
     * Keeps what the server answered to a sign-in.
     */
    public static synchronized void signedIn(String newToken, int newUserId, String newTitle, boolean isLocked) {
        token = newToken;
        userId = newUserId;
        title = newTitle;
        locked = isLocked;
        SharedPreferences p = AppSettings.prefs();
        if (p != null) {
            p.edit().putString("auth_token", token).putString("auth_user_id", String.valueOf(userId))
                    .putString("account_title", title).putString("auth_locked", locked ? "1" : "0").apply();
        }
    }

    public static synchronized String getEmail() {
        return email;
    }

    public static synchronized String getPassword() {
        return password;
    }

    public static synchronized boolean hasCredentials() {
        return email.length() > 0;
    }

    /**
     * True once the server has accepted the stored credentials (a token is kept).
     */
    public static synchronized boolean isAuthorized() {
        return hasCredentials() && userId > 0;
    }

    public static synchronized boolean isLocked() {
        return locked;
    }

    public static synchronized boolean hasToken() {
        return token.length() > 0;
    }

    public static synchronized String getToken() {
        return token;
    }

    public static synchronized int getUserId() {
        return userId;
    }

    public static synchronized String getTitle() {
        return title;
    }
}
