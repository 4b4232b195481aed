package app.favorites;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import app.animation.ActivityMessenger;
import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import core.ServiceManager;
import i7.FavoriteStore;
import model.Element;

/**
 * The messages the account keeps as favourites (pinned), by category: 123 the conversations with
 * users ("msgs_with_user"), 124 the feeds of channels ("feed_msgs"). Kept in the favorites table
 * and on the server, which sends the whole list with the marks (FavoriteStore.sync).
 */
public class FavoritesRepository {
    public static final int USER_MESSAGES = 123;
    public static final int FEED_MESSAGES = 124;

    /**
     * The category of a section of the favourites.
     */
    public static int categoryOf(String section) {
        return FavoriteStore.FEED_MESSAGES.equals(section) ? FEED_MESSAGES : USER_MESSAGES;
    }

    /**
     * True when the message (msgSerId, msgNumId) is among the favourites of the category.
     */
    public static boolean contains(int category, int msgSerId, int msgNumId) {
        Cursor c = null;
        try {
            c = DataUtils.query(new ElementStore.Query("SELECT 1 FROM favorites WHERE category = ? AND msg_ser_id = ? "
                    + "AND msg_num_id = ?", category, msgSerId, msgNumId));
            return c.moveToFirst();
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Puts the message into the favourites of the category (value 1) or takes it out (0), here and
     * on the server.
     */
    public static void sendEvent(int category, int msgSerId, int msgNumId, int value) {
        put(category, msgSerId, msgNumId, null, null, value != 0);
    }

    /**
     * Puts the message into the favourites (in the conversation of chat, at position; null: kept,
     * or the end) or takes it out; the server gets the change from the connection's thread.
     */
    public static void put(final int category, final int msgSerId, final int msgNumId, Element chat, Integer position,
                           final boolean favorite) {
        int elType = 0;
        int elId = 0;
        int order = 0;
        Cursor c = DataUtils.query(new ElementStore.Query("SELECT el_type, el_id, sort_order FROM favorites "
                + "WHERE category = ? AND msg_ser_id = ? AND msg_num_id = ?", category, msgSerId, msgNumId));
        boolean known;
        try {
            known = c.moveToFirst();
            if (known) {
                elType = c.getInt(0);
                elId = c.getInt(1);
                order = c.getInt(2);
            }
        } finally {
            c.close();
        }
        if (chat != null) {
            elType = chat.getType();
            elId = chat.getId();
        }
        if (position != null) {
            order = position;
        } else if (!known) {
            Cursor last = DataUtils.query(new ElementStore.Query("SELECT COALESCE(MAX(sort_order), -1) + 1 FROM favorites "
                    + "WHERE category = ?", category));
            try {
                order = last.moveToFirst() ? last.getInt(0) : 0;
            } finally {
                last.close();
            }
        }
        if (favorite) {
            DataUtils.execute("INSERT OR REPLACE INTO favorites (category, msg_ser_id, msg_num_id, el_type, el_id, sort_order) "
                    + "VALUES (?, ?, ?, ?, ?, ?)", category, msgSerId, msgNumId, elType, elId, order);
        } else {
            DataUtils.execute("DELETE FROM favorites WHERE category = ? AND msg_ser_id = ? AND msg_num_id = ?", category,
                    msgSerId, msgNumId);
        }
        final int type = elType;
        final int id = elId;
        final int sortOrder = order;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.request("favorite", "category", String.valueOf(category), "msg_ser", String.valueOf(msgSerId),
                        "msg_num", String.valueOf(msgNumId), "el_type", String.valueOf(type), "el_id", String.valueOf(id),
                        "sort_order", String.valueOf(sortOrder), "value", favorite ? "1" : "0");
            }
        });
        ActivityMessenger.send(67, category, favorite ? 1 : 0, null);
    }

    /**
     * Replaces the stored favourites with the server's list (objects with category, msg_ser,
     * msg_num, el_type, el_id, sort_order).
     */
    public static void replace(JSONArray list) {
        DataUtils.execute("DELETE FROM favorites");
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.optJSONObject(i);
            if (f == null) continue;
            DataUtils.execute("INSERT OR REPLACE INTO favorites (category, msg_ser_id, msg_num_id, el_type, el_id, sort_order) "
                    + "VALUES (?, ?, ?, ?, ?, ?)", f.optInt("category"), f.optInt("msg_ser"), f.optInt("msg_num"),
                    f.optInt("el_type"), f.optInt("el_id"), f.optInt("sort_order"));
        }
    }
}
