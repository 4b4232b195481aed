package app.element;

import android.database.Cursor;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import app.contacts.ContactList;
import app.data.DataUtils;
import app.data.ElementStore;
import model.Element;

/**
 * Keeps one Element object per "type:id" in memory, backed by the elements table, and the
 * account's ordered lists (the contact groups under type -1).
 */
public class ElementFactory {
    private static final HashMap<Element, Element> elements = new HashMap<>();
    private static final HashMap<Integer, ContactList> lists = new HashMap<>();
    private static int loadedGeneration = -1;

    /**
     * A new object of the class that fits the type.
     */
    private static Element instantiate(int id, int type) {
        switch (type) {
            case Element.TYPE_USER:
                return new BlacklistUser(id);
            case Element.TYPE_CONTACT_GROUP:
                return new Element.ContactGroup(id);
            case Element.TYPE_APP_EVENT:
                return new Element.VersionElement(id);
            case Element.TYPE_NOTE:
                return new Element.Note(id);
            default:
                return new Element(type, id);
        }
    }

    private static synchronized void ensureLoaded() {
        int generation = DataUtils.getGeneration();
        if (loadedGeneration == generation) return;
        elements.clear();
        lists.clear();
        loadedGeneration = generation;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.ElementQuery.all());
            while (c.moveToNext()) {
                Element e = instantiate(c.getInt(1), c.getInt(0));
                e.setName(c.getString(2));
                e.setStatus(c.getString(3));
                e.setParent(c.getInt(4), c.getInt(5));
                e.setSortOrder(c.getInt(6));
                JSONObject props = new JSONObject(c.getString(7));
                for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String k = it.next();
                    e.setProperty(k, props.optString(k));
                }
                elements.put(e, e);
            }
        } catch (Exception e) {
            app.animation.Logger.error("EF", "load failed", e);
        } finally {
            if (c != null) c.close();
        }
        relink();
    }

    /**
     * Rebuilds the links between elements: users into their contact groups, and the ordered list
     * of contact groups.
     */
    private static void relink() {
        ArrayList<Element> groups = new ArrayList<>();
        HashMap<Element, ArrayList<Element>> children = new HashMap<>();
        for (Element e : elements.values()) {
            if (e instanceof BlacklistUser) ((BlacklistUser) e).group = null;
        }
        for (Element e : elements.values()) {
            if (e.getType() == Element.TYPE_CONTACT_GROUP) groups.add(e);
            Element parent = elements.get(new Element(e.getParentType(), e.getParentId()));
            if (parent == null || parent == e) continue;
            ArrayList<Element> list = children.get(parent);
            if (list == null) children.put(parent, list = new ArrayList<>());
            list.add(e);
            if (e instanceof BlacklistUser && parent instanceof Element.ContactGroup) {
                ((BlacklistUser) e).group = (Element.ContactGroup) parent;
            }
        }
        groups.sort((a, b) -> a.getSortOrder() != b.getSortOrder() ? a.getSortOrder() - b.getSortOrder() : a.getId() - b.getId());
        for (Element e : elements.values()) {
            ArrayList<Element> list = children.get(e);
            if (list == null) list = new ArrayList<>();
            else if (e.getType() == Element.TYPE_CONTACT_GROUP) list.sort(Element.nameComparator());
            e.setChildren(list);
        }
        listOf(Element.TYPE_CONTACT_GROUP).set(groups);
    }

    private static ContactList listOf(int type) {
        ContactList list = lists.get(type);
        if (list == null) {
            list = new ContactList();
            lists.put(type, list);
        }
        return list;
    }

    /**
     * The element with this id and type, or null when the account does not know it.
     */
    public static synchronized Element getElement(int id, int type) {
        ensureLoaded();
        if (type == Element.TYPE_NOTIFICATION) return loadNotification(id);
        return elements.get(new Element(type, id));
    }

    /**
     * The element with this id and type; a new, empty one is made (in memory only) when unknown.
     */
    public static synchronized Element create(int id, int type) {
        Element e = getElement(id, type);
        if (e == null) {
            e = instantiate(id, type);
            elements.put(e, e);
        }
        return e;
    }

    /**
     * The ordered list of the account's elements of this type (-1: the contact groups).
     */
    public static synchronized ContactList getContactList(int type) {
        ensureLoaded();
        return listOf(type);
    }

    /**
     * Stores the elements (insert or replace) and relinks the lists.
     */
    public static synchronized void save(ArrayList<Element> list) {
        ensureLoaded();
        for (Element e : list) {
            DataUtils.execute("INSERT OR REPLACE INTO elements (type, id, name, status, parent_type, parent_id, sort_order, props) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", e.getType(), e.getId(), e.getName(), e.getStatus(),
                    e.getParentType(), e.getParentId(), e.getSortOrder(), new JSONObject(e.getProperties()).toString());
            Element known = elements.get(e);
            if (known != null && known != e) {
                known.setName(e.getName());
                known.setStatus(e.getStatus());
                known.setParent(e.getParentType(), e.getParentId());
                known.setSortOrder(e.getSortOrder());
                known.getProperties().clear();
                known.getProperties().putAll(e.getProperties());
            } else {
                elements.put(e, e);
            }
        }
        relink();
    }

    /**
     * Deletes the elements of this type that are not in keep (the server no longer lists them).
     */
    public static synchronized void retainOfType(int type, ArrayList<Element> keep) {
        ensureLoaded();
        for (Iterator<Element> it = elements.values().iterator(); it.hasNext(); ) {
            Element e = it.next();
            if (e.getType() == type && !keep.contains(e)) {
                DataUtils.execute("DELETE FROM elements WHERE type = ? AND id = ?", e.getType(), e.getId());
                it.remove();
            }
        }
        relink();
    }

    /**
     * One line for the log: how many elements are held, per type.
     */
    public static synchronized String getSummary() {
        HashMap<Integer, Integer> perType = new HashMap<>();
        for (Element e : elements.values()) {
            Integer n = perType.get(e.getType());
            perType.put(e.getType(), n == null ? 1 : n + 1);
        }
        return "elements in memory: " + elements.size() + " " + perType;
    }

    /**
     * The element with this id and type; an unknown one is made in memory with this name.
     */
    public static synchronized Element findElement(int id, int type, String name) {
        Element e = getElement(id, type);
        if (e == null) {
            e = create(id, type);
            e.setName(name);
        }
        return e;
    }

    /**
     * The known elements of this type as one list; null when the account knows none of that type.
     */
    public static synchronized ContactList getListByType(int type) {
        ensureLoaded();
        ArrayList<Element> ofType = new ArrayList<>();
        for (Element e : elements.values()) {
            if (e.getType() == type) ofType.add(e);
        }
        if (ofType.isEmpty()) return null;
        ContactList list = new ContactList();
        list.set(ofType);
        return list;
    }

    /**
     * A notification is read from its table each time, so its state is always the stored one.
     */
    private static Element loadNotification(int id) {
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.NotificationQuery.byId(id));
            return c.moveToFirst() ? Element.NotificationElement.fromRow(c) : null;
        } finally {
            if (c != null) c.close();
        }
    }
}
