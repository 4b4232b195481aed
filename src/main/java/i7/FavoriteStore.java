package i7;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

import app.animation.ActivityMessenger;
import app.animation.AppSettings;
import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import app.favorites.FavoritesRepository;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.utils.Alarmer;

/**
 * The account's marks as the screens use them. A mark (or a folder of marks) is a row of the
 * marks table with its key (ser_id, num_id): ser_id is the series of the device that made it and
 * num_id its number there, so a key never changes once made. A mark may be linked to a message
 * (msg_ser_id, msg_num_id) that the account keeps among its favourites (FavoritesRepository).
 * Every change is written here at once, queued for the server (mark_outbox) and sent from the
 * connection's thread; sync() sends the queue and merges the server's copy, then announces it
 * (message 64; 65 after a local change, 67 after a favourite changed).
 */
public class FavoriteStore {
    private static final String TAG = "FS";
    /** Sections of the favourites a mark's message may be in. */
    public static final String USER_MESSAGES = "msgs_with_user";
    public static final String FEED_MESSAGES = "feed_msgs";
    /** Flag values in the order the pickers list them (0 none/gray, 1 blue, 5 green, 2 black, 3 yellow, 4 red). */
    private static final int[] FLAG_ORDER = {0, 1, 5, 2, 3, 4};
    private static final String KEY_SERIES = "marks_series";

    /**
     * A mark's link to a message. target is the mark's key, msgId the message's; type is the
     * section of the favourites ("msgs_with_user" or "feed_msgs"). exists: a mark is linked to
     * the message; enabled: the message is among the favourites now.
     */
    public static class MarkRecord {
        public boolean exists;
        public boolean enabled;
        public Logger.ElementId target;
        public Logger.ElementId msgId;
        public String type = "";
        public String link = "";

        /**
         * The mark exists and is linked to a message.
         */
        public boolean isActive() {
            return exists && msgId != null && (msgId.type > 0 || msgId.id > 0);
        }
    }

    /**
     * The mark of a message in a section of the favourites.
     */
    public static class MarkQuery {
        public final Logger.ElementId msgId;
        public final String section;

        public MarkQuery(Logger.ElementId msgId, String section) {
            this.msgId = msgId;
            this.section = section;
        }

        public MarkQuery(int msgSerId, int msgNumId, String section) {
            this(new Logger.ElementId(msgSerId, msgNumId), section);
        }
    }

    // -----------------------------------------------------------------------------------------
    // reading
    // -----------------------------------------------------------------------------------------

    /**
     * The series of this device's marks: a random positive number kept in the settings.
     */
    public static synchronized int getSeries() {
        int series = parse(AppSettings.getString(KEY_SERIES, ""), 0);
        if (series <= 0) {
            series = 1000 + new Random().nextInt(1 << 30);
            AppSettings.putString(KEY_SERIES, String.valueOf(series));
        }
        return series;
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The section of the favourites for marks on an element: conversations for users, the feed
     * otherwise.
     */
    public static String sectionOf(int elementType) {
        return elementType == Element.TYPE_USER ? USER_MESSAGES : FEED_MESSAGES;
    }

    private static MarkRecord recordOf(Cursor c) {
        MarkRecord rec = new MarkRecord();
        rec.exists = c.getInt(10) >= 0;
        rec.target = new Logger.ElementId(c.getInt(0), c.getInt(1));
        rec.msgId = new Logger.ElementId(c.getInt(5), c.getInt(6));
        rec.type = sectionOf(c.getInt(3));
        rec.enabled = rec.isActive() && FavoritesRepository.contains(FavoritesRepository.categoryOf(rec.type), rec.msgId.type,
                rec.msgId.id);
        return rec;
    }

    /**
     * The link record of the mark with this key (ser_id, num_id), or null when there is no such
     * live mark.
     */
    public static MarkRecord findRecord(Logger.ElementId markKey) {
        if (markKey == null) return null;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.byKey(markKey.type, markKey.id));
            if (c.moveToFirst() && c.getInt(10) == 0) return recordOf(c);
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * The mark linked to a message. Without such a mark the record has exists false and no
     * target; enabled tells whether the message is among the favourites.
     */
    public static MarkRecord findMark(MarkQuery query) {
        if (query == null || query.msgId == null) return null;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.where("state = 0 AND msg_ser_id = ? AND msg_num_id = ?",
                    "date_modify DESC", query.msgId.type, query.msgId.id));
            if (c.moveToFirst()) return recordOf(c);
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        MarkRecord rec = new MarkRecord();
        rec.msgId = query.msgId;
        rec.type = query.section == null ? "" : query.section;
        rec.enabled = FavoritesRepository.contains(FavoritesRepository.categoryOf(rec.type), query.msgId.type, query.msgId.id);
        return rec;
    }

