package app.animation;

import java.net.HttpURLConnection;

/**
 * Prepares a request to the app's server: time-outs, and the session token once signed in.
 */
public class ConnectionConfigurator {
    public static final int TIMEOUT_MS = 15000;

    public static void configure(HttpURLConnection connection) {
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (AuthState.hasToken()) {
            connection.setRequestProperty("Authorization", "Bearer " + AuthState.getToken());
        }
    }
}
