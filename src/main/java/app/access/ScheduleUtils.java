package app.access;

import app.animation.ActivityMessenger;
import app.animation.PreferencesStore;
import model.Element;

/**
 * The "read tracking" setting of a feed: when on, each message the user sees is marked read on
 * its own; when off, opening the feed marks it all read.
 */
public class ScheduleUtils {
    private static final String SECTION = "element_settings";

    private static String key(int type, int id) {
        return "read_tracking_" + Element.formatParam(type, id);
    }

    public static boolean isEnabled(int type, int id) {
        return PreferencesStore.getBoolean(SECTION, key(type, id), false, true);
    }

    public static boolean isReadTracked(Element element) {
        return element != null && isEnabled(element.getType(), element.getId());
    }

    /**
     * Turns read tracking of the element's feed on or off; the page is told with message 3.
     */
    public static void setReadTracked(Element element, boolean enabled) {
        if (element == null) return;
        PreferencesStore.putBoolean(SECTION, key(element.getType(), element.getId()), enabled, true);
        ActivityMessenger.send(3, element.getType(), element.getId(), element);
    }
}
