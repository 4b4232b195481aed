package app.data;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The local database's tables, and the queries the screens run on them. A query is SQL with its
 * values as parameters, run by DataUtils.query. Columns are listed in the order the screens read
 * them by index.
 */
public class ElementStore {

    /**
     * SQL with its parameter values.
     */
    public static class Query {
        public final String sql;
        public final String[] args;

        public Query(String sql, Object... values) {
            this.sql = sql;
            this.args = new String[values.length];
            for (int i = 0; i < values.length; i++) args[i] = String.valueOf(values[i]);
        }

        @Override
        public String toString() {
            return sql + " " + Arrays.toString(args);
        }
    }

    /** Every element the account knows: users, contact groups, channels, services. */
    public static final String ELEMENTS = "elements";
    public static final String CREATE_ELEMENTS = "CREATE TABLE elements (type INTEGER NOT NULL, id INTEGER NOT NULL, "
            + "name TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '', parent_type INTEGER NOT NULL DEFAULT 0, "
            + "parent_id INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT 0, props TEXT NOT NULL DEFAULT '{}', "
            + "PRIMARY KEY (type, id))";

    /**
     * Marks on elements and messages. Columns by index: 0 ser_id, 1 num_id, 2 increment_id,
     * 3 el_type, 4 el_id, 5 msg_ser_id, 6 msg_num_id, 7 date_create, 8 date_modify (the version),
     * 9 periodic_reminder, 10 state (negative = deleted), 11 flag, 12 reminder (epoch seconds),
     * 13 text, 14 folder_id.
     */
    public static final String MARKS = "marks";
    public static final String CREATE_MARKS = "CREATE TABLE marks (ser_id INTEGER NOT NULL DEFAULT 0, "
            + "num_id INTEGER NOT NULL DEFAULT 0, increment_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "el_type INTEGER NOT NULL DEFAULT 0, el_id INTEGER NOT NULL DEFAULT 0, msg_ser_id INTEGER NOT NULL DEFAULT 0, "
            + "msg_num_id INTEGER NOT NULL DEFAULT 0, date_create INTEGER NOT NULL DEFAULT 0, "
            + "date_modify INTEGER NOT NULL DEFAULT 0, periodic_reminder TEXT NOT NULL DEFAULT '', "
            + "state INTEGER NOT NULL DEFAULT 0, flag INTEGER NOT NULL DEFAULT 0, reminder INTEGER NOT NULL DEFAULT 0, "
            + "text TEXT NOT NULL DEFAULT '', folder_id INTEGER NOT NULL DEFAULT 0)";

    /**
     * The service notifications the server sent. Columns by index: 0 id, 1 text, 2 important,
     * 3 needs_response, 4 state (0 new, 1 seen), 5 date (epoch seconds), 6 el_type, 7 el_id,
     * 8 category (the sender's caption), 9 account (the user id they were sent to).
     */
    public static final String NOTIFICATIONS = "notifications";
    public static final String CREATE_NOTIFICATIONS = "CREATE TABLE notifications (id INTEGER PRIMARY KEY, "
            + "text TEXT NOT NULL DEFAULT '', important INTEGER NOT NULL DEFAULT 0, needs_response INTEGER NOT NULL DEFAULT 0, "
            + "state INTEGER NOT NULL DEFAULT 0, date INTEGER NOT NULL DEFAULT 0, el_type INTEGER NOT NULL DEFAULT 0, "
            + "el_id INTEGER NOT NULL DEFAULT 0, category TEXT NOT NULL DEFAULT '', account INTEGER NOT NULL DEFAULT 0)";

