package core;

import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import app.access.CounterUtils;
import app.animation.ActivityMessenger;
import app.animation.ApiEndpoints;
import app.animation.AuthState;
import app.animation.ConnectionConfigurator;
import app.animation.Logger;
import app.element.ElementFactory;
import model.Element;

/**
 * The app's connection to its server (HTTP + JSON at ApiEndpoints.getBaseUrl()). A worker thread
 * signs in with the stored credentials, fetches what the screens show into the database and
 * announces it through ActivityMessenger; the screens' changes are sent from the same thread.
 */
public class ServiceManager {
    private static final String TAG = "SM";
    private static HandlerThread thread = null;
    private static Handler handler = null;
    private static volatile boolean active = false;
    private static volatile String lastError = "";

    /**
     * Loads the stored account, starts the worker and signs in, if a server and an account are set.
     */
    public static synchronized void init() {
        if (handler != null) return;
        AuthState.restore();
        thread = new HandlerThread("ServiceManager");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(ServiceManager::connect);
    }

    /**
     * True while signed in to the server.
     */
    public static boolean isActive() {
        return active;
    }

    public static String getLastError() {
        return lastError;
    }

    public static synchronized void restart() {
        stop();
        init();
    }

    public static synchronized void stop() {
        if (thread != null) thread.quitSafely();
        thread = null;
        handler = null;
        active = false;
    }

    /**
     * Runs the task on the connection's thread (starting it when needed).
     */
    public static synchronized void post(Runnable task) {
        init();
        handler.post(task);
    }

    /**
     * Logged by screens whose controller is missing when an event arrives.
     */
    public static void reportMissingController(String where, String event) {
        Logger.warn(TAG, String.format("no controller in %s for %s", where, event));
    }

    private static void connect() {
        if (signIn()) {
            syncHomepage();
            syncContacts();
            syncMarks();
            syncNotifications();
            syncNotes();
        }
    }

    /**
     * Signs in with the stored credentials and keeps the token, user id and title the server
     * returns, and the account's organisation with its departments (their files areas). Returns
     * false (inactive) without a server, without credentials or on refusal.
     */
    public static boolean signIn() {
        active = false;
        if (ApiEndpoints.getBaseUrl().length() == 0 || !AuthState.hasCredentials()) {
            lastError = "no server or no account";
            return false;
        }
        JSONObject answer = request("login", "email", AuthState.getEmail(), "pwd", AuthState.getPassword());
        if (answer == null) return false;
        JSONObject user = answer.optJSONObject("user");
        AuthState.signedIn(answer.optString("token"), user == null ? -1 : user.optInt("id", -1),
                answer.optString("title"), answer.optBoolean("locked"));
        if (user != null) {
            ArrayList<Element> me = new ArrayList<>();
            me.add(userFrom(user));
            JSONObject org = answer.optJSONObject("organization");
            if (org != null) {
                me.add(areaFrom(org, app.element.FileAreaResolver.TYPE_ORGANIZATION));
                JSONArray departments = org.optJSONArray("departments");
                for (int i = 0; departments != null && i < departments.length(); i++) {
                    me.add(areaFrom(departments.optJSONObject(i), Element.TYPE_DEPARTMENT));
                }
            }
            ElementFactory.save(me);
        }
        active = true;
        return true;
    }

