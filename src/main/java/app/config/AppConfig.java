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

    /**
     * The account's own user element, or null before the first sign-in.
     */
    public static app.element.BlacklistUser getMyUser() {
        model.Element me = app.element.ElementFactory.getElement(getMyUserId(), model.Element.TYPE_USER);
        return me instanceof app.element.BlacklistUser ? (app.element.BlacklistUser) me : null;
    }

    /**
     * The contact statuses are shown (the setting that hides them is off).
     */
    public static boolean isFeatureEnabled() {
        return !Logger.isContactsHidden();
    }

    // --- issue 6: channels ---

    // --- issue 9: services ---

    // --- issue 11: settings ---
}