    /**
     * The CREATE statements of every table, run when the database is made.
     */
    public static ArrayList<String> tables() {
        ArrayList<String> list = new ArrayList<>();
        list.add(CREATE_ELEMENTS);
        list.add(CREATE_MARKS);
        list.add(CREATE_NOTIFICATIONS);
        list.add(CREATE_CHAT_MESSAGES);
        list.add(CREATE_MARK_HISTORY);
        list.add(CREATE_FORUM_MESSAGES);
        list.add(CREATE_FAVORITES);
        list.add(CREATE_MARK_OUTBOX);
        list.add(CREATE_NOTE_DESKTOPS);
        list.add(CREATE_NOTES);
        list.add(CREATE_NOTE_VERSIONS);
        list.add(CREATE_CHANGES);
        list.add(CREATE_SETTINGS);
        list.add(CREATE_SERVICES);
        return list;
    }

    /**
     * Queries on the elements table; columns 0 type, 1 id, 2 name, 3 status, 4 parent_type,
     * 5 parent_id, 6 sort_order, 7 props.
     */
    public static class ElementQuery {
        public static final String COLUMNS = "type, id, name, status, parent_type, parent_id, sort_order, props";

        public static Query all() {
            return new Query("SELECT " + COLUMNS + " FROM elements ORDER BY type, sort_order, id");
        }

        public static Query byKey(int type, int id) {
            return new Query("SELECT " + COLUMNS + " FROM elements WHERE type = ? AND id = ?", type, id);
        }

        public static Query ofType(int type) {
            return new Query("SELECT " + COLUMNS + " FROM elements WHERE type = ? ORDER BY sort_order, id", type);
        }

        /**
         * The attention (attSubType) and reminder (remSubType) history rows that name this user,
         * newest first; columns as listed at MARK_HISTORY.
         */
        public static Query historyQuery(int userId, int remSubType, int attSubType) {
            return new Query("SELECT id, subtype, date, snapshot, data FROM mark_history WHERE subtype IN (?, ?) "
                    + "AND data LIKE ? ORDER BY date DESC, id DESC", remSubType, attSubType, "%<" + userId + ">%");
        }
    }

    /**
     * Queries on the marks table, columns as listed at MARKS.
     */
    public static class MarkQuery {
        public static final String COLUMNS = "ser_id, num_id, increment_id, el_type, el_id, msg_ser_id, msg_num_id, "
                + "date_create, date_modify, periodic_reminder, state, flag, reminder, text, folder_id";

        /**
         * One mark by its local increment id; columns "*" are the full list above.
         */
        public static Query select(String columns, int incrementId) {
            return new Query("SELECT " + ("*".equals(columns) ? COLUMNS : columns) + " FROM marks WHERE increment_id = ?",
                    incrementId);
        }

        /**
         * The live marks of one element (no folders), those with a reminder first, then newest.
         */
        public static Query forElement(int type, int id) {
            return new Query("SELECT " + COLUMNS + " FROM marks WHERE state = 0 AND el_type = ? AND el_id = ? "
                    + "ORDER BY (reminder > 0 OR periodic_reminder <> '') DESC, reminder, date_modify DESC", type, id);
        }

        /**
         * One mark by its key (ser_id, num_id), deleted ones included.
         */
        public static Query byKey(int serId, int numId) {
            return new Query("SELECT " + COLUMNS + " FROM marks WHERE ser_id = ? AND num_id = ?", serId, numId);
        }

        /**
         * Live rows (marks state 0, folders state 1) matching a condition on the columns, ordered.
         */
        public static Query where(String condition, String order, Object... values) {
            return new Query("SELECT " + COLUMNS + " FROM marks WHERE state >= 0 AND (" + condition + ") ORDER BY " + order,
                    values);
        }
    }

