package settings;

import android.content.Context;
import android.content.res.Configuration;

import app.animation.AuthState;
import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * State of the app as a whole: whether it works for an account at all, and the device class.
 */
public class AppState {

    /**
     * True while no account is set up: notifications open nothing and the push token is dropped.
     */
    public static boolean isDisabled() {
        return !AuthState.hasCredentials();
    }

    /**
     * True on a large or extra-large screen.
     */
    public static boolean isLargeDevice() {
        Context c = ApplicationCustom.getContext();
        if (c == null) return false;
        int size = c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
