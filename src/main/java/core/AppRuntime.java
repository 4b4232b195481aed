package core;

import app.animation.AppSettings;

/**
 * How the app runs for the signed-in account, as the server set it.
 */
public class AppRuntime {

    /**
     * Forum mode: the services tab lists the account's channels (AppSettings.getForumItems())
     * instead of its services; the server's services answer says so ("forum_mode").
     */
    public static boolean isForumMode() {
        return "1".equals(AppSettings.getString("forum_mode", "0"));
    }
}
