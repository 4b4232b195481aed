package app.platform;

import android.os.Build;

/**
 * Facts about the platform the app runs on. The API level is read once and read again by
 * refresh(), which screens call when they come to the front.
 */
public class PlatformUtils {
    private static int apiLevel = Build.VERSION.SDK_INT;

    public static boolean isApiAtLeast(int level) {
        return apiLevel >= level;
    }

    public static void refresh() {
        apiLevel = Build.VERSION.SDK_INT;
    }
}
