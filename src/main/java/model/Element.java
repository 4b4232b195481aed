package model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import android.database.Cursor;

import app.access.CounterUtils;
import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;

/**
 * One addressable object of the app: a user, a contact group, a channel or forum, a service, a
 * department. It is keyed by its type and id, written "type:id" in bundles, links and the
 * database. Users are app.element.BlacklistUser, contact groups Element.ContactGroup.
 */
public class Element {
    public static final int TYPE_CONTACT_GROUP = -1;
    public static final int TYPE_USER = 2;
    public static final int TYPE_CHANNEL = 4;
    public static final int TYPE_DEPARTMENT = 10;

    protected int type;
    protected int id;
    protected String name = "";
    protected String status = "";
    protected int parentType = 0;
    protected int parentId = 0;
    protected int sortOrder = 0;
    protected boolean hidden = false;
    /** Free-form properties the server sends with the element (EL_CONTENT and the like). */
    protected final HashMap<String, String> properties = new HashMap<>();
    protected final ArrayList<Element> children = new ArrayList<>();

    public Element(int type, int id) {
        this.type = type;
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getTitle() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status == null ? "" : status;
    }

    public int getParentType() {
        return parentType;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParent(int parentType, int parentId) {
        this.parentType = parentType;
        this.parentId = parentId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getProperty(String key, String def) {
        String v = properties.get(key);
        return v == null ? def : v;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public ArrayList<Element> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * "type:id", the key every bundle, link and table uses for an element.
     */
    public static String formatParam(int type, int id) {
        return type + ":" + id;
    }

    /**
     * Reads "type:id". Anything else gives -1 for the part that cannot be read.
     */
    public static Logger.ElementId parseId(String key) {
        int type = -1, id = -1;
        if (key != null) {
            int sep = key.indexOf(':');
            if (sep > 0) {
                type = parseInt(key.substring(0, sep));
                id = parseInt(key.substring(sep + 1));
            }
        }
        return new Logger.ElementId(type, id);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Two numbers written "first:second": an element ("type:id") or a message ("ser:num").
     */
    public static class MessageRef {
        public final int elementType;
        public final int elementId;

        public MessageRef(int elementType, int elementId) {
            this.elementType = elementType;
            this.elementId = elementId;
        }
    }

    /**
     * Reads "first:second"; an unreadable part is -1.
     */
    public static MessageRef parseRef(String text) {
        Logger.ElementId pair = parseId(text);
        return new MessageRef(pair.type, pair.id);
    }

    public static boolean isValid(MessageRef ref) {
        return ref != null && ref.elementType >= 0 && ref.elementId >= 0;
    }

    /**
     * A counter of this element: 1 unread messages, 3 due reminders on it; other kinds are 0.
     */
    public int getCounter(int kind) {
        switch (kind) {
            case 1:
                return CounterUtils.getUnreadCount(this);
            case 3:
                return countMarks("el_type = ? AND el_id = ? AND reminder > 0 AND reminder <= ?", type, id, now());
            default:
                return 0;
        }
    }

    /** Marks with a flag set (attention marks). */
    public static int getAttentionCount() {
        return countMarks("flag > 0");
    }

    /** Attention marks the account set on users. */
    public static int getMyAttentionCount() {
        return countMarks("flag > 0 AND el_type = ?", TYPE_USER);
    }

    /** Reminders that are due. */
    public static int getAlarmsCount() {
        return countMarks("reminder > 0 AND reminder <= ?", now());
    }

    /** Due reminders on one message. */
    public static int getMessageAlarmsCount(int serId, int numId) {
        return countMarks("msg_ser_id = ? AND msg_num_id = ? AND reminder > 0 AND reminder <= ?", serId, numId, now());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int countMarks(String where, Object... values) {
        Cursor c = null;
        try {
            c = DataUtils.query(new ElementStore.Query("SELECT COUNT(*) FROM marks WHERE state >= 0 AND " + where, values));
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            Logger.logException(e);
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * True when a and b are both elements with the same type and id.
     */
    public static boolean matches(Object a, Element b) {
        return a instanceof Element && b != null && a.equals(b);
    }

    public static Comparator<Element> nameComparator() {
        return new Comparator<Element>() {
            @Override
            public int compare(Element a, Element b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Element && ((Element) o).type == type && ((Element) o).id == id;
    }

    @Override
    public int hashCode() {
        return type * 31 + id;
    }

    @Override
    public String toString() {
        return formatParam(type, id) + " " + name;
    }

    /**
     * A group of the user's contacts. Its users are the children; channel is the group's own
     * chat, when it has one.
     */
    public static class ContactGroup extends Element {
        public Element channel = null;

        public ContactGroup(int id) {
            super(TYPE_CONTACT_GROUP, id);
        }

        public boolean hasUser(int userId) {
            for (Element e : children) {
                if (e.getType() == TYPE_USER && e.getId() == userId) return true;
            }
            return false;
        }
    }

    // --- issue 4: contacts ---

    // --- issue 5: chat ---

    /** The favourite keys (getFavoriteKey) of the elements the user starred. */
    public static final java.util.HashSet<String> filterStates = new java.util.HashSet<>();
    /** Attention level (flag) per mark key of the marks linked to chat messages. */
    public static final HashMap<Logger.ElementId, Integer> attentionLevels = new HashMap<>();
    /** Reminder time (Unix seconds) per mark key of the marks linked to chat messages. */
    public static final HashMap<Logger.ElementId, Integer> reminderTimes = new HashMap<>();

    /**
     * "type:id" of the element, "" for null.
     */
    public static String serialize(Element e) {
        return e == null ? "" : formatParam(e.type, e.id);
    }

    /**
     * The key of this element in filterStates.
     */
    public String getFavoriteKey() {
        return "fav_" + formatParam(type, id);
    }

    /**
     * The attention flag the user set on this element (subtype 3037 store, "flag;comment"), 0 none.
     */
    public int getFlagIndex() {
        String v = settings.AttachmentSettings.forSubtype(app.core.MessageCodes.subtype(3, 37)).read(String.valueOf(id), "");
        if (type != TYPE_USER || v.length() == 0) return 0;
        int sep = v.indexOf(';');
        return Math.max(0, parseInt(sep < 0 ? v : v.substring(0, sep)));
    }

    /**
     * The drawable spec of the element's picture.
     */
    public Object getImageKey() {
        String icon = getProperty("icon", "");
        if (icon.length() > 0) return "@drawable;" + icon;
        return type == TYPE_CHANNEL ? "@drawable;vmg_forums_blue" : "@drawable;vmg_main_menu_item_apps";
    }

    /**
     * The element's picture, at the size of the list icons.
     */
    public static android.graphics.drawable.Drawable getIcon(Element e) {
        if (e == null) return app.animation.ResourceUtils.getDrawable("@drawable;vmg_empty");
        return app.animation.ResourceUtils.getDrawable(e.getImageKey().toString());
    }

    /**
     * The name to show: the name, or "type:id" while it is not loaded.
     */
    public String displayName() {
        return name.length() > 0 ? name : formatParam(type, id);
    }

    // --- issue 6: channels ---

    /**
     * True when the element has a feed (channels do; others when the server says "feed").
     */
    public boolean hasFeed() {
        return "1".equals(getProperty("feed", type == TYPE_CHANNEL ? "1" : "0"));
    }

    /**
     * True for elements made the channel way: a service with its own application (app_url).
     */
    public static boolean isChannelType(Element e) {
        return e != null && e.getProperty("app_url", "").length() > 0;
    }

    // --- issue 7: marks ---

    // --- issue 8: notes ---

    // --- issue 9: services ---

    // --- issue 10: search and notifications ---

    // --- issue 11: settings ---

    // --- issue 12: files ---
}