    /**
     * Fetches the contact groups (with their channels) and their users and replaces the local copy.
     */
    public static boolean syncContacts() {
        JSONObject answer = request("contacts");
        if (answer == null) return false;
        ArrayList<Element> groups = new ArrayList<>();
        ArrayList<Element> all = new ArrayList<>();
        JSONArray jg = answer.optJSONArray("groups");
        for (int i = 0; jg != null && i < jg.length(); i++) {
            JSONObject g = jg.optJSONObject(i);
            Element.ContactGroup group = (Element.ContactGroup) ElementFactory.create(g.optInt("id"), Element.TYPE_CONTACT_GROUP);
            group.setName(g.optString("name"));
            group.setSortOrder(i);
            group.channel = g.has("channel") ? channelFrom(g.optJSONObject("channel")) : null;
            groups.add(group);
            // a channel the device has not stored yet is stored, so the group menu can open its page
            if (group.channel != null && ElementFactory.getElement(group.channel.getId(), group.channel.getType()) == null) all.add(group.channel);
        }
        all.addAll(groups);
        JSONArray ju = answer.optJSONArray("users");
        for (int i = 0; ju != null && i < ju.length(); i++) all.add(userFrom(ju.optJSONObject(i)));
        ElementFactory.save(all);
        ElementFactory.retainOfType(Element.TYPE_CONTACT_GROUP, groups);
        // the contact lists (-1) are loaded, and the contact list changed
        ActivityMessenger.send(1, 0, 0, new int[]{-1});
        ActivityMessenger.send(63, 0, 0, null);
        return true;
    }

    /**
     * A user element from the server's JSON: id, name, status, online, blocked, and group (the
     * contact group id, absent when not a contact).
     */
    public static Element userFrom(JSONObject u) {
        Element user = ElementFactory.create(u.optInt("id"), Element.TYPE_USER);
        Element copy = new Element(Element.TYPE_USER, user.getId());
        copy.setName(u.optString("name"));
        copy.setStatus(u.optString("status"));
        copy.getProperties().putAll(user.getProperties());
        copy.setProperty("online", u.optBoolean("online") ? "1" : "0");
        copy.setProperty("blocked", u.optBoolean("blocked") ? "1" : "0");
        copy.setProperty("note", u.optString("note"));
        copy.setProperty("note_date", String.valueOf(u.optInt("note_date")));
        if (u.has("org_id")) copy.setProperty("org_id", String.valueOf(u.optInt("org_id")));
        if (u.has("group")) copy.setParent(Element.TYPE_CONTACT_GROUP, u.optInt("group"));
        else copy.setParent(0, 0);
        return copy;
    }

    /**
     * The account's organisation (type 1) or one of its departments (type 10): its name and
     * whether its files are published.
     */
    private static Element areaFrom(JSONObject o, int type) {
        Element area = new Element(type, o.optInt("id"));
        area.setName(o.optString("name"));
        area.setProperty(app.element.FileAreaResolver.getPublishFlagKey(), o.optBoolean("public_files") ? "1" : "0");
        return area;
    }

    /**
     * POSTs the action with the given name/value pairs to the server and returns its JSON answer,
     * or null on a transport error, a non-200 answer or {"status":"false"} (lastError says why).
     */
    public static JSONObject request(String action, String... params) {
        String url = ApiEndpoints.action(action);
        if (url.length() == 0) {
            lastError = "no server";
            return null;
        }
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(params[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ConnectionConfigurator.configure(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code != 200) {
                lastError = "HTTP " + code;
                Logger.warn(TAG, action + ": " + lastError);
                return null;
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            if ("false".equalsIgnoreCase(answer.optString("status"))) {
                lastError = answer.optString("error", "refused");
                Logger.warn(TAG, action + ": " + lastError);
                return null;
            }
            return answer;
        } catch (Exception e) {
            lastError = String.valueOf(e);
            Logger.error(TAG, action + " failed", e);
            return null;
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Fetches the account's conversations (action "dialogs": each with its user, last message and
     * unread count), stores the users, the last messages and the counters, and announces
     * message 3 (type 2).
     */
    public static boolean syncDialogs() {
        JSONObject answer = request("dialogs");
        if (answer == null) return false;
        ArrayList<Element> users = new ArrayList<>();
        JSONArray list = answer.optJSONArray("dialogs");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject d = list.optJSONObject(i);
            Element user = knownUser(d.optJSONObject("user"));
            users.add(user);
            JSONObject last = d.optJSONObject("last");
            if (last != null) storeChatMessage(last);
        }
        ElementFactory.save(users);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject d = list.optJSONObject(i);
            setUserUnread(d.optJSONObject("user").optInt("id"), d.optInt("unread"));
        }
        ActivityMessenger.send(3, Element.TYPE_USER, 0, null);
        return true;
    }

    /**
     * Fetches the whole conversation with a user (action "messages") into the chat_messages
     * table, with the user and the unread count, and announces message 3 (type 2, the user's id).
     */
    public static boolean loadMessages(int userId) {
        JSONObject answer = request("messages", "user", String.valueOf(userId));
        if (answer == null) return false;
        ArrayList<Element> users = new ArrayList<>();
        if (answer.optJSONObject("user") != null) users.add(knownUser(answer.optJSONObject("user")));
        ElementFactory.save(users);
        app.data.DataUtils.execute("DELETE FROM chat_messages WHERE peer_id = ? AND ser_id <> 0", userId);
        JSONArray list = answer.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) storeChatMessage(list.optJSONObject(i));
        setUserUnread(userId, answer.optInt("unread"));
        ActivityMessenger.send(3, Element.TYPE_USER, userId, ElementFactory.getElement(userId, Element.TYPE_USER));
        return true;
    }

