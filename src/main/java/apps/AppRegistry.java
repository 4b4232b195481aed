package apps;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.animation.ActivityMessenger;
import app.animation.AppSettings;
import app.animation.AuthState;
import app.animation.ImageViewer;
import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.item.AppItems.AppItem;
import core.RequestCodes;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The account's services: the local copy of the server's list (table services), its manual order,
 * and the requests that change them. The list is fetched once per sign-in (and after every change);
 * its arrival is announced as message 66 with arg1 RequestCodes.SERVICES_LIST.
 */
public class AppRegistry {
    private static final String TAG = "APPREG";
    /** Type of an entry that opens a section of the app itself. */
    public static final int TYPE_APP_SECTION = -3;
    private static String syncedFor = null;

    /**
     * The account's services, built from the local copy. The first call after a sign-in also
     * fetches the list from the server.
     */
    public static HashSet<Object> getApps() {
        String token = AuthState.getToken();
        if (token.length() > 0 && !token.equals(syncedFor)) {
            syncedFor = token;
            ServiceManager.post(new Runnable() {
                @Override
                public void run() {
                    sync();
                }
            });
        }
        HashSet<Object> apps = new HashSet<>();
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.ServiceQuery.all());
            while (c.moveToNext()) {
                AppItem item = new AppItem(c.getInt(0), c.getInt(1));
                item.name = c.getString(2);
                item.startUrl = c.getString(3);
                item.ownUrls = c.getString(4);
                item.priority = c.getInt(5);
                item.forum = forumAt(c);
                if (item.itemId == TYPE_APP_SECTION) item.action = sectionAction(item.startUrl);
                apps.add(item);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getApps", e);
        } finally {
            if (c != null) c.close();
        }
        return apps;
    }

    /**
     * The channel the services list keeps for the service, or null when it has none.
     */
    public static Element getForum(Element service) {
        Cursor c = DataUtils.query(ElementStore.ServiceQuery.byKey(service.getType(), service.getId()));
        try {
            return c.moveToFirst() ? forumAt(c) : null;
        } finally {
            c.close();
        }
    }

    /** The channel of the services row the cursor is on (named as the list names it), or null. */
    private static Element forumAt(Cursor c) {
        if (c.getInt(8) < 0) return null;
        Element forum = ElementFactory.create(c.getInt(8), c.getInt(7));
        if (forum.getName().length() == 0) forum.setName(c.getString(9));
        return forum;
    }

    /**
     * An entry into the app opens its link (a section of the app) through the link router.
     */
    private static BaseActivity.ServiceAction sectionAction(final String link) {
        return new BaseActivity.ServiceAction() {
            @Override
            public void execute(BaseActivity activity) {
                ImageViewer.open(app.text.StringUtils.completeUrl(link), activity, null, -1, -1, false);
            }
        };
    }

    /**
     * Gives each service the place the user put it in (the stored order); services without one
     * go last.
     */
    public static void applyManualOrder(ArrayList<Object> items) {
        HashMap<String, Integer> order = new HashMap<>();
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.ServiceQuery.all());
            while (c.moveToNext()) order.put(Element.formatParam(c.getInt(0), c.getInt(1)), c.getInt(6));
        } finally {
            if (c != null) c.close();
        }
        for (Object o : items) {
            if (!(o instanceof AppItem)) continue;
            AppItem item = (AppItem) o;
            Integer position = order.get(Element.formatParam(item.itemId, item.groupId));
            item.sortOrder = position != null ? position : Integer.MAX_VALUE / 2;
        }
    }

    /**
     * Stores the services' order (their positions in the list) and sends it to the server.
     */
    public static void saveOrder(ArrayList<Object> items) {
        final StringBuilder order = new StringBuilder();
        int position = 0;
        for (Object o : items) {
            if (!(o instanceof AppItem)) continue;
            AppItem item = (AppItem) o;
            item.sortOrder = position;
            DataUtils.execute("UPDATE services SET sort_order = ? WHERE el_type = ? AND el_id = ?", position,
                    item.itemId, item.groupId);
            if (order.length() > 0) order.append(',');
            order.append(Element.formatParam(item.itemId, item.groupId));
            position++;
        }
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                if (ServiceManager.request("services_order", "order", order.toString()) == null) {
                    Logger.warn(TAG, "order not saved: " + ServiceManager.getLastError());
                }
            }
        });
    }

    /**
     * Removes an entry into the app from the list, here and on the server.
     */
    public static void remove(AppItem item) {
        if (item == null) return;
        DataUtils.execute("DELETE FROM services WHERE el_type = ? AND el_id = ?", item.itemId, item.groupId);
        final String key = Element.formatParam(item.itemId, item.groupId);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                if (ServiceManager.request("service_remove", "el", key) == null) {
                    Logger.warn(TAG, "not removed: " + ServiceManager.getLastError());
                }
                sync();
            }
        });
    }

    /**
     * Fetches the account's services (on the connection's thread) and replaces the local copy:
     * the list and its order, the service elements, and the forum mode with its channels; then
     * the channels with their unread counts. False
     * when the server did not answer.
     */
    public static boolean sync() {
        JSONObject answer = ServiceManager.request("services");
        if (answer == null) {
            ActivityMessenger.send(66, RequestCodes.SERVICES_LIST, -1, null);
            return false;
        }
        JSONArray list = answer.optJSONArray("services");
        ArrayList<Element> elements = new ArrayList<>();
        DataUtils.execute("DELETE FROM services");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            int type = s.optInt("type");
            int id = s.optInt("id");
            Logger.ElementId forum = Element.parseId(s.optString("forum", ""));
            DataUtils.execute("INSERT OR REPLACE INTO services (el_type, el_id, name, start_url, own_urls, priority, sort_order, "
                            + "forum_type, forum_id, forum_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", type, id,
                    s.optString("name"), s.optString("url"), s.optString("own_urls"), s.optInt("priority"), i, forum.type,
                    forum.id, s.optString("forum_name"));
            if (type == Element.TYPE_SERVICE) elements.add(serviceElement(s, type, id));
        }
        ElementFactory.save(elements);
        ServiceManager.syncChannels(); // the unread counts of the services' channels
        AppSettings.putString("forum_mode", answer.optBoolean("forum_mode") ? "1" : "0");
        JSONArray forums = answer.optJSONArray("forums");
        AppSettings.putString("forum_items", forums == null ? "[]" : forums.toString());
        ActivityMessenger.send(66, RequestCodes.SERVICES_LIST, 0, null);
        return true;
    }

    /**
     * Fetches one service's details (action "service"), also of a service the account has not
     * added, into its element; announces message 3 (type 12, its id).
     */
    public static boolean loadService(int id) {
        JSONObject answer = ServiceManager.request("service", "el", Element.formatParam(Element.TYPE_SERVICE, id));
        JSONObject s = answer == null ? null : answer.optJSONObject("service");
        if (s == null) return false;
        ArrayList<Element> list = new ArrayList<>();
        list.add(serviceElement(s, Element.TYPE_SERVICE, id));
        ElementFactory.save(list);
        ActivityMessenger.send(3, Element.TYPE_SERVICE, id, ElementFactory.getElement(id, Element.TYPE_SERVICE));
        return true;
    }

    /**
     * The element of a service: its name, picture, department and organization, its application
     * (app_url), and the description the link router reads (app_name, app_url, feed_enabled).
     */
    private static Element serviceElement(JSONObject s, int type, int id) {
        Element e = new Element(type, id);
        e.setName(s.optString("name"));
        e.setStatus(s.optString("parent"));
        e.setProperty("EL_CONTENT", String.format("app_name=%s;app_url=%s;feed_enabled=%s", s.optString("name"),
                s.optString("url"), s.has("forum") ? "1" : "0"));
        e.setProperty("icon", s.optString("icon"));
        e.setProperty("app_url", s.optString("url"));
        e.setProperty("dept_id", String.valueOf(s.optInt("dept_id", -1)));
        e.setProperty("org_id", String.valueOf(s.optInt("org_id", -1)));
        return e;
    }
}