    /**
     * The messages of the conversations with users. Columns by index: 0 ser_id, 1 num_id, 2 peer_id
     * (the other user), 3 sender_id, 4 date (Unix seconds), 5 body, 6 state (CHAT_*), 7 flags
     * (CHAT_FLAG_*), 8 orig_author (forwarded from, 0 none), 9 orig_date. A message typed here and
     * not yet accepted by the server has ser_id 0 and a negative num_id.
     */
    public static final String CHAT_MESSAGES = "chat_messages";
    public static final String CREATE_CHAT_MESSAGES = "CREATE TABLE chat_messages (ser_id INTEGER NOT NULL, "
            + "num_id INTEGER NOT NULL, peer_id INTEGER NOT NULL, sender_id INTEGER NOT NULL, date INTEGER NOT NULL DEFAULT 0, "
            + "body TEXT NOT NULL DEFAULT '', state INTEGER NOT NULL DEFAULT 0, flags INTEGER NOT NULL DEFAULT 0, "
            + "orig_author INTEGER NOT NULL DEFAULT 0, orig_date INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (ser_id, num_id))";
    /** Message states: being sent, refused, accepted by the server, delivered to the user, read by the user. */
    public static final int CHAT_SENDING = -1, CHAT_FAILED = -2, CHAT_SENT = 0, CHAT_DELIVERED = 1, CHAT_READ = 2;
    /** Flags: blocked by the server. */
    public static final int CHAT_FLAG_BLOCKED = 1;

    /**
     * The history of the attention marks and reminders set on users. Columns by index: 0 id,
     * 1 subtype (MessageCodes.subtype(3, 37) attention, (3, 36) reminder), 2 date (seconds since
     * 2010, Logger.toUnixSeconds gives Unix seconds), 3 snapshot (the subtype's key/value set after the
     * change, MarkStore.MarkSet form), 4 data (the users it names, each as "text<id>").
     */
    public static final String MARK_HISTORY = "mark_history";
    public static final String CREATE_MARK_HISTORY = "CREATE TABLE mark_history (id INTEGER PRIMARY KEY, "
            + "subtype INTEGER NOT NULL, date INTEGER NOT NULL DEFAULT 0, snapshot TEXT NOT NULL DEFAULT '', "
            + "data TEXT NOT NULL DEFAULT '')";

    /**
     * Queries on chat_messages, columns as listed at CHAT_MESSAGES.
     */
    public static class ChatQuery {
        public static final String COLUMNS = "ser_id, num_id, peer_id, sender_id, date, body, state, flags, orig_author, orig_date";

        /** The conversation with one user, oldest first (messages being sent last). */
        public static Query conversation(int peerId) {
            return new Query("SELECT " + COLUMNS + " FROM chat_messages WHERE peer_id = ? "
                    + "ORDER BY CASE WHEN ser_id = 0 THEN 1 ELSE 0 END, date, num_id", peerId);
        }

        /** The last message of every conversation, newest conversation first. */
        public static Query lastMessages() {
            return new Query("SELECT " + COLUMNS + " FROM chat_messages m WHERE NOT EXISTS (SELECT 1 FROM chat_messages n "
                    + "WHERE n.peer_id = m.peer_id AND (n.date > m.date OR (n.date = m.date AND n.num_id > m.num_id))) "
                    + "ORDER BY date DESC");
        }
    }

    /**
     * The messages of the feeds of channels (and users). Columns by index: 0 ser_id, 1 num_id,
     * 2 el_type, 3 el_id (the feed's element), 4 sender_id, 5 date (Unix seconds), 6 subject, 7 body,
     * 8 kind (0 message, 1 news, 2 press release, 3 article), 9 important, 10 unread, 11 parent_ser,
     * 12 parent_num (the message answered, 0 none), 13 changed (earlier versions), 14 json (the
     * server's whole message).
     */
    public static final String FORUM_MESSAGES = "forum_messages";
    public static final String CREATE_FORUM_MESSAGES = "CREATE TABLE forum_messages (ser_id INTEGER NOT NULL, "
            + "num_id INTEGER NOT NULL, el_type INTEGER NOT NULL, el_id INTEGER NOT NULL, sender_id INTEGER NOT NULL DEFAULT 0, "
            + "date INTEGER NOT NULL DEFAULT 0, subject TEXT NOT NULL DEFAULT '', body TEXT NOT NULL DEFAULT '', "
            + "kind INTEGER NOT NULL DEFAULT 0, important INTEGER NOT NULL DEFAULT 0, unread INTEGER NOT NULL DEFAULT 0, "
            + "parent_ser INTEGER NOT NULL DEFAULT 0, parent_num INTEGER NOT NULL DEFAULT 0, changed INTEGER NOT NULL DEFAULT 0, "
            + "json TEXT NOT NULL DEFAULT '{}', PRIMARY KEY (ser_id, num_id))";