    private static int intOf(int serId, int numId, String column, int def) {
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.byKey(serId, numId));
            if (c.moveToFirst() && c.getInt(10) == 0) return c.getInt(c.getColumnIndexOrThrow(column));
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        return def;
    }

    /**
     * The flag of the mark with this key; 0 without one.
     */
    public static int getFlag(Logger.ElementId markKey) {
        return markKey == null ? 0 : intOf(markKey.type, markKey.id, "flag", 0);
    }

    /**
     * True when the mark with this key has a reminder, once or periodic.
     */
    public static boolean hasReminder(Logger.ElementId markKey) {
        if (markKey == null) return false;
        return intOf(markKey.type, markKey.id, "reminder", 0) > 0 || getReminderKey(markKey.type, markKey.id) != null;
    }

    /**
     * The state of the reminder of the mark with this key: -1 none, 0 ahead, 1 due.
     */
    public static int reminderTime(int serId, int numId) {
        int at = intOf(serId, numId, "reminder", 0);
        if (at <= 0) return getReminderKey(serId, numId) != null ? 0 : -1;
        return at > System.currentTimeMillis() / 1000 ? 0 : 1;
    }

    /**
     * The periodic reminder of the mark with this key (ReminderUtils' form), or null without one.
     */
    public static String getReminderKey(int serId, int numId) {
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.byKey(serId, numId));
            if (c.moveToFirst()) {
                String periodic = c.getString(9);
                return periodic == null || periodic.length() == 0 ? null : periodic;
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * True when the mark with this key is linked to a message.
     */
    public static boolean hasLinks(int serId, int numId) {
        MarkRecord rec = findRecord(new Logger.ElementId(serId, numId));
        return rec != null && rec.isActive();
    }

    /**
     * True when the mark with this key is linked to a message that is among the favourites now.
     */
    public static boolean isFavorite(int serId, int numId) {
        MarkRecord rec = findRecord(new Logger.ElementId(serId, numId));
        return rec != null && rec.isActive() && rec.enabled;
    }

    /**
     * True when the mark with this key can be linked to the favourites: it is linked to a message
     * of a user's conversation or of a channel's or department's feed.
     */
    public static boolean isLinkable(int serId, int numId, int elementType, int elementId) {
        if (elementType != Element.TYPE_USER && elementType != Element.TYPE_CHANNEL
                && elementType != Element.TYPE_DEPARTMENT) {
            return false;
        }
        return elementId >= 0 && hasLinks(serId, numId);
    }

    /**
     * Position of a flag in the pickers (an unknown flag is position 0).
     */
    public static int flagToIndex(int flag) {
        for (int i = 0; i < FLAG_ORDER.length; i++) {
            if (FLAG_ORDER[i] == flag) return i;
        }
        return 0;
    }

    /**
     * The flag at a position of the pickers (out of range: 0).
     */
    public static int indexToFlag(int index) {
        return index >= 0 && index < FLAG_ORDER.length ? FLAG_ORDER[index] : 0;
    }

    /**
     * The account's folders of marks by their number (num_id).
     */
    public static LinkedHashMap<Integer, Element.ElementInfo> getStore() {
        LinkedHashMap<Integer, Element.ElementInfo> folders = new LinkedHashMap<>();
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.where("state = ?", "text COLLATE NOCASE",
                    ElementStore.MARK_STATE_FOLDER));
            while (c.moveToNext()) {
                Element.ElementInfo info = new Element.ElementInfo();
                info.serId = c.getInt(0);
                info.id = c.getInt(1);
                info.elementType = c.getInt(3);
                info.elementId = c.getInt(4);
                info.name = c.getString(13);
                info.parentId = c.getInt(14);
                folders.put(info.id, info);
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (c != null) c.close();
        }
        return folders;
    }

    // -----------------------------------------------------------------------------------------
    // changes
    // -----------------------------------------------------------------------------------------

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Adds a mark (or, with isFolder, a folder named text) to the element's marks in a folder
     * (null: the top), optionally linked to a message in a section of the favourites (the message
     * is then added to the favourites at position, null: the end). Returns its increment id.
     */
    public static int addMark(Element element, String text, int flag, int reminder, Element.ElementInfo folder,
                              String periodic, boolean isFolder, Logger.ElementId msgId, String section, Integer position) {
        if (element == null) return -1;
        long now = now();
        DataUtils.execute("INSERT INTO marks (ser_id, num_id, el_type, el_id, msg_ser_id, msg_num_id, date_create, date_modify, "
                        + "periodic_reminder, state, flag, reminder, text, folder_id) VALUES (?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                getSeries(), element.getType(), element.getId(), msgId == null ? 0 : msgId.type, msgId == null ? 0 : msgId.id,
                now, now, periodic == null ? "" : periodic, isFolder ? ElementStore.MARK_STATE_FOLDER : 0,
                isFolder ? 0 : Math.max(flag, 0), isFolder ? 0 : Math.max(reminder, 0), text == null ? "" : text,
                folder == null ? 0 : folder.id);
        int incrementId = -1;
        Cursor c = null;
        try {
            c = DataUtils.query("SELECT last_insert_rowid()");
            if (c.moveToFirst()) incrementId = c.getInt(0);
        } finally {
            if (c != null) c.close();
        }
        DataUtils.execute("UPDATE marks SET num_id = increment_id WHERE increment_id = ?", incrementId);
        if (msgId != null && (msgId.type > 0 || msgId.id > 0)) {
            FavoritesRepository.put(FavoritesRepository.categoryOf(section == null ? sectionOf(element.getType()) : section),
                    msgId.type, msgId.id, element, position, true);
        }
        changed(incrementId);
        return incrementId;
    }

    /**
     * Changes a mark's text, flag or reminder (null: kept as it is).
     */
    public static void updateMark(Element element, int incrementId, String text, Integer flag, Integer reminder) {
        if (incrementId < 0 || (text == null && flag == null && reminder == null)) return;
        StringBuilder sql = new StringBuilder("UPDATE marks SET date_modify = ?");
        ArrayList<Object> values = new ArrayList<>();
        values.add(now());
        if (text != null) {
            sql.append(", text = ?");
            values.add(text);
        }
        if (flag != null) {
            sql.append(", flag = ?");
            values.add(Math.max(flag, 0));
        }
        if (reminder != null) {
            sql.append(", reminder = ?");
            values.add(Math.max(reminder, 0));
        }
        sql.append(" WHERE increment_id = ?");
        values.add(incrementId);
        DataUtils.execute(sql.toString(), values.toArray());
        changed(incrementId);
    }

    /**
     * Sets the periodic reminder of the mark with this key (null or "": none).
     */
    public static void updateReminderText(Element element, int serId, int numId, String periodic) {
        int incrementId = incrementIdOf(serId, numId);
        if (incrementId < 0) return;
        DataUtils.execute("UPDATE marks SET periodic_reminder = ?, date_modify = ? WHERE increment_id = ?",
                periodic == null ? "" : periodic, now(), incrementId);
        changed(incrementId);
    }

    /**
     * Puts the message of the mark with this key into the favourites (favorite true) or takes it
     * out. msgId (null: the mark's own message) also links the mark to that message; chat is the
     * conversation's element (null: the mark's element), section the favourites' section (null:
     * the one of the mark's element), position the place in the favourites (null: the end),
     * category the favourites' category (null: the section's).
     */
    public static void updateFavorite(Element element, int serId, int numId, boolean favorite, Logger.ElementId msgId,
                                      Element chat, String section, Integer position, Integer category) {
        Cursor c = null;
        int incrementId = -1;
        int elementType = 0;
        int elementId = 0;
        Logger.ElementId linked = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.byKey(serId, numId));
            if (c.moveToFirst() && c.getInt(10) == 0) {
                incrementId = c.getInt(2);
                elementType = c.getInt(3);
                elementId = c.getInt(4);
                linked = new Logger.ElementId(c.getInt(5), c.getInt(6));
            }
        } finally {
            if (c != null) c.close();
        }
        if (incrementId < 0) return;
        if (msgId != null && !msgId.equals(linked)) {
            DataUtils.execute("UPDATE marks SET msg_ser_id = ?, msg_num_id = ?, date_modify = ? WHERE increment_id = ?",
                    msgId.type, msgId.id, now(), incrementId);
            changed(incrementId);
            linked = msgId;
        }
        if (linked == null || (linked.type <= 0 && linked.id <= 0)) return;
        String sec = section != null ? section : sectionOf(elementType);
        int cat = category != null ? category : FavoritesRepository.categoryOf(sec);
        Element owner = chat != null ? chat : (element != null ? element : ElementFactory.create(elementId, elementType));
        FavoritesRepository.put(cat, linked.type, linked.id, owner, position, favorite);
    }

    /**
     * Deletes a mark (a folder gives its marks and folders to the folder it sits in).
     */
    public static void deleteMark(Element element, int incrementId) {
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.select("*", incrementId));
            if (!c.moveToFirst()) return;
            if (c.getInt(10) == ElementStore.MARK_STATE_FOLDER) {
                Cursor children = DataUtils.query(ElementStore.MarkQuery.where("el_type = ? AND el_id = ? AND folder_id = ?",
                        "increment_id", c.getInt(3), c.getInt(4), c.getInt(1)));
                try {
                    while (children.moveToNext()) {
                        DataUtils.execute("UPDATE marks SET folder_id = ?, date_modify = ? WHERE increment_id = ?",
                                c.getInt(14), now(), children.getInt(2));
                        queue(children.getInt(2));
                    }
                } finally {
                    children.close();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        DataUtils.execute("UPDATE marks SET state = -1, date_modify = ? WHERE increment_id = ?", now(), incrementId);
        changed(incrementId);
    }

    /**
     * Moves a mark or folder into another folder (0: the top).
     */
    public static void moveMark(int incrementId, int folderId) {
        DataUtils.execute("UPDATE marks SET folder_id = ?, date_modify = ? WHERE increment_id = ?", folderId, now(),
                incrementId);
        changed(incrementId);
    }

    /**
     * Takes a message out of a section of the favourites, here and on the server.
     */
    public static void removeMark(int msgSerId, int msgNumId, String section) {
        FavoritesRepository.put(FavoritesRepository.categoryOf(section), msgSerId, msgNumId, null, null, false);
    }

    /**
     * Unpins a message that has a mark: the message leaves the conversation's favourites, the
     * mark keeps its link (so it can be restored from the mark).
     */
    public static void removePinnedMark(Element chat, int markSerId, int markNumId, int msgSerId, int msgNumId, String section) {
        Logger.debug(TAG, String.format("unpin msg=%d:%d of mark=%d:%d", msgSerId, msgNumId, markSerId, markNumId));
        FavoritesRepository.put(FavoritesRepository.categoryOf(section), msgSerId, msgNumId, chat, null, false);
    }

    /**
     * The increment id of the live mark with this key, or -1.
     */
    public static int incrementIdOf(int serId, int numId) {
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.byKey(serId, numId));
            if (c.moveToFirst() && c.getInt(10) >= 0) return c.getInt(2);
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }

    private static void queue(int incrementId) {
        DataUtils.execute("INSERT OR REPLACE INTO mark_outbox (increment_id) VALUES (?)", incrementId);
    }

    /**
     * A mark changed here: queue it for the server, send the queue, reset the alarm, announce.
     */
    private static void changed(int incrementId) {
        if (incrementId < 0) return;
        queue(incrementId);
        ServiceManager.post(FavoriteStore::flush);
        Alarmer.schedule();
        ActivityMessenger.send(65, incrementId, 0, null);
    }

    // -----------------------------------------------------------------------------------------
    // server
    // -----------------------------------------------------------------------------------------

    /**
     * Sends the queued marks to the server (on the connection's thread); each one the server
     * accepted leaves the queue. Returns false when one was not accepted.
     */
    public static boolean flush() {
        if (!ServiceManager.isActive()) return false;
        ArrayList<Integer> queued = new ArrayList<>();
        Cursor c = DataUtils.query("SELECT increment_id FROM mark_outbox ORDER BY increment_id");
        try {
            while (c.moveToNext()) queued.add(c.getInt(0));
        } finally {
            c.close();
        }
        boolean all = true;
        for (int incrementId : queued) {
            Cursor m = DataUtils.query(ElementStore.MarkQuery.select("*", incrementId));
            JSONObject answer = null;
            try {
                if (!m.moveToFirst()) {
                    DataUtils.execute("DELETE FROM mark_outbox WHERE increment_id = ?", incrementId);
                    continue;
                }
                answer = ServiceManager.request("mark_save", "ser", m.getString(0), "num", m.getString(1),
                        "el_type", m.getString(3), "el_id", m.getString(4), "msg_ser", m.getString(5),
                        "msg_num", m.getString(6), "created", m.getString(7), "modified", m.getString(8),
                        "periodic", m.getString(9), "state", m.getString(10), "flag", m.getString(11),
                        "reminder", m.getString(12), "text", m.getString(13), "folder", m.getString(14));
            } finally {
                m.close();
            }
            if (answer != null || "newer copy stored".equals(ServiceManager.getLastError())) {
                // accepted, or the server holds a newer copy (another device's), which the next merge brings
                DataUtils.execute("DELETE FROM mark_outbox WHERE increment_id = ?", incrementId);
            } else {
                all = false;
            }
        }
        return all;
    }

    /**
     * Sends the queued marks, then fetches the account's marks and favourites from the server
     * and merges them: a mark queued here keeps its local state, any other takes the server's
     * when that one is newer. Runs on the connection's thread; returns false when the server
     * did not answer.
     */
    public static boolean sync() {
        flush();
        JSONObject answer = ServiceManager.request("marks");
        if (answer == null) return false;
        int changes = 0;
        JSONArray marks = answer.optJSONArray("marks");
        ArrayList<Element> named = new ArrayList<>();
        for (int i = 0; marks != null && i < marks.length(); i++) {
            JSONObject m = marks.optJSONObject(i);
            if (m == null) continue;
            if (merge(m)) changes++;
            int type = m.optInt("el_type");
            int id = m.optInt("el_id");
            String name = m.optString("el_name", "");
            if (name.length() > 0 && ElementFactory.getElement(id, type) == null) {
                Element e = new Element(type, id);
                e.setName(name);
                named.add(e);
            }
        }
        if (!named.isEmpty()) ElementFactory.save(named);
        JSONArray favorites = answer.optJSONArray("favorites");
        if (favorites != null) FavoritesRepository.replace(favorites);
        Logger.debug(TAG, String.format("sync: %d marks from the server, %d changed", marks == null ? 0 : marks.length(), changes));
        Alarmer.schedule();
        ActivityMessenger.send(64, changes, 0, null);
        return true;
    }

    private static boolean merge(JSONObject m) {
        int ser = m.optInt("ser");
        int num = m.optInt("num");
        Cursor c = DataUtils.query(ElementStore.MarkQuery.byKey(ser, num));
        int incrementId = -1;
        long modified = 0;
        try {
            if (c.moveToFirst()) {
                incrementId = c.getInt(2);
                modified = c.getLong(8);
            }
        } finally {
            c.close();
        }
        Object[] values = {m.optInt("el_type"), m.optInt("el_id"), m.optInt("msg_ser"), m.optInt("msg_num"),
                m.optLong("created"), m.optLong("modified"), m.optString("periodic", ""), m.optInt("state"),
                m.optInt("flag"), m.optLong("reminder"), m.optString("text", ""), m.optInt("folder")};
        if (incrementId < 0) {
            Object[] all = new Object[values.length + 2];
            all[0] = ser;
            all[1] = num;
            System.arraycopy(values, 0, all, 2, values.length);
            DataUtils.execute("INSERT INTO marks (ser_id, num_id, el_type, el_id, msg_ser_id, msg_num_id, date_create, "
                    + "date_modify, periodic_reminder, state, flag, reminder, text, folder_id) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", all);
            return true;
        }
        if (isQueued(incrementId) || m.optLong("modified") <= modified) return false;
        Object[] all = new Object[values.length + 1];
        System.arraycopy(values, 0, all, 0, values.length);
        all[values.length] = incrementId;
        DataUtils.execute("UPDATE marks SET el_type = ?, el_id = ?, msg_ser_id = ?, msg_num_id = ?, date_create = ?, "
                + "date_modify = ?, periodic_reminder = ?, state = ?, flag = ?, reminder = ?, text = ?, folder_id = ? "
                + "WHERE increment_id = ?", all);
        return true;
    }

    private static boolean isQueued(int incrementId) {
        Cursor c = DataUtils.query(new ElementStore.Query("SELECT 1 FROM mark_outbox WHERE increment_id = ?", incrementId));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
