package app.element;

import java.util.HashMap;

import model.Element;

/**
 * A user (type 2): a contact, a member of a group or someone met in a channel. The name comes
 * from the way the blacklist screen first listed them.
 */
public class BlacklistUser extends Element {
    /** Unread messages per user, kept by the connection. */
    public static final HashMap<Element, Integer> unreadCounters = new HashMap<>();

    /** The contact group this user is in, or null when not a contact. */
    public Element.ContactGroup group = null;

    public BlacklistUser(int id) {
        super(TYPE_USER, id);
    }

    public int getUserId() {
        return id;
    }

    public boolean isOnline() {
        return "1".equals(getProperty("online", "0"));
    }

    public boolean isBlocked() {
        return "1".equals(getProperty("blocked", "0"));
    }

    /**
     * True when the user is in one of the account's contact groups.
     */
    public boolean isInContacts() {
        return group != null;
    }

    // --- issue 4: contacts ---

    // --- issue 5: chat ---

    // --- issue 6: channels ---

    // --- issue 7: marks ---

    // --- issue 12: files ---
}
