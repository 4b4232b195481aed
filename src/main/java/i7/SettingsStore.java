package i7;

import android.database.Cursor;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import core.ServiceManager;

/**
 * Named key/value stores of the account (the settings table), kept on the server too: a commit
 * sends the values it changed (action settings_save), and the server's values come back with the
 * notes (NoteSync). The note screens keep the notes' flags (store MessageCodes.key(3, 65)) and
 * reminders (key(3, 67)) here, keyed by note id.
 */
public class SettingsStore {

    /**
     * One store. Writes are collected between begin() and commit().
     */
    public static class Store {
        private final String name;
        private LinkedHashMap<String, String> pending = null;

        Store(String name) {
            this.name = name;
        }

        public String getString(String key, String def) {
            Cursor c = null;
            try {
                c = DataUtils.query(new ElementStore.Query("SELECT value FROM settings WHERE store = ? AND key = ?", name, key));
                return c.moveToFirst() ? c.getString(0) : def;
            } catch (Exception e) {
                Logger.logException(e);
                return def;
            } finally {
                if (c != null) c.close();
            }
        }

        public void begin() {
            pending = new LinkedHashMap<>();
        }

        public void put(String key, String value) {
            if (pending == null) begin();
            pending.put(key, value == null ? "" : value);
        }

        /**
         * Stores the values put since begin(); those that changed are sent to the server.
         */
        public void commit() {
            if (pending == null) return;
            final JSONObject changed = new JSONObject();
            try {
                for (Map.Entry<String, String> e : pending.entrySet()) {
                    if (e.getValue().equals(getString(e.getKey(), ""))) continue;
                    DataUtils.execute("INSERT OR REPLACE INTO settings (store, key, value) VALUES (?, ?, ?)", name, e.getKey(), e.getValue());
                    changed.put(e.getKey(), e.getValue());
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
            pending = null;
            if (changed.length() == 0) return;
            ServiceManager.post(new Runnable() {
                @Override
                public void run() {
                    if (ServiceManager.request("settings_save", "store", name, "values", changed.toString()) == null) {
                        Logger.warn("SettingsStore", name + ": not saved on the server: " + ServiceManager.getLastError());
                    }
                }
            });
        }
    }

    public static Store open(String name) {
        return new Store(name);
    }

    /**
     * Replaces the store's values by those the server sent (nothing is sent back).
     */
    public static void replace(String name, JSONObject values) {
        DataUtils.execute("DELETE FROM settings WHERE store = ?", name);
        if (values == null) return;
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String key = it.next();
            DataUtils.execute("INSERT INTO settings (store, key, value) VALUES (?, ?, ?)", name, key, values.optString(key));
        }
    }
}
