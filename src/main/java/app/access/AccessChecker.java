package app.access;

import java.util.HashMap;

import model.Element;

/**
 * What the signed-in user has joined: the channels and communities the server lists as the
 * user's own (filled by the channel list sync). A joined element is "restricted" to its members
 * and opens as the user's own service.
 */
public class AccessChecker {
    /** The channels and communities the user belongs to; the value is 1 for a member, 2 for the owner. */
    public static final HashMap<Element, Integer> communities = new HashMap<>();

    /**
     * True when the user has joined this element (it is among the user's channels or services).
     */
    public static synchronized boolean isJoined(Element element) {
        return element != null && (communities.containsKey(element) || isService(element));
    }

    /** True when the element is among the account's services (the local copy of the list). */
    private static boolean isService(Element element) {
        android.database.Cursor c = app.data.DataUtils.query(app.data.ElementStore.ServiceQuery.byKey(element.getType(), element.getId()));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * True when the element's page or application may be opened: it is not closed, or the user
     * joined it.
     */
    public static synchronized boolean canOpen(Element element) {
        return element != null && (!"1".equals(element.getProperty("closed", "0")) || isJoined(element));
    }

    /**
     * canOpen for the element with this id and type (false when it is unknown).
     */
    public static boolean hasAccess(int id, int type) {
        return canOpen(app.element.ElementFactory.getElement(id, type));
    }

    /**
     * Replaces the joined elements with the given ones (value 1 member, 2 owner).
     */
    public static synchronized void setCommunities(HashMap<Element, Integer> joined) {
        communities.clear();
        if (joined != null) communities.putAll(joined);
    }
}
