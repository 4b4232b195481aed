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

    /** A public note the user wrote for everyone: its text and date (Unix seconds). */
    public static class NoteInfo {
        public final String text;
        public final int date;

        public NoteInfo(String text, int date) {
            this.text = text;
            this.date = date;
        }
    }

    /** The user's public note as last read by hasPublicNote(), or null. */
    public NoteInfo note = null;

    /**
     * True when the user has a public note (properties note and note_date); note then holds it.
     */
    public boolean hasPublicNote() {
        String text = getProperty("note", "");
        note = text.length() > 0 ? new NoteInfo(text, app.text.StringUtils.parseIntOr(getProperty("note_date", "0"), 0)) : null;
        return note != null;
    }

    /** The contact group the user is in (as the contact entry), or null. */
    public Element getContact() {
        return group;
    }

    /** The mark drawn over a blocked user's row. */
    public static String getBlockedIconSpec() {
        return "@drawable;vmg_empty_scale=2f;vmg_context_menu_black_list";
    }

    /**
     * True when the user with this id is in one of the account's contact groups.
     */
    public static boolean isInContacts(int userId) {
        Element e = ElementFactory.getElement(userId, TYPE_USER);
        return e instanceof BlacklistUser && ((BlacklistUser) e).isInContacts();
    }

    /** The name of a drawable the server gives the user instead of a picture ("" when none). */
    public String getIconName() {
        return getProperty("icon", "");
    }

    /** The address of the user's picture ("" when none). */
    public String getIconData() {
        return getProperty("avatar_url", "");
    }

    /**
     * What the account's contact record says about this user; null when the server sent none.
     */
    public static class ContactInfo {
        public final boolean contact;

        public ContactInfo(boolean contact) {
            this.contact = contact;
        }

        /** True when the user is (or was invited as) a contact of the account. */
        public boolean hasContact() {
            return contact;
        }
    }

    /**
     * A status line and the second of a minute at which it should be refreshed (0: never).
     */
    public static class ElementStatus {
        public final String text;
        public final int refreshTime;

        public ElementStatus(String text, int refreshTime) {
            this.text = text == null ? "" : text;
            this.refreshTime = refreshTime;
        }
    }

    public ContactInfo contactInfo = null;

    /**
     * The status line: typing, the user's own status text, or online / last seen.
     */
    public ElementStatus getUserStatus() {
        if (isTyping()) return new ElementStatus("печатает...", (int) (System.currentTimeMillis() / 1000 + 5) % 60);
        if (getStatus().length() > 0) return new ElementStatus(getStatus(), 0);
        return new ElementStatus(isOnline() ? "в сети" : "не в сети", 0);
    }

    /** True when the account keeps an unsent text for the chat with this user. */
    public boolean hasDraft() {
        return app.animation.PreferencesStore.getString("chat_drafts", String.valueOf(id), "", false).length() > 0;
    }

    /** The drawable spec of the user's photo. */
    public String getPhotoName() {
        String icon = getProperty("icon", "");
        return icon.length() > 0 ? "@drawable;" + icon : "@drawable;vmg_search_contacts";
    }

    /** True while the server reports the user typing to the account. */
    public boolean isTyping() {
        return "1".equals(getProperty("typing", "0"));
    }

    /** The typing status changes by itself, so it is refreshed on a timer. */
    public boolean needsStatusRefresh() {
        return isTyping();
    }

}
