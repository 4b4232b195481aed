package app.access;

import android.database.Cursor;

import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import core.ServiceManager;
import model.Element;

/**
 * What the account has read: marking a conversation or feed read, and which messages a
 * conversation or feed holds.
 */
public class ClientUtils {

    /**
     * Marks everything of the element read: a user's conversation or an element's feed (on the
     * connection's thread; the pages hear message 3).
     */
    public static void markAllRead(final Element element) {
        if (element == null) return;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                if (element.getType() == Element.TYPE_USER) ServiceManager.markChatRead(element.getId());
                else ServiceManager.markFeedRead(element.getType(), element.getId(), 0);
            }
        });
    }

    /**
     * True when the message (msgSer, msgNum) is in the conversation with the user (type 2) or
     * in the element's feed, as stored here.
     */
    public static boolean containsMessage(int elementType, int elementId, int msgSer, int msgNum) {
        ElementStore.Query q = elementType == Element.TYPE_USER
                ? new ElementStore.Query("SELECT 1 FROM chat_messages WHERE peer_id = ? AND ser_id = ? AND num_id = ?",
                elementId, msgSer, msgNum)
                : new ElementStore.Query("SELECT 1 FROM forum_messages WHERE el_type = ? AND el_id = ? AND ser_id = ? "
                + "AND num_id = ?", elementType, elementId, msgSer, msgNum);
        Cursor c = null;
        try {
            c = DataUtils.query(q);
            return c.moveToFirst();
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }
}