    /**
     * Queries on forum_messages, columns as listed at FORUM_MESSAGES.
     */
    public static class ForumQuery {
        public static final String COLUMNS = "ser_id, num_id, el_type, el_id, sender_id, date, subject, body, kind, "
                + "important, unread, parent_ser, parent_num, changed, json";

        /** The feed of one element, oldest first. */
        public static Query feed(int type, int id) {
            return new Query("SELECT " + COLUMNS + " FROM forum_messages WHERE el_type = ? AND el_id = ? ORDER BY date, num_id",
                    type, id);
        }

        /** One message by its key. */
        public static Query byKey(int serId, int numId) {
            return new Query("SELECT " + COLUMNS + " FROM forum_messages WHERE ser_id = ? AND num_id = ?", serId, numId);
        }

        /** The first unread message of a feed (else its newest one): columns 0 ser_id, 1 num_id. */
        public static Query ofForum(int id, int type) {
            return new Query("SELECT " + COLUMNS + " FROM forum_messages WHERE el_type = ? AND el_id = ? "
                    + "ORDER BY unread DESC, CASE WHEN unread = 1 THEN date ELSE -date END, num_id", type, id);
        }
    }

    /** Row state of a mark (column 10): a folder of marks; deleted rows are negative. */
    public static final int MARK_STATE_FOLDER = 1;

    /**
     * Messages the account keeps as favourites (pinned), by category (123: conversations with
     * users). Columns by index: 0 category, 1 msg_ser_id, 2 msg_num_id, 3 el_type, 4 el_id (the
     * conversation's element), 5 sort_order.
     */
    public static final String FAVORITES = "favorites";
    public static final String CREATE_FAVORITES = "CREATE TABLE favorites (category INTEGER NOT NULL, "
            + "msg_ser_id INTEGER NOT NULL, msg_num_id INTEGER NOT NULL, el_type INTEGER NOT NULL DEFAULT 0, "
            + "el_id INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT 0, "
            + "PRIMARY KEY (category, msg_ser_id, msg_num_id))";

    /**
     * Marks changed here and not yet accepted by the server: 0 increment_id.
     */
    public static final String CREATE_MARK_OUTBOX = "CREATE TABLE mark_outbox (increment_id INTEGER PRIMARY KEY)";

    /** The account's note desktops. Columns by index: 0 id, 1 name, 2 sort_order. */
    public static final String CREATE_NOTE_DESKTOPS = "CREATE TABLE note_desktops (id INTEGER PRIMARY KEY, "
            + "name TEXT NOT NULL DEFAULT '', sort_order INTEGER NOT NULL DEFAULT 0)";

    /**
     * The account's notes, each in a cell of a desktop (sector = page of 4x4 cells). Columns by
     * index: 0 id, 1 desktop_id, 2 sector, 3 row, 4 col, 5 format, 6 subtype, 7 name, 8 text (in
     * j7.TextCodec form), 9 color ("#rrggbb" or ""), 10 text_key, 11 url, 12 date_create, 13 date_modify
     * (epoch seconds), 14 expires (epoch seconds; 0 = never).
     */
    public static final String CREATE_NOTES = "CREATE TABLE notes (id INTEGER PRIMARY KEY, desktop_id INTEGER NOT NULL DEFAULT 0, "
            + "sector INTEGER NOT NULL DEFAULT 0, row INTEGER NOT NULL DEFAULT 0, col INTEGER NOT NULL DEFAULT 0, "
            + "format INTEGER NOT NULL DEFAULT 0, subtype INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', "
            + "text TEXT NOT NULL DEFAULT '', color TEXT NOT NULL DEFAULT '', text_key TEXT NOT NULL DEFAULT '', "
            + "url TEXT NOT NULL DEFAULT '', date_create INTEGER NOT NULL DEFAULT 0, date_modify INTEGER NOT NULL DEFAULT 0, "
            + "expires INTEGER NOT NULL DEFAULT 0)";

