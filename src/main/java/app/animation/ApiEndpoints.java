package app.animation;

/**
 * The server's addresses, all built on the base-URL setting (AppSettings "server_url"), which
 * holds the API address with its query already begun, e.g. "http://127.0.0.1:8080/api?v=1";
 * requests append "&name=value" parameters to it.
 */
public class ApiEndpoints {

    /**
     * The API address, or "" when no server is set.
     */
    public static String getBaseUrl() {
        return AppSettings.getString(AppSettings.KEY_SERVER_URL, "");
    }

    /**
     * scheme://host[:port] of the base URL, or "".
     */
    public static String getServerRoot() {
        String base = getBaseUrl();
        int start = base.indexOf("://");
        if (start < 0) return "";
        int end = base.indexOf('/', start + 3);
        return end < 0 ? base : base.substring(0, end);
    }

    /**
     * The API address with one action parameter added.
     */
    public static String action(String name) {
        String base = getBaseUrl();
        if (base.length() == 0) return "";
        return base + (base.contains("?") ? "&" : "?") + "action=" + name;
    }

    // --- community: channel and community addresses ---

    /**
     * Where the create screen posts a new community with its channel (multipart form).
     */
    public static String createCommunityUrl() {
        return action("create_community");
    }

    /**
     * Creating inside an existing community is the same request; the form's parent_id names it.
     */
    public static String createInCommunityUrl() {
        return action("create_community");
    }

    /**
     * The create screen's third address: inviting users into the new community (multipart form:
     * to, from, users).
     */
    public static String inviteUsersUrl() {
        return action("invite_users");
    }

    /**
     * The server's web page for a new channel.
     */
    public static String getNewChannelUrl() {
        return action("new_channel_page");
    }
}
