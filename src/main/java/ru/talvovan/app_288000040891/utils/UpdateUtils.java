package ru.talvovan.app_288000040891.utils;

import app.animation.UpdateChecker;

/**
 * How the screens show an available update.
 */
public class UpdateUtils {

    public static boolean hasUpdate() {
        return UpdateChecker.getUpdateCount() > 0;
    }

    /**
     * An important update is shown as a blinking badge.
     */
    public static boolean isUpdateHighlighted() {
        return UpdateChecker.getUpdateState() == 2;
    }

    /**
     * The app's theme is light (AppTheme derives from Theme.AppCompat.Light).
     */
    public static boolean isLightTheme() {
        return true;
    }
}
