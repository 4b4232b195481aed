package app.contacts;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.animation.ActivityMessenger;
import startup.AppInit;
import app.animation.Logger;
import app.core.ContactChangeEvent;
import app.core.ContactPending;
import app.element.ElementFactory;
import core.ServiceManager;
import model.Element;

/**
 * Changes to the account's contacts and contact groups: each is sent to the server from the
 * connection's thread, the contacts are then fetched again, and the result is announced as
 * message 15 (arg1 the page type, arg2 the result code, obj a ContactChangeEvent). The returned
 * ContactPending equals that event. An element's page gets a toast here when a change fails; the
 * contact list, the catalog and the dialogs show their own.
 */
public class ContactActions {
    /**
     * The page types that start changes: a dialog (which watches its own result), the contacts tab, an
     * element's page, the catalog.
     */
    public static final int PAGE_DIALOG = 0;
    public static final int PAGE_CONTACT_LIST = 1;
    public static final int PAGE_ELEMENT = 2;
    public static final int PAGE_CATALOG = 3;

    private static final String TAG = "CA";
    private static final AtomicInteger lastRequest = new AtomicInteger(0);

    public static ContactPending addToGroup(Element user, Element.ContactGroup group, int pageType, Runnable onDone) {
        if (user == null || group == null) return null;
        return send(pageType, onDone, null, "contact_add", "user", id(user), "group", id(group));
    }

    public static ContactPending addToNewGroup(Element user, String groupName, int pageType, Runnable onDone) {
        if (user == null || groupName == null) return null;
        return send(pageType, onDone, null, "contact_add", "user", id(user), "group_name", groupName);
    }

    /**
     * Takes the user out of the contacts (group is the one they are in, for the log).
     */
    public static ContactPending removeContact(Element user, Element group, int pageType, Runnable onDone) {
        if (user == null) return null;
        Logger.debug(TAG, "remove " + user + " from " + group);
        return send(pageType, onDone, user, "contact_remove", "user", id(user));
    }

    public static ContactPending moveToGroup(Element user, Element fromGroup, Element.ContactGroup group, int pageType,
                                             Runnable onDone) {
        if (user == null || group == null) return null;
        Logger.debug(TAG, "move " + user + " from " + fromGroup);
        return send(pageType, onDone, null, "contact_move", "user", id(user), "group", id(group));
    }

    public static ContactPending createGroupAndMove(Element user, Element fromGroup, String groupName, int pageType,
                                                    Runnable onDone) {
        if (user == null || groupName == null) return null;
        Logger.debug(TAG, "move " + user + " from " + fromGroup + " to a new group");
        return send(pageType, onDone, null, "contact_move", "user", id(user), "group_name", groupName);
    }

    /**
     * Moves the group towards the start (up) or the end; edge moves it to the very start or end,
     * otherwise one place.
     */
    public static ContactPending moveGroup(Element group, boolean up, boolean edge, int pageType, Runnable onDone) {
        if (group == null) return null;
        return send(pageType, onDone, null, "group_move", "group", id(group), "up", up ? "1" : "0", "edge", edge ? "1" : "0");
    }

    /** Deletes the group; its users leave the contacts with it. */
    public static ContactPending deleteGroup(Element group, int pageType, Runnable onDone) {
        if (group == null) return null;
        return send(pageType, onDone, null, "group_delete", "group", id(group));
    }

    public static ContactPending renameGroup(Element group, String name, int pageType, Runnable onDone) {
        if (group == null || name == null) return null;
        return send(pageType, onDone, null, "group_rename", "group", id(group), "name", name.trim());
    }

    private static String id(Element e) {
        return String.valueOf(e.getId());
    }

    /**
     * Queues the request; removed is the user leaving the contacts (stored as such once the
     * server agreed, as the contacts answer no longer lists them).
     */
    private static ContactPending send(final int pageType, final Runnable onDone, final Element removed,
                                       final String action, final String... params) {
        final ContactPending pending = new ContactPending(lastRequest.incrementAndGet(), pageType);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = ServiceManager.request(action, params);
                int code = answer != null ? 0 : 1;
                String error = answer != null ? "" : ServiceManager.getLastError();
                if (answer != null) {
                    if (removed != null) {
                        Element copy = new Element(removed.getType(), removed.getId());
                        copy.setName(removed.getName());
                        copy.setStatus(removed.getStatus());
                        copy.getProperties().putAll(removed.getProperties());
                        ArrayList<Element> list = new ArrayList<>();
                        list.add(copy);
                        ElementFactory.save(list);
                    }
                    ServiceManager.syncContacts();
                }
                Logger.info(TAG, action + " -> " + code + " " + error);
                ActivityMessenger.send(15, pageType, code, new ContactChangeEvent(pending.requestId, pageType, null, code, error));
                final boolean ok = answer != null;
                final String reason = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok && onDone != null) onDone.run();
                        if (!ok && pageType == PAGE_ELEMENT && AppInit.getApplication() != null) {
                            Toast.makeText(AppInit.getApplication(), "Контакты: " + reason, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        return pending;
    }
}