    /**
     * Sends a message typed here (the chat_messages row ser 0, num localNum) to the user
     * (action "send"): the row is replaced by the server's message, or marked refused. Announces
     * message 3 either way.
     */
    public static boolean sendMessage(int userId, int localNum, String text) {
        JSONObject answer = request("send", "to", String.valueOf(userId), "text", text);
        if (answer == null || answer.optJSONObject("message") == null) {
            boolean blocked = lastError.contains("blacklist");
            app.data.DataUtils.execute("UPDATE chat_messages SET state = ?, flags = ? WHERE ser_id = 0 AND num_id = ?",
                    app.data.ElementStore.CHAT_FAILED, blocked ? app.data.ElementStore.CHAT_FLAG_BLOCKED : 0, localNum);
        } else {
            app.data.DataUtils.execute("DELETE FROM chat_messages WHERE ser_id = 0 AND num_id = ?", localNum);
            storeChatMessage(answer.optJSONObject("message"));
        }
        ActivityMessenger.send(3, Element.TYPE_USER, userId, ElementFactory.getElement(userId, Element.TYPE_USER));
        return answer != null;
    }

    /**
     * Marks the conversation with the user read on the server (action "read") and here.
     */
    public static boolean markChatRead(int userId) {
        JSONObject answer = request("read", "user", String.valueOf(userId));
        if (answer == null) return false;
        app.data.DataUtils.execute("UPDATE chat_messages SET state = ? WHERE peer_id = ? AND sender_id = ?",
                app.data.ElementStore.CHAT_READ, userId, userId);
        setUserUnread(userId, 0);
        ActivityMessenger.send(3, Element.TYPE_USER, userId, ElementFactory.getElement(userId, Element.TYPE_USER));
        return true;
    }

    /**
     * Fetches one element the server knows into the store: a user, a channel or a service. False
     * for another type, or when the server does not know it.
     */
    public static boolean loadElement(int type, int id) {
        if (type == Element.TYPE_USER) return loadUser(id);
        if (type == Element.TYPE_CHANNEL) return loadChannel(id);
        return type == Element.TYPE_SERVICE && apps.AppRegistry.loadService(id);
    }

    /**
     * Fetches a user's details (action "user") into the user element; announces message 3.
     */
    public static boolean loadUser(int userId) {
        JSONObject answer = request("user", "id", String.valueOf(userId));
        if (answer == null || answer.optJSONObject("user") == null) return false;
        ArrayList<Element> users = new ArrayList<>();
        JSONObject u = answer.optJSONObject("user");
        Element user = knownUser(u);
        for (String key : new String[]{"email", "uniqname", "phone", "company", "position"}) {
            if (u.has(key)) user.setProperty(key, u.optString(key));
        }
        user.setProperty("in_contacts", u.optBoolean("in_contacts") ? "1" : "0");
        users.add(user);
        ElementFactory.save(users);
        ActivityMessenger.send(3, Element.TYPE_USER, userId, ElementFactory.getElement(userId, Element.TYPE_USER));
        return true;
    }