    /**
     * The stored versions of each note (its archive), as the server keeps them. Columns by index:
     * 0 note_id, 1 date (epoch seconds), 2 version, 3 change_type, 4 text_length, 5 user_id, 6 name,
     * 7 color, 8 text (plain).
     */
    public static final String CREATE_NOTE_VERSIONS = "CREATE TABLE note_versions (note_id INTEGER NOT NULL, "
            + "date INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 0, change_type INTEGER NOT NULL DEFAULT 0, "
            + "text_length INTEGER NOT NULL DEFAULT 0, user_id INTEGER NOT NULL DEFAULT 0, name TEXT NOT NULL DEFAULT '', "
            + "color TEXT NOT NULL DEFAULT '', text TEXT NOT NULL DEFAULT '', PRIMARY KEY (note_id, version))";

    /**
     * The user's note changes: 0 id, 1 note_id, 2 date (seconds since 2010-01-01), 3 change_type
     * (1 new text, 3 edited), 4 state (1 waiting to be sent, 0 sent), 5 length (plain text), 6 text
     * (as stored), 7 plain text.
     */
    public static final String CREATE_CHANGES = "CREATE TABLE changes (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "note_id INTEGER NOT NULL, date INTEGER NOT NULL DEFAULT 0, change_type INTEGER NOT NULL DEFAULT 0, "
            + "state INTEGER NOT NULL DEFAULT 1, length INTEGER NOT NULL DEFAULT 0, text TEXT NOT NULL DEFAULT '', "
            + "plain TEXT NOT NULL DEFAULT '')";

    /** Named key/value stores (i7.SettingsStore): 0 store, 1 key, 2 value. */
    public static final String CREATE_SETTINGS = "CREATE TABLE settings (store TEXT NOT NULL, key TEXT NOT NULL, "
            + "value TEXT NOT NULL DEFAULT '', PRIMARY KEY (store, key))";

    /**
     * Queries on the notes, their desktops and versions (columns as listed at the CREATE
     * statements).
     */
    public static class NoteQueries {
        public static final String COLUMNS = "id, desktop_id, sector, row, col, format, subtype, name, text, color, "
                + "text_key, url, date_create, date_modify, expires";

        /** The versions of one note, newest first. */
        public static Query getNoteQuery(int noteId) {
            return new Query("SELECT note_id, date, version, change_type, text_length, user_id, name, color, text "
                    + "FROM note_versions WHERE note_id = ? ORDER BY version DESC", noteId);
        }

        public static Query byId(int noteId) {
            return new Query("SELECT " + COLUMNS + " FROM notes WHERE id = ?", noteId);
        }

        /** The notes of one desktop, by sector, row and column. */
        public static Query ofDesktop(int desktopId) {
            return new Query("SELECT " + COLUMNS + " FROM notes WHERE desktop_id = ? ORDER BY sector, row, col", desktopId);
        }

        public static Query desktops() {
            return new Query("SELECT id, name, sort_order FROM note_desktops ORDER BY sort_order, id");
        }

        /** The changes waiting to be sent, oldest first (columns as at CREATE_CHANGES). */
        public static Query pendingChanges() {
            return new Query("SELECT id, note_id, date, change_type, state, length, text, plain FROM changes "
                    + "WHERE state = ? ORDER BY id", 1);
        }
    }

    /**
     * One change of a note's text the user made, to be sent to the server (DataUtils.saveChange,
     * then i7.NoteSync.flush).
     */
    public static class Change {
        public final int noteId;
        public final int date;
        public final int changeType;
        public final int state;
        public final int length;
        public final String text;
        public final String plain;

        private Change(int noteId, int date, int changeType, int state, int length, String text, String plain) {
            this.noteId = noteId;
            this.date = date;
            this.changeType = changeType;
            this.state = state;
            this.length = length;
            this.text = text;
            this.plain = plain;
        }

