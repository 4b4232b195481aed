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

    /**
     * The signed-in account as a member of an organization: its company, or null when the account
     * belongs to none, as in this community build (BuildFlavor.isOrganizationFlavor() is false).
     */
    public static class AccountSession {
        public final Company company;

        public AccountSession(Company company) {
            this.company = company;
        }
    }

    /**
     * An organization and the communities (type 1 elements) it holds.
     */
    public static class Company {
        public final int id;
        private final Communities communities = new Communities();

        public Company(int id) {
            this.id = id;
        }

        public Communities getCommunities() {
            return communities;
        }
    }

    public static class Communities {
        private final java.util.ArrayList<model.Element> items = new java.util.ArrayList<>();

        public java.util.ArrayList<model.Element> getItems() {
            return items;
        }
    }

    private static AccountSession session = new AccountSession(null);

    public static AccountSession getSession() {
        return session;
    }

    /**
     * The id of the account's organization, -1 without one.
     */
    public static int getOrganizationId() {
        return session.company != null ? session.company.id : -1;
    }

    /**
     * Whether web pages are opened with the home page's session token instead of the account's
     * token. This build signs its web pages with the account's token (AuthState); the home
     * session's token names the links panel's picture.
     */
    public static boolean useSessionToken() {
        return false;
    }

    /**
     * How many of the account's changes wait to be sent to the server: the rows of the changes
     * table in state 1 (waiting); 0 while there is no such table.
     */
    public static int getPendingCount() {
        try (android.database.Cursor c = app.data.DataUtils.query(
                new app.data.ElementStore.Query("SELECT COUNT(*) FROM changes WHERE state = ?", 1))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
