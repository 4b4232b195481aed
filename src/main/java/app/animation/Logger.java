package app.animation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;

import app.text.StringUtils;
import model.Element;
import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * The app's log, written to android.util.Log, and the few app-wide facts the screens ask it for:
 * SDK level, debug build, the account's session and display modes, and the app's time origin.
 */
public class Logger {
    /** Seconds from 1970-01-01 to 2010-01-01 (UTC): stored times count seconds from 2010. */
    private static final long EPOCH_2010 = 1262304000L;

    /** The element the user has open, added to error lines. */
    private static volatile String currentElement = "";

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(Element element) {
        Log.d("ELEMENT", element == null ? "null" : element.getClass().getSimpleName() + " " + element);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, message + currentElement);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message + currentElement, e);
    }

    public static void logException(Throwable e) {
        Log.e("ERROR", String.valueOf(e) + currentElement, e);
    }

    /**
     * A reference that should be set was null, e.g. a screen's controller when a lifecycle call
     * arrives.
     */
    public static void logNull(String reference, String where) {
        Log.w("NULL", reference + " is null in " + where);
    }

    /**
     * An event in the app's life (start, push, service), kept at info level under its own tag.
     */
    public static void record(String event) {
        record("RECORD", event);
    }

    public static void record(String tag, String event) {
        Log.i(tag, String.valueOf(event));
    }

    /**
     * Logs the label, with the milliseconds since {@code since} when it is positive, and returns
     * the current time to pass to the next call.
     */
    public static long trace(String label, long since) {
        long now = SystemClock.elapsedRealtime();
        Log.d("TIME", since > 0 ? label + " " + (now - since) + " ms" : label);
        return now;
    }

    /**
     * Logs the response code and the error body of a failed request.
     */
    public static void logErrorResponse(HttpURLConnection connection) {
        if (connection == null) return;
        String body = "";
        int code = -1;
        try {
            code = connection.getResponseCode();
            InputStream err = connection.getErrorStream();
            if (err != null) body = StringUtils.readStream(err);
        } catch (Exception e) {
            body = String.valueOf(e);
        }
        Log.w("HTTP", connection.getURL() + " -> " + code + " " + body);
    }

    public static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean isDebugBuild() {
        Context context = ApplicationCustom.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The token of the session the server opened for the account's home page.
     */
    public static String getToken() {
        AppSettings.SessionState session = AppSettings.getSession();
        return session == null ? null : session.getToken();
    }

    public static boolean isLoggedIn() {
        return AuthState.isAuthorized();
    }

    /**
     * The simplified display (setting "simple_mode" = "1"): no feed, public files or marks, and
     * no status or menu on service rows.
     */
    public static boolean isSimpleMode() {
        return "1".equals(AppSettings.getString("simple_mode", "0"));
    }

    /**
     * A locked account can only read: messages cannot be selected.
     */
    public static boolean isReadOnlyMode() {
        return AuthState.isLocked();
    }

    /**
     * Setting "hide_contacts_status" = "1" hides the in-contacts mark on contact rows.
     */
    public static boolean isContactsHidden() {
        return "1".equals(AppSettings.getString("hide_contacts_status", "0"));
    }

    /**
     * The absolute address of a server file, with the account's token so a browser can fetch it.
     */
    public static String toPublicUrl(String url) {
        String full = StringUtils.completeUrl(url);
        return AuthState.hasToken() ? StringUtils.addUrlParam(full, "auth_token", AuthState.getToken()) : full;
    }

    /**
     * A stable item id for a message: forum id in the high half, message id in the low half.
     */
    public static long messageKey(int forumId, int messageId) {
        return ((long) forumId << 32) | (messageId & 0xffffffffL);
    }

    /**
     * A stored time (seconds since 2010-01-01) as Unix seconds; 0 or less stays 0 (not set).
     */
    public static long toUnixSeconds(long storedSeconds) {
        return storedSeconds <= 0 ? 0 : storedSeconds + EPOCH_2010;
    }

    /**
     * Unix seconds as the stored value (seconds since 2010-01-01); the inverse of toUnixSeconds.
     */
    public static int toStoredSeconds(int unixSeconds) {
        return unixSeconds <= 0 ? 0 : (int) (unixSeconds - EPOCH_2010);
    }

    public static void setCurrentElement(Element element) {
        currentElement = element == null ? "" : " [element " + element + "]";
    }

    /**
     * The key of an element: its type and id.
     */
    public static class ElementId {
        public int type;
        public int id;

        public ElementId(int type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElementId)) return false;
            ElementId other = (ElementId) o;
            return other.type == type && other.id == id;
        }

        @Override
        public int hashCode() {
            return type * 31 + id;
        }

        @Override
        public String toString() {
            return type + ":" + id;
        }

        /**
         * A set of element keys, e.g. the elements a list is filtered by.
         */
        public static class FilterSet extends HashSet<ElementId> {
            public boolean contains(int type, int id) {
                return contains(new ElementId(type, id));
            }
        }
    }

    /**
     * The tag of a view that shows a message: the message's key and date.
     */
    public static class MessageTag {
        public final int type;
        public final int id;
        public final int date;

        public MessageTag(int type, int id, int date) {
            this.type = type;
            this.id = id;
            this.date = date;
        }
    }
}
