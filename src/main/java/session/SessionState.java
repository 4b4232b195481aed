package session;

import app.animation.AuthState;

/**
 * The account's session with the server, as links and web pages need it.
 */
public class SessionState {

    public static boolean isSignedIn() {
        return AuthState.isAuthorized();
    }

    public static String getAuthToken() {
        return AuthState.getToken();
    }
}