        /**
         * date: seconds since 2010-01-01; changeType 1 new text, 3 edited; state 1 = to be sent;
         * length of the plain text; text as stored (marked), plain without marks.
         */
        public static Change create(int noteId, int date, int changeType, int state, int length, String text, String plain) {
            return new Change(noteId, date, changeType, state, length, text == null ? "" : text, plain == null ? "" : plain);
        }
    }

    /**
     * The account's services, as the server lists them. Columns by index: 0 el_type (-3: an entry
     * into the app itself), 1 el_id, 2 name, 3 start_url, 4 own_urls, 5 priority, 6 sort_order
     * (the order the user chose), 7 forum_type, 8 forum_id, 9 forum_name.
     */
    public static final String SERVICES = "services";
    public static final String CREATE_SERVICES = "CREATE TABLE services (el_type INTEGER NOT NULL, el_id INTEGER NOT NULL, "
            + "name TEXT NOT NULL DEFAULT '', start_url TEXT NOT NULL DEFAULT '', own_urls TEXT NOT NULL DEFAULT '', "
            + "priority INTEGER NOT NULL DEFAULT 0, sort_order INTEGER NOT NULL DEFAULT 0, forum_type INTEGER NOT NULL DEFAULT -1, "
            + "forum_id INTEGER NOT NULL DEFAULT -1, forum_name TEXT NOT NULL DEFAULT '', PRIMARY KEY (el_type, el_id))";

    public static class ServiceQuery {
        public static final String COLUMNS = "el_type, el_id, name, start_url, own_urls, priority, sort_order, forum_type, "
                + "forum_id, forum_name";

        public static Query all() {
            return new Query("SELECT " + COLUMNS + " FROM services ORDER BY sort_order");
        }

        public static Query byKey(int type, int id) {
            return new Query("SELECT " + COLUMNS + " FROM services WHERE el_type = ? AND el_id = ?", type, id);
        }
    }

    /**
     * Reads single elements of the store by their fields (the description EL_CONTENT and the
     * other properties the server sent).
     */
    public static class ElementStoreReader {
        private final java.util.HashMap<String, String> fields = new java.util.HashMap<>();

        /**
         * The stored element (empty when the store does not hold it).
         */
        public static ElementStoreReader getElement(int id, int type) {
            ElementStoreReader reader = new ElementStoreReader();
            android.database.Cursor c = null;
            try {
                c = DataUtils.query(ElementQuery.byKey(type, id));
                if (c.moveToFirst()) {
                    reader.fields.put("name", c.getString(2));
                    org.json.JSONObject props = new org.json.JSONObject(c.getString(7));
                    for (java.util.Iterator<String> it = props.keys(); it.hasNext(); ) {
                        String key = it.next();
                        reader.fields.put(key, props.optString(key));
                    }
                }
            } catch (Exception e) {
                app.animation.Logger.logException(e);
            } finally {
                if (c != null) c.close();
            }
            return reader;
        }

        /** The field's value, null when the element has no such field. */
        public String getField(String name) {
            return fields.get(name);
        }
    }

    /**
     * The signed-in account whose data the queries read.
     */
    public static class AccountHolder {
        public static int get() {
            return app.animation.AuthState.getUserId();
        }
    }

    /**
     * Queries on the notifications table, columns as listed at NOTIFICATIONS.
     */
    public static class NotificationQuery {
        public static final String COLUMNS = "id, text, important, needs_response, state, date, el_type, el_id, category, account";

        /**
         * The account's notifications of one folder, newest first: "important", "answer" (needs a
         * response) or anything else for all of them.
         */
        public static Query folder(int account, String folder) {
            String where = "important".equals(folder) ? " AND important = 1" : "answer".equals(folder) ? " AND needs_response = 1" : "";
            return new Query("SELECT " + COLUMNS + " FROM notifications WHERE account = ?" + where + " ORDER BY date DESC, id DESC", account);
        }

        public static Query byId(int id) {
            return new Query("SELECT " + COLUMNS + " FROM notifications WHERE id = ?", id);
        }
    }
}
