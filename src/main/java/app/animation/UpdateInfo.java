package app.animation;

/**
 * The store update as the About screen shows it: the newer version the server reports (through
 * UpdateChecker) and the text of the store row. A check is asked at most once per interval for
 * the same server, so screens that refresh on every answer do not ask again and again.
 */
public class UpdateInfo {
    static final long CHECK_INTERVAL_MS = 10 * 60 * 1000L;

    private static long lastCheck = 0;
    private static String lastCheckUrl = "";

    /**
     * The name of a newer version than this build, "" when the server gave none; null when no
     * newer version is known (a first check is then started).
     */
    public static String getAvailableVersion() {
        if (UpdateChecker.getUpdateState() < 0) {
            check();
            return null;
        }
        if (UpdateChecker.getUpdateCount() <= 0) {
            return null;
        }
        return UpdateChecker.getLatestVersionName();
    }

    /**
     * Asks the server for its latest version, unless a check is running or this server was asked
     * within the interval.
     */
    public static synchronized void check() {
        String url = ApiEndpoints.getBaseUrl();
        long now = System.currentTimeMillis();
        if (UpdateChecker.isRunning() || url.length() == 0
                || (url.equals(lastCheckUrl) && now - lastCheck < CHECK_INTERVAL_MS)) {
            return;
        }
        lastCheck = now;
        lastCheckUrl = url;
        new UpdateChecker().execute();
    }

    /**
     * The store row's text for the version (null: no update, so no text).
     */
    public static String getUpdateText(String version) {
        if (version == null) {
            return null;
        }
        return version.length() > 0 ? String.format("Доступна новая версия %s в Google Play", version)
                : "Доступна новая версия в Google Play";
    }
}
