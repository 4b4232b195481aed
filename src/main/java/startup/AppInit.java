package startup;

import android.app.Application;

/**
 * Process set-up that must happen before Application.onCreate: it keeps the application.
 */
public class AppInit {
    private static Application application = null;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
