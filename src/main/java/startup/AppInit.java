package startup;

import android.app.Application;

/**
 * Process set-up that must happen before Application.onCreate: it keeps the application and the
 * time the process started.
 */
public class AppInit {
    private static Application application = null;
    private static long startTime = 0;

    public static void init(Application app) {
        application = app;
        startTime = System.currentTimeMillis();
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Milliseconds since the process started.
     */
    public static long uptime() {
        return System.currentTimeMillis() - startTime;
    }
}
