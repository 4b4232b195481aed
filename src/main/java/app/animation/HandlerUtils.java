package app.animation;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs runnables on the main thread at a given time, given in epoch seconds.
 */
public class HandlerUtils {
    private static Handler handler = null;

    private static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Runs the runnable at second atSec, counted from nowSec (both epoch seconds); a time already
     * past runs it as soon as possible. A runnable posted again replaces its earlier posting.
     */
    public static void postAt(Runnable runnable, int atSec, int nowSec) {
        if (runnable == null) {
            return;
        }
        long delayMs = Math.max(0L, (long) (atSec - nowSec) * 1000L);
        getHandler().removeCallbacks(runnable);
        getHandler().postDelayed(runnable, delayMs);
    }

    public static void cancel(Runnable runnable) {
        if (runnable != null) {
            getHandler().removeCallbacks(runnable);
        }
    }

    /**
     * Runs the runnable after delayMs milliseconds; a runnable posted again replaces its earlier
     * posting.
     */
    public static void postDelayed(Runnable runnable, long delayMs) {
        if (runnable == null) {
            return;
        }
        getHandler().removeCallbacks(runnable);
        getHandler().postDelayed(runnable, Math.max(0L, delayMs));
    }
}