    /**
     * Loads an element the screens show by name but do not know yet (a quoted or forwarded
     * author): a user's details are fetched on the connection's thread.
     */
    public static void ensureLoaded(final Element element) {
        if (element == null || element.getName().length() > 0) return;
        if (element.getType() == Element.TYPE_USER) {
            post(new Runnable() {
                @Override
                public void run() {
                    loadUser(element.getId());
                }
            });
        }
    }

    /**
     * Fetches the attention marks and reminders the account set on users, with their history
     * (action "mark_sets"); announces message 66 with arg1 37 and 36.
     */
    public static boolean syncMarkSets() {
        JSONObject answer = request("mark_sets");
        if (answer == null) return false;
        storeMarkSets(answer);
        return true;
    }

    /**
     * Sets (flag 1..3, with a comment) or removes (flag 0) the attention mark on a user (action
     * "attention_set"); stores the answer's sets and history, announces message 66 (37).
     */
    public static boolean setAttention(int userId, int flag, String comment) {
        JSONObject answer = request("attention_set", "user", String.valueOf(userId), "flag", String.valueOf(flag),
                "comment", comment == null ? "" : comment);
        if (answer == null) return false;
        storeMarkSets(answer);
        return true;
    }

    /**
     * Sets (time in Unix seconds, text) or removes (time 0) the reminder about a user (action
     * "reminder_set"); stores the answer, announces message 66 (36).
     */
    public static boolean setReminder(int userId, long time, String text) {
        JSONObject answer = request("reminder_set", "user", String.valueOf(userId), "time", String.valueOf(time),
                "text", text == null ? "" : text);
        if (answer == null) return false;
        storeMarkSets(answer);
        return true;
    }

    /**
     * Adds the user to or removes the user from the account's blacklist (contacts' actions
     * blacklist_add / blacklist_remove) and keeps the user's "blocked" property; message 3.
     */
    public static boolean setBlacklisted(int userId, boolean blocked) {
        JSONObject answer = request(blocked ? "blacklist_add" : "blacklist_remove", "user", String.valueOf(userId));
        if (answer == null) return false;
        Element user = ElementFactory.getElement(userId, Element.TYPE_USER);
        if (user != null) {
            user.setProperty("blocked", blocked ? "1" : "0");
            ArrayList<Element> list = new ArrayList<>();
            list.add(user);
            ElementFactory.save(list);
        }
        ActivityMessenger.send(3, Element.TYPE_USER, userId, user);
        return true;
    }

    /**
     * Sends a complaint about an element with its reason (action "complain").
     */
    public static boolean complain(Element element, String reason) {
        return element != null && request("complain", "element", Element.serialize(element), "reason", reason) != null;
    }

    /**
     * Stores a chat message of the server's JSON (ser_id, num_id, from, to, date, text,
     * delivered, read, blocked, orig_author, orig_date) in chat_messages.
     */
    private static void storeChatMessage(JSONObject m) {
        if (m == null) return;
        int me = AuthState.getUserId();
        int from = m.optInt("from");
        int peer = from == me ? m.optInt("to") : from;
        int state = m.optBoolean("read") ? app.data.ElementStore.CHAT_READ
                : m.optBoolean("delivered") ? app.data.ElementStore.CHAT_DELIVERED : app.data.ElementStore.CHAT_SENT;
        app.data.DataUtils.execute("INSERT OR REPLACE INTO chat_messages (ser_id, num_id, peer_id, sender_id, date, body, state, "
                        + "flags, orig_author, orig_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", m.optInt("ser_id", 1),
                m.optInt("num_id"), peer, from, m.optLong("date"), m.optString("text"), state,
                m.optBoolean("blocked") ? app.data.ElementStore.CHAT_FLAG_BLOCKED : 0, m.optInt("orig_author"),
                m.optLong("orig_date"));
    }

    /**
     * userFrom for answers that do not say the contact group: the user keeps the one known here.
     */
    private static Element knownUser(JSONObject u) {
        Element user = userFrom(u);
        Element known = ElementFactory.getElement(user.getId(), Element.TYPE_USER);
        if (!u.has("group") && known != null) user.setParent(known.getParentType(), known.getParentId());
        return user;
    }

