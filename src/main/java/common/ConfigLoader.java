package common;

import android.content.Context;

import app.animation.AppSettings;
import app.animation.Logger;

/**
 * Loads the stored settings at start and reports the server the app is set to use.
 */
public class ConfigLoader {
    public static void load(Context context) {
        AppSettings.load(true);
        Logger.record("CONFIG", "server=" + AppSettings.getString(AppSettings.KEY_SERVER_URL, "(none)"));
    }
}
