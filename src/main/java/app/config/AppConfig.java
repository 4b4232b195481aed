package app.config;

import app.animation.AuthState;
import app.animation.Logger;

/**
 * The signed-in account as the screens see it.
 */
public class AppConfig {

    /**
     * The account's user id, or -1 before the first sign-in.
     */
    public static int getMyUserId() {
        return AuthState.getUserId();
    }

    public static boolean isAuthorized() {
        return AuthState.isAuthorized();
    }

    /**
     * The text, in debug builds only; users of a release build see "".
     */
    public static String debugText(String text) {
        return Logger.isDebugBuild() ? text : "";
    }

    // --- issue 4: contacts ---

    // --- issue 5: chat ---

    // --- issue 6: channels ---

    // --- issue 9: services ---

    // --- issue 11: settings ---

    /**
     * How many of the account's changes wait to be sent to the server: the rows of the changes
     * table (ElementStore.CHANGES), 0 while there is none.
     */
    public static int getPendingCount() {
        try {
            return (int) app.data.DataUtils.count("changes");
        } catch (Exception e) {
            return 0;
        }
    }
}