    private static void setUserUnread(int userId, int unread) {
        Element user = ElementFactory.create(userId, Element.TYPE_USER);
        CounterUtils.setCounts(user, unread, 0);
        synchronized (app.element.BlacklistUser.unreadCounters) {
            app.element.BlacklistUser.unreadCounters.put(user, unread);
        }
    }

    /**
     * Stores the answer's sets, "attention" (user id -> {flag, comment}) and "reminders" (user id
     * -> {time, text}, Unix seconds; flag or time 0 = removed), into the MarkStore sets, and its
     * "history" ({id, subtype, date, target, set: the subtype's set after the change}) into
     * mark_history; announces message 66 (37, then 36).
     */
    private static void storeMarkSets(JSONObject answer) {
        int attSubtype = app.core.MessageCodes.subtype(3, 37);
        int remSubtype = app.core.MessageCodes.subtype(3, 36);
        JSONObject att = answer.optJSONObject("attention");
        if (att != null) toMarkSet(attSubtype, att, app.storage.MarkStore.forSubtype(attSubtype));
        JSONObject rem = answer.optJSONObject("reminders");
        if (rem != null) toMarkSet(remSubtype, rem, app.storage.MarkStore.forSubtype(remSubtype));
        JSONArray history = answer.optJSONArray("history");
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject h = history.optJSONObject(i);
            app.storage.MarkStore.MarkSet snapshot = new app.storage.MarkStore.MarkSet(0, 0);
            toMarkSet(h.optInt("subtype"), h.optJSONObject("set"), snapshot);
            app.data.DataUtils.execute("INSERT OR REPLACE INTO mark_history (id, subtype, date, snapshot, data) VALUES (?, ?, ?, ?, ?)",
                    h.optInt("id"), h.optInt("subtype"), Logger.toStoredSeconds(h.optInt("date")), snapshot.toString(),
                    "mark<" + h.optInt("target") + ">");
        }
        if (att != null) ActivityMessenger.send(66, 37, 0, null);
        if (rem != null) ActivityMessenger.send(66, 36, 0, null);
    }

    /**
     * Writes a server set of this subtype into a MarkSet in the stored form: attention
     * "flag;escaped comment", reminders the time (seconds since 2010) and "xmsg" + id the escaped
     * text; removed entries are emptied.
     */
    private static void toMarkSet(int subtype, JSONObject values, app.storage.MarkStore.MarkSet set) {
        boolean attention = subtype == app.core.MessageCodes.subtype(3, 37);
        for (java.util.Iterator<String> it = values == null ? null : values.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            JSONObject v = values.optJSONObject(key);
            if (attention) {
                int flag = v == null ? 0 : v.optInt("flag");
                set.put(key, flag > 0 ? flag + ";" + app.storage.MarkStore.escape(v.optString("comment")) : "");
            } else {
                int time = v == null ? 0 : Logger.toStoredSeconds(v.optInt("time"));
                set.put(key, time > 0 ? String.valueOf(time) : "");
                set.put("xmsg" + key, time > 0 ? app.storage.MarkStore.escape(v.optString("text")) : "");
            }
        }
    }

    /**
     * Fetches the channels the account follows (action "channels": each with its unread count,
     * subscribed, member / owner), stores them, their counters and the joined ones
     * (AccessChecker.communities); announces message 3 (type 4).
     */
    public static boolean syncChannels() {
        JSONObject answer = request("channels");
        if (answer == null) return false;
        ArrayList<Element> list = new ArrayList<>();
        java.util.HashMap<Element, Integer> joined = new java.util.HashMap<>();
        JSONArray channels = answer.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject c = channels.optJSONObject(i);
            Element channel = channelFrom(c);
            channel.setSortOrder(i);
            list.add(channel);
            if (c.optBoolean("owner")) joined.put(channel, 2);
            else if (c.optBoolean("member")) joined.put(channel, 1);
        }
        ElementFactory.save(list);
        app.access.AccessChecker.setCommunities(joined);
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject c = channels.optJSONObject(i);
            CounterUtils.setCounts(ElementFactory.create(c.optInt("id"), c.optInt("type", Element.TYPE_CHANNEL)),
                    c.optInt("unread"), 0);
        }
        ActivityMessenger.send(3, Element.TYPE_CHANNEL, 0, null);
        return true;
    }

    /**
     * Fetches one channel's details (action "channel"); announces message 3 (type 4, its id).
     */
    public static boolean loadChannel(int id) {
        JSONObject answer = request("channel", "id", String.valueOf(id));
        if (answer == null || answer.optJSONObject("channel") == null) return false;
        JSONObject c = answer.optJSONObject("channel");
        ArrayList<Element> list = new ArrayList<>();
        Element known = ElementFactory.getElement(id, Element.TYPE_CHANNEL);
        Element channel = channelFrom(c);
        if (known != null) channel.setSortOrder(known.getSortOrder());
        list.add(channel);
        ElementFactory.save(list);
        CounterUtils.setCounts(ElementFactory.create(id, Element.TYPE_CHANNEL), c.optInt("unread"), 0);
        ActivityMessenger.send(3, Element.TYPE_CHANNEL, id, ElementFactory.getElement(id, Element.TYPE_CHANNEL));
        return true;
    }

    /**
     * Fetches the feed of an element (action "feed": its messages, oldest first, each with
     * unread) into forum_messages, with the counter; announces message 3 (type, id).
     */
    public static boolean loadFeed(int type, int id) {
        JSONObject answer = request("feed", "forum_id", String.valueOf(id), "forum_type", String.valueOf(type));
        if (answer == null) return false;
        app.data.DataUtils.execute("DELETE FROM forum_messages WHERE el_type = ? AND el_id = ?", type, id);
        JSONArray list = answer.optJSONArray("messages");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject m = list.optJSONObject(i);
            app.data.DataUtils.execute("INSERT OR REPLACE INTO forum_messages (ser_id, num_id, el_type, el_id, sender_id, date, "
                            + "subject, body, kind, important, unread, parent_ser, parent_num, changed, json) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", m.optInt("ser_id", 1), m.optInt("num_id"),
                    type, id, m.optInt("author_id"), m.optLong("date"), m.optString("subject"), m.optString("text"),
                    m.optInt("kind"), m.optBoolean("important") ? 1 : 0, m.optBoolean("unread") ? 1 : 0,
                    m.optInt("parent_ser_id"), m.optInt("parent_num_id"), m.optInt("changed"), m.toString());
            if (m.optInt("author_id") > 0 && m.optString("author_name").length() > 0) {
                Element author = ElementFactory.create(m.optInt("author_id"), Element.TYPE_USER);
                if (author.getName().length() == 0) author.setName(m.optString("author_name"));
            }
        }
        CounterUtils.setCounts(ElementFactory.create(id, type), answer.optInt("unread"), 0);
        ActivityMessenger.send(3, type, id, ElementFactory.getElement(id, type));
        return true;
    }

    /**
     * Marks an element's feed read on the server (action "feed_read") up to a message (upTo 0:
     * all of it) and here; announces message 3 (type, id).
     */
    public static boolean markFeedRead(int type, int id, int upTo) {
        JSONObject answer = request("feed_read", "forum_id", String.valueOf(id), "forum_type", String.valueOf(type),
                "num_id", String.valueOf(upTo));
        if (answer == null) return false;
        if (upTo > 0) {
            app.data.DataUtils.execute("UPDATE forum_messages SET unread = 0 WHERE el_type = ? AND el_id = ? AND num_id <= ?",
                    type, id, upTo);
        } else {
            app.data.DataUtils.execute("UPDATE forum_messages SET unread = 0 WHERE el_type = ? AND el_id = ?", type, id);
        }
        CounterUtils.setCounts(ElementFactory.create(id, type), answer.optInt("unread"), 0);
        ActivityMessenger.send(3, type, id, ElementFactory.getElement(id, type));
        return true;
    }

    /**
     * A channel element from the server's JSON: id, type (4), name, uniqname, description,
     * members, subscribed, closed, feed.
     */
    private static Element channelFrom(JSONObject c) {
        Element channel = new Element(c.optInt("type", Element.TYPE_CHANNEL), c.optInt("id"));
        channel.setName(c.optString("name"));
        channel.setStatus(c.optString("description"));
        channel.setProperty("uniqname", c.optString("uniqname"));
        channel.setProperty("description", c.optString("description"));
        channel.setProperty("members", String.valueOf(c.optInt("members")));
        channel.setProperty("subscribed", c.optBoolean("subscribed") ? "1" : "0");
        channel.setProperty("closed", c.optBoolean("closed") ? "1" : "0");
        channel.setProperty("EL_CONTENT", "feed_enabled=" + (c.optBoolean("feed", true) ? "1" : "0"));
        channel.setProperty(app.element.FileAreaResolver.getPublishFlagKey(), c.optBoolean("public_files") ? "1" : "0");
        channel.setProperty("group_in_org_type", c.optString("group_in_org_type"));
        return channel;
    }

    /**
     * Sends the marks changed here and fetches the account's marks and favourites
     * (FavoriteStore.sync). Runs on the connection's thread.
     */
    public static boolean syncMarks() {
        return i7.FavoriteStore.sync();
    }

    /**
     * Fetches the account's note desktops, notes with their versions, and the notes' flags and
     * reminders into the database (i7.NoteSync), sending the waiting note changes first.
     */
    public static boolean syncNotes() {
        return i7.NoteSync.fetch();
    }

    /**
     * Fetches what the home tab shows and keeps it in the settings the home page reads
     * (AppSettings.getSession(): state, picture address as the session's token, title, page
     * address; and its info text, font colour, links, start tab and whether the account may edit
     * it); then announces it as message 185.
     */
    public static boolean syncHomepage() {
        JSONObject answer = request("homepage");
        if (answer == null) return false;
        String image = answer.optString("image");
        android.content.SharedPreferences prefs = app.animation.AppSettings.prefs();
        if (prefs == null) return false;
        prefs.edit().putString("home_state", String.valueOf(answer.optInt("state", -1)))
                .putString("home_token", image.length() > 0 ? app.text.StringUtils.completeUrl(image) : "")
                .putString("home_title", answer.optString("title")).putString("home_url", answer.optString("url"))
                .putString("home_info", answer.optString("info")).putString("home_font_color", answer.optString("font_color"))
                .putString("home_links", String.valueOf(answer.optJSONArray("links")))
                .putString("home_start_tab", answer.optString("start_tab"))
                .putString("home_can_edit", answer.optBoolean("can_edit") ? "1" : "0").apply();
        app.animation.AppSettings.reload(true);
        ActivityMessenger.send(185, 0, 0, null);
        return true;
    }

    /**
     * Fetches the account's service notifications (action=notifications) into their table and
     * announces them (message 78).
     */
    public static boolean syncNotifications() {
        JSONObject answer = request("notifications");
        if (answer == null) return false;
        JSONArray list = answer.optJSONArray("notifications");
        int account = AuthState.getUserId();
        android.database.sqlite.SQLiteDatabase db = app.data.DataUtils.getDatabase();
        db.beginTransaction();
        try {
            app.data.DataUtils.execute("DELETE FROM notifications WHERE account = ?", account);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject n = list.optJSONObject(i);
                app.data.DataUtils.execute("INSERT INTO notifications (id, text, important, needs_response, state, date, el_type, el_id, "
                        + "category, account) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", n.optInt("id"), n.optString("text"),
                        n.optBoolean("important") ? 1 : 0, n.optBoolean("needs_response") ? 1 : 0, n.optInt("state"),
                        n.optLong("date"), n.optInt("el_type"), n.optInt("el_id"), n.optString("category"), account);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        ActivityMessenger.send(78, 0, 0, null);
        return true;
    }

}
