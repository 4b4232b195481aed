package ru.talvovan.app_288000040891;

/**
 * Remembers which screen or tab is in front and whether any screen of the app is started, so a
 * notification for what the user is looking at can reuse that screen instead of opening another.
 * Activities report their page key on resume and fragments their screen tag on start and resume;
 * the last report wins.
 */
public class NotificationResponseActivity {
    private static String currentTag = null;
    private static boolean currentFlag = false;
    private static int startedScreens = 0;

    /**
     * Records the screen now in front. flag false records it without counting it as open for
     * notifications, so isTabActive stays false for its key.
     */
    public static synchronized void handleNotification(String screenTag, boolean flag) {
        currentTag = screenTag;
        currentFlag = flag;
    }

    /**
     * True when the key is the screen in front (reported with flag true) and the app is visible.
     */
    public static synchronized boolean isTabActive(String key) {
        return key != null && key.length() > 0 && currentFlag && key.equals(currentTag) && startedScreens > 0;
    }

    /**
     * True while at least one activity of the app is started.
     */
    public static synchronized boolean isAppVisible() {
        return startedScreens > 0;
    }

    /**
     * Called by BaseActivity.onStart.
     */
    static synchronized void screenStarted() {
        startedScreens++;
    }

    /**
     * Called by BaseActivity.onStop.
     */
    static synchronized void screenStopped() {
        if (startedScreens > 0) {
            startedScreens--;
        }
    }
}
