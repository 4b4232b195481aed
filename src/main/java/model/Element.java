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
    /** Replaced as a whole by ElementFactory (never changed once set), so readers on any thread see one consistent list. */
    protected volatile ArrayList<Element> children = new ArrayList<>();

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

    public void setChildren(ArrayList<Element> list) {
        children = list;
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
        return ref != null && (ref.elementType >= 0 || ref.elementType == TYPE_CONTACT_GROUP) && ref.elementId >= 0;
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

    /**
     * True for an entry the app makes itself rather than one of the account's own (a negative
     * id, such as the -1000 group): it is never offered as a target for contacts.
     */
    public boolean isSystem() {
        return id < 0;
    }

    /** The address of the element's picture (property avatar_url; "" when it has none). */
    public void setAvatarUrl(String url) {
        setProperty("avatar_url", url == null ? "" : url);
    }

    /**
     * Replaces the name and status shown for the element; sortOrder is its new place in its list.
     */
    public void setTitle(String name, String status, int sortOrder) {
        setName(name);
        setStatus(status);
        setSortOrder(sortOrder);
    }

    /**
     * A picture for a row: the drawable, and whether the caller may keep it in its cache (false
     * while the real picture is still loading and a stand-in is shown).
     */
    public static class LoadResult {
        public final android.graphics.drawable.Drawable drawable;
        public final boolean cacheable;

        public LoadResult(android.graphics.drawable.Drawable drawable, boolean cacheable) {
            this.drawable = drawable;
            this.cacheable = cacheable;
        }
    }

    /**
     * The stand-in picture of an element without one of its own: the empty avatar for users (and
     * for null), the channel icon for channels and groups, the service icon otherwise.
     */
    public static android.graphics.drawable.Drawable getDefaultAvatar(Element e) {
        String spec = "@drawable;empty_source";
        if (e != null && e.getType() == TYPE_CHANNEL) spec = "@drawable;vmg_forums_blue";
        else if (e != null && e.getType() == TYPE_CONTACT_GROUP) spec = "@drawable;vmg_contact_group_down";
        else if (e != null && e.getType() != TYPE_USER) spec = "@drawable;vmg_main_menu_item_apps";
        return app.animation.ResourceUtils.getDrawable(spec);
    }

    /**
     * A row icon. iconData is the address of the picture: when set it is loaded (downloaded in the
     * background when download is set; until then the stand-in is shown, not cacheable). Without
     * it the drawable named iconName is used, else (with useDefault) the element's stand-in.
     * key is the caller's cache key, context the one pictures are decoded with (null: the app's).
     */
    public static LoadResult resolveIcon(String key, boolean download, boolean useDefault,
                                         android.content.Context context, String iconData, String iconName,
                                         Logger.ElementId id) {
        Element e = id == null ? null : app.element.ElementFactory.getElement(id.id, id.type);
        if (iconData != null && iconData.length() > 0
                && (download || !(iconData.startsWith("http://") || iconData.startsWith("https://")))) {
            android.graphics.Bitmap bitmap = app.animation.BitmapLoader.load(context, iconData);
            if (bitmap != null) {
                return new LoadResult(new android.graphics.drawable.BitmapDrawable(
                        app.animation.ResourceUtils.getResources(), bitmap), true);
            }
            return new LoadResult(useDefault ? getDefaultAvatar(e) : null, false);
        }
        android.graphics.drawable.Drawable named = iconName == null || iconName.length() == 0 ? null
                : app.animation.ResourceUtils.getDrawable("@drawable;" + iconName);
        if (named != null) return new LoadResult(named, true);
        return new LoadResult(useDefault ? getDefaultAvatar(e) : null, true);
    }

    /**
     * A message author's avatar at url (downloaded when download is set), kept by the caller under
     * cacheKey; the author's stand-in until it has loaded.
     */
    public static LoadResult loadAvatar(String url, boolean download, boolean useDefault,
                                        android.content.Context context, String downloadUrl, String cacheKey,
                                        Logger.ElementId id) {
        String address = downloadUrl != null && downloadUrl.length() > 0 ? downloadUrl : url;
        return resolveIcon(cacheKey, download, useDefault, context, address, null, id);
    }

    /** This element's icon: its picture (avatar_url), else its stand-in. */
    public LoadResult loadIcon(String key) {
        return resolveIcon(key, true, true, null, getProperty("avatar_url", ""), null, new Logger.ElementId(type, id));
    }

    /**
     * The colour of a contact's name: grey for a blocked user, dark grey offline, black otherwise
     * (also for null).
     */
    public static String getTextColor(Element e) {
        if (e instanceof app.element.BlacklistUser) {
            app.element.BlacklistUser u = (app.element.BlacklistUser) e;
            if (u.isBlocked()) return "#9E9E9E";
            if (!u.isOnline()) return "#5F6368";
        }
        return "#000000";
    }

    /** The favourite keys (getFavoriteKey) of the elements the user starred. */
    public static final java.util.HashSet<String> filterStates = new java.util.HashSet<>();
    /** Attention level (flag) per mark key of the marks linked to chat messages. */
    public static final HashMap<Logger.ElementId, Integer> attentionLevels = new HashMap<>();
    /** Reminder time (Unix seconds) per mark key of the marks linked to chat messages. */
    public static final HashMap<Logger.ElementId, Integer> reminderTimes = new HashMap<>();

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
     * The name to show: the name, or "type:id" while it is not loaded.
     */
    public String displayName() {
        return name.length() > 0 ? name : formatParam(type, id);
    }

    /**
     * True for elements made the channel way: a service with its own application (app_url).
     */
    public static boolean isChannelType(Element e) {
        return e != null && e.getProperty("app_url", "").length() > 0;
    }

    /**
     * A folder of marks: its key (serId, id), the folder it sits in (parentId, 0 = top) and the
     * element whose marks it holds.
     */
    public static class ElementInfo {
        public int serId;
        public int id;
        public int parentId;
        public String name = "";
        public int elementType;
        public int elementId;
    }

    public static final int TYPE_NOTE = -10;

    /**
     * A note (type -10), one cell of a notes desktop, as the notes table holds it (loaded when
     * made, again by load()). text is the note's name; its body is notes.NoteRecord.getText(id).
     * mode 0: the body is read from the table and is in j7.TextCodec form; mode 1: the note screen
     * saved it, and storedText holds it as is.
     */
    public static class Note extends Element {
        public int format = 0;
        public int subtype = 0;
        public String text = "";
        public int mode = 0;
        public String storedText = "";
        private String color = "";
        private String textKey = "";
        private String url = "";
        private long expires = 0;

        public Note(int id) {
            super(TYPE_NOTE, id);
            load();
        }

        /**
         * Reads the note's row again (nothing changes when the note is not stored).
         */
        public void load() {
            Cursor c = null;
            try {
                c = DataUtils.query(ElementStore.NoteQueries.byId(id));
                if (!c.moveToFirst()) return;
                format = c.getInt(5);
                subtype = c.getInt(6);
                setName(c.getString(7));
                text = getName();
                color = c.getString(9);
                textKey = c.getString(10);
                url = c.getString(11);
                expires = c.getLong(14);
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                if (c != null) c.close();
            }
        }

        /** "#rrggbb", or "" for the default background. */
        public String getColor() {
            return color;
        }

        /** The BB-code mark the note's text is wrapped in (e.g. "color=#aa0000"), or "". */
        public String getTextKey() {
            return textKey;
        }

        /** The address a link note opens. */
        public String getUrl() {
            return url;
        }

        /** True once the note's end date has passed. */
        public boolean isExpired() {
            return expires > 0 && expires <= now();
        }

        /**
         * Due alarms of the note of this kind: kind 7 (notes) counts its reminder once its time
         * has come (reminder store MessageCodes.key(3, 67)).
         */
        public int getAlarmCount(int kind) {
            if (kind != 7) return 0;
            String value = i7.SettingsStore.open(app.core.MessageCodes.key(3, 67)).getString(String.valueOf(id), "");
            long at = Logger.toUnixSeconds(parseLong(value));
            return at > 0 && at <= now() ? 1 : 0;
        }

        private static long parseLong(String value) {
            try {
                return Long.parseLong(value.trim());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /** A service (web app) on the server; the account's services tab lists the ones it added. */
    public static final int TYPE_SERVICE = 12;

    /** The element's own picture: a drawable spec or an address on the server (its avatar), "" when none. */
    public String getIconPath() {
        return getProperty("icon", getProperty("avatar_url", ""));
    }

    /**
     * The element's icon: its own picture (an address is fetched once, message 86 tells when it
     * is there), else the picture of its kind.
     */
    public static android.graphics.drawable.Drawable getIcon(Element element) {
        if (element == null) return null;
        String path = element.getIconPath();
        if (path.startsWith("/") || path.contains("://")) {
            android.graphics.Bitmap bitmap = app.animation.BitmapLoader.load(null, app.text.StringUtils.completeUrl(path));
            if (bitmap != null) return new android.graphics.drawable.BitmapDrawable(app.animation.ResourceUtils.getResources(), bitmap);
        } else if (path.length() > 0) {
            android.graphics.drawable.Drawable own = app.animation.ResourceUtils.getDrawable(path);
            if (own != null) return own;
        }
        return app.content.ContentIconFactory.createIcon(element, true);
    }

    /** The colour of the element's name, "#rrggbb". */
    public static String getColorHex(Element element) {
        return element == null ? "#4653C8" : element.getProperty("color", "#4653C8");
    }

    /**
     * True when the element has a feed (channel): "feed_enabled" in its description, by default
     * on for everything but users.
     */
    public boolean hasForum() {
        String content = getProperty("EL_CONTENT", "");
        String enabled = util.ParamParser.parse(content).get("feed_enabled");
        return "1".equals(enabled != null ? enabled : (type == TYPE_USER ? "0" : "1"));
    }

    /** The department the element belongs to, -1 when none. */
    public int getDepartmentId() {
        return parseInt(getProperty("dept_id", "-1"));
    }

    /** The organization the element belongs to, -1 when none. */
    public int getOrganizationId() {
        return parseInt(getProperty("org_id", "-1"));
    }

    public static final int TYPE_NOTIFICATION = 20;
    public static final int TYPE_APP_EVENT = 21;

    /**
     * A service notification (type 20), as stored in the notifications table; its name is its
     * text. state 0 is new, 1 seen.
     */
    public static class NotificationElement extends Element {
        public int state;
        public boolean important;
        public boolean needsResponse;
        public long date;
        public int targetType;
        public int targetId;
        public String category = "";

        public NotificationElement(int id) {
            super(TYPE_NOTIFICATION, id);
        }

        /**
         * The notification from a row of ElementStore.NotificationQuery.
         */
        public static NotificationElement fromRow(Cursor c) {
            NotificationElement n = new NotificationElement(c.getInt(0));
            n.setName(c.getString(1));
            n.important = c.getInt(2) != 0;
            n.needsResponse = c.getInt(3) != 0;
            n.state = c.getInt(4);
            n.date = c.getLong(5);
            n.targetType = c.getInt(6);
            n.targetId = c.getInt(7);
            n.category = c.getString(8);
            return n;
        }
    }

    /**
     * An event of the app itself (type 21), e.g. a new version: key names it ("BIM_VERSION").
     */
    public static class VersionElement extends Element {
        public String key = "";

        public VersionElement(int id) {
            super(TYPE_APP_EVENT, id);
        }
    }

    /**
     * A property the server sends as "1"/"0" or "true"/"false"; def when absent.
     */
    public boolean getBooleanProperty(String key, boolean def) {
        String v = properties.get(key);
        if (v == null || v.length() == 0) return def;
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    /**
     * The element's "type:id" key, "" for null.
     */
    public static String serialize(Element element) {
        return element == null ? "" : formatParam(element.getType(), element.getId());
    }
}
