package i7;

import android.database.Cursor;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import app.animation.ActivityMessenger;
import app.animation.Logger;
import app.core.ContactChangeEvent;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import core.ServiceManager;
import j7.TextCodec;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The notes' side of the connection (run on ServiceManager's thread): load() fetches the
 * account's note desktops, notes with their versions, and the notes' flag and reminder stores into
 * the database and announces them (message 95); flush() sends the note changes waiting in the
 * changes table (action note_save). Each answer is stored and announced as message 3 (arg1 -10,
 * the note) and as message 15 with a ContactChangeEvent from the screen that saved the change.
 */
public class NoteSync {
    private static final String TAG = "NoteSync";

    public static void load() {
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    public static void flush() {
        final Handler sender = BaseActivity.getFrontHandler();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                send(sender);
            }
        });
    }

    /**
     * Sends the waiting changes, then replaces the local notes by the server's. False when the
     * server could not be asked.
     */
    public static boolean fetch() {
        send(null);
        JSONObject answer = ServiceManager.request("notes");
        if (answer == null) return false;
        JSONArray desktops = answer.optJSONArray("desktops");
        JSONArray notes = answer.optJSONArray("notes");
        JSONObject settings = answer.optJSONObject("settings");
        ArrayList<Integer> ids = new ArrayList<>();
        android.database.sqlite.SQLiteDatabase db = DataUtils.getDatabase();
        db.beginTransaction();
        try {
            DataUtils.execute("DELETE FROM note_desktops");
            for (int i = 0; desktops != null && i < desktops.length(); i++) {
                JSONObject d = desktops.getJSONObject(i);
                DataUtils.execute("INSERT INTO note_desktops (id, name, sort_order) VALUES (?, ?, ?)", d.getInt("id"),
                        d.optString("name"), i);
            }
            DataUtils.execute("DELETE FROM notes");
            DataUtils.execute("DELETE FROM note_versions");
            for (int i = 0; notes != null && i < notes.length(); i++) {
                ids.add(storeNote(notes.getJSONObject(i)));
            }
            for (Iterator<String> it = settings != null ? settings.keys() : null; it != null && it.hasNext(); ) {
                String store = it.next();
                SettingsStore.replace(store, settings.optJSONObject(store));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error(TAG, "notes not stored", e);
            return false;
        } finally {
            db.endTransaction();
        }
        for (int id : ids) reloadNote(id);
        ActivityMessenger.send(95, 0, 0, null);
        return true;
    }

    /**
     * Sends each waiting change; the sender (a screen's handler, or null) is named in the answer
     * events.
     */
    static void send(Handler sender) {
        ArrayList<Object[]> changes = new ArrayList<>();
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.NoteQueries.pendingChanges());
            while (c.moveToNext()) {
                changes.add(new Object[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getString(6)});
            }
        } finally {
            if (c != null) c.close();
        }
        for (Object[] change : changes) {
            int changeId = (Integer) change[0];
            int noteId = (Integer) change[1];
            JSONObject answer = ServiceManager.request("note_save", "id", String.valueOf(noteId),
                    "date", String.valueOf(Logger.toUnixSeconds((Integer) change[2])), "type", String.valueOf(change[3]),
                    "text", TextCodec.encrypt((String) change[4]));
            int result = 0;
            String error = "";
            if (answer == null) {
                result = 1;
                error = ServiceManager.getLastError();
                // a change the server refused is dropped; one that did not reach it is sent again later
                if (!(error.startsWith("HTTP ") || error.contains("Exception") || error.equals("no server"))) {
                    DataUtils.execute("UPDATE changes SET state = 0 WHERE id = ?", changeId);
                }
            } else {
                try {
                    storeNote(answer.getJSONObject("note"));
                    DataUtils.execute("UPDATE changes SET state = 0 WHERE id = ?", changeId);
                } catch (Exception e) {
                    result = 2;
                    error = "неверный ответ сервера";
                    Logger.error(TAG, "note_save answer", e);
                }
            }
            Element note = reloadNote(noteId);
            if (result == 0) ActivityMessenger.send(3, Element.TYPE_NOTE, 0, note);
            ActivityMessenger.send(15, 0, 0, new ContactChangeEvent(changeId, Element.TYPE_NOTE, sender, result, error));
        }
    }

    /**
     * Stores one note of the server's answer with its versions; returns its id.
     */
    private static int storeNote(JSONObject n) throws org.json.JSONException {
        int id = n.getInt("id");
        DataUtils.execute("INSERT OR REPLACE INTO notes (id, desktop_id, sector, row, col, format, subtype, name, text, color, "
                        + "text_key, url, date_create, date_modify, expires) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                id, n.optInt("desktop"), n.optInt("sector"), n.optInt("row"), n.optInt("column"), n.optInt("format"),
                n.optInt("subtype"), n.optString("name"), n.optString("text"), n.optString("color"), n.optString("text_key"),
                n.optString("url"), n.optLong("created"), n.optLong("modified"), n.optLong("expires"));
        JSONArray versions = n.optJSONArray("versions");
        if (versions == null) return id;
        DataUtils.execute("DELETE FROM note_versions WHERE note_id = ?", id);
        for (int i = 0; i < versions.length(); i++) {
            JSONObject v = versions.getJSONObject(i);
            String text = TextCodec.decrypt(v.optString("text"));
            DataUtils.execute("INSERT OR REPLACE INTO note_versions (note_id, date, version, change_type, text_length, user_id, "
                            + "name, color, text) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", id, v.optLong("date"), v.optInt("version"),
                    v.optInt("type"), text.length(), v.optInt("user"), v.optString("name"), v.optString("color"), text);
        }
        return id;
    }

    /**
     * The note's element, read again from the table when it is in memory.
     */
    private static Element reloadNote(int id) {
        Element note = ElementFactory.getElement(id, Element.TYPE_NOTE);
        if (note instanceof Element.Note) ((Element.Note) note).load();
        return note != null ? note : new Element(Element.TYPE_NOTE, id);
    }
}
