package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in server's state, in memory: users with their credentials, each user's contact
 * groups, and the channels. Loaded from the data file; every answer is computed from it.
 */
public class State {
    public static class User {
        public int id;
        public String name, email, pwd, status, uniqname;
        public boolean online;
        public String token = null;
        /** The user's contact groups, in their order. */
        public final List<Group> groups = new ArrayList<>();
    }

    public static class Group {
        public int id;
        public String name;
        public final List<Integer> users = new ArrayList<>();
    }

    public static class Channel {
        public int id;
        public String name, uniqname;
        public final List<Integer> members = new ArrayList<>();
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<Integer, Channel> channels = new LinkedHashMap<>();

    public static State load(JSONObject data) throws JSONException {
        State s = new State();
        JSONArray us = data.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.id = o.getInt("id");
            u.name = o.getString("name");
            u.email = o.optString("email", "");
            u.pwd = o.optString("pwd", "");
            u.status = o.optString("status", "");
            u.uniqname = o.optString("uniqname", "");
            u.online = o.optBoolean("online");
            s.users.put(u.id, u);
        }
        JSONArray gs = data.optJSONArray("groups");
        for (int i = 0; gs != null && i < gs.length(); i++) {
            JSONObject o = gs.getJSONObject(i);
            Group g = new Group();
            g.id = o.getInt("id");
            g.name = o.getString("name");
            JSONArray members = o.optJSONArray("users");
            for (int j = 0; members != null && j < members.length(); j++) g.users.add(members.getInt(j));
            s.users.get(o.getInt("owner")).groups.add(g);
        }
        JSONArray cs = data.optJSONArray("channels");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            Channel c = new Channel();
            c.id = o.getInt("id");
            c.name = o.getString("name");
            c.uniqname = o.optString("uniqname", "");
            JSONArray members = o.optJSONArray("members");
            for (int j = 0; members != null && j < members.length(); j++) c.members.add(members.getInt(j));
            s.channels.put(c.id, c);
        }
        // --- issue 4..12: load more of the data file here (each issue below its own line) ---
        // load: issue 5
        s.loadChat(data);
        // load: issue 6
        // load: issue 8
        // load: issue 9
        // load: issue 10
        // load: issue 11
        // load: issue 12
        // issue 7: marks, per owner; "reminder_in" is seconds from now (negative: already due)
        JSONArray ms = data.optJSONArray("marks");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject o = new JSONObject(ms.getJSONObject(i).toString());
            int owner = (Integer) o.remove("owner");
            if (o.has("reminder_in")) o.put("reminder", now + o.getLong("reminder_in"));
            o.remove("reminder_in");
            if (!o.has("modified")) o.put("modified", now - 3600);
            if (!o.has("created")) o.put("created", o.getLong("modified"));
            s.marksOf(owner).add(o);
        }
        JSONArray fs = data.optJSONArray("favorites");
        for (int i = 0; fs != null && i < fs.length(); i++) {
            JSONObject o = new JSONObject(fs.getJSONObject(i).toString());
            s.favoritesOf((Integer) o.remove("owner")).add(o);
        }
        s.loadContacts(data);
        return s;
    }

    public User userByToken(String token) {
        for (User u : users.values()) {
            if (token.equals(u.token)) return u;
        }
        return null;
    }

    public JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("status", u.status).put("online", u.online)
                .put("note", noteText(u)).put("note_date", noteDate(u));
    }

    /**
     * action=login: email and pwd must match a user; the answer carries a new token and the user.
     */
    public JSONObject login(StubServer.Request r) throws Exception {
        String email = r.param("email", "");
        for (User u : users.values()) {
            if (u.email.length() > 0 && u.email.equalsIgnoreCase(email)) {
                if (!u.pwd.equals(r.param("pwd", ""))) throw new StubServer.Refusal("wrong password");
                u.token = UUID.randomUUID().toString();
                return new JSONObject().put("token", u.token).put("user", userJson(u)).put("title", u.name);
            }
        }
        throw new StubServer.Refusal("unknown user");
    }

    /**
     * action=contacts: the signed-in user's groups in order, and their users with the group id.
     */
    public JSONObject contacts(StubServer.Request r) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray list = new JSONArray();
        for (Group g : r.user.groups) {
            groups.put(new JSONObject().put("id", g.id).put("name", g.name));
            for (int id : g.users) {
                User u = users.get(id);
                if (u != null) list.put(userJson(u).put("group", g.id));
            }
        }
        return new JSONObject().put("groups", groups).put("users", list);
    }

    /**
     * action=users: the users directory, optionally filtered by a search text in the name.
     */
    public JSONObject directory(StubServer.Request r) throws JSONException {
        String search = r.param("search", "").toLowerCase();
        JSONArray list = new JSONArray();
        for (User u : users.values()) {
            if (search.isEmpty() || u.name.toLowerCase().contains(search)) list.put(userJson(u));
        }
        return new JSONObject().put("users", list);
    }

    /**
     * "&talvovan_uniqname=NAME": the user (type 2) or channel (type 4) with that unique name.
     */
    public JSONObject uniqueName(StubServer.Request r) throws Exception {
        String name = r.param("talvovan_uniqname", "");
        for (User u : users.values()) {
            if (u.uniqname.length() > 0 && u.uniqname.equalsIgnoreCase(name)) {
                return new JSONObject().put("talvovan_id", "2:" + u.id).put("name", u.name).put("talvovan_uniqname", u.uniqname);
            }
        }
        for (Channel c : channels.values()) {
            if (c.uniqname.length() > 0 && c.uniqname.equalsIgnoreCase(name)) {
                return new JSONObject().put("talvovan_id", "4:" + c.id).put("name", c.name).put("talvovan_uniqname", c.uniqname);
            }
        }
        throw new StubServer.Refusal("no element with unique name " + name);
    }

    // --- issue 4: contacts ---

    /** A department of the users directory (the catalog's groups). */
    public static class Department {
        public int id;
        public String name;
        public final List<Integer> users = new ArrayList<>();
    }

    /** The directory's departments, in order. */
    public final List<Department> departments = new ArrayList<>();
    /** Each user's blacklist (blocked user ids), by owner id. */
    public final Map<Integer, List<Integer>> blacklists = new LinkedHashMap<>();
    /** Each user's public note: text and date (Unix seconds), by user id. */
    public final Map<Integer, Object[]> notes = new LinkedHashMap<>();

    private void loadContacts(JSONObject data) throws JSONException {
        JSONArray ds = data.optJSONArray("departments");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject o = ds.getJSONObject(i);
            Department d = new Department();
            d.id = o.getInt("id");
            d.name = o.getString("name");
            JSONArray members = o.optJSONArray("users");
            for (int j = 0; members != null && j < members.length(); j++) d.users.add(members.getInt(j));
            departments.add(d);
        }
        JSONArray bs = data.optJSONArray("blacklists");
        for (int i = 0; bs != null && i < bs.length(); i++) {
            JSONObject o = bs.getJSONObject(i);
            List<Integer> list = blacklistOf(o.getInt("owner"));
            JSONArray members = o.optJSONArray("users");
            for (int j = 0; members != null && j < members.length(); j++) list.add(members.getInt(j));
        }
        JSONArray ns = data.optJSONArray("notes");
        for (int i = 0; ns != null && i < ns.length(); i++) {
            JSONObject o = ns.getJSONObject(i);
            notes.put(o.getInt("user"), new Object[]{o.getString("text"), o.getInt("date")});
        }
    }

    private String noteText(User u) {
        Object[] note = notes.get(u.id);
        return note == null ? "" : (String) note[0];
    }

    private int noteDate(User u) {
        Object[] note = notes.get(u.id);
        return note == null ? 0 : (Integer) note[1];
    }

    private List<Integer> blacklistOf(int owner) {
        List<Integer> list = blacklists.get(owner);
        if (list == null) {
            list = new ArrayList<>();
            blacklists.put(owner, list);
        }
        return list;
    }

    private User userParam(StubServer.Request r) throws StubServer.Refusal {
        User u = users.get(r.intParam("user", -1));
        if (u == null) throw new StubServer.Refusal("unknown user");
        return u;
    }

    private Group groupParam(StubServer.Request r) throws StubServer.Refusal {
        int id = r.intParam("group", -1);
        for (Group g : r.user.groups) {
            if (g.id == id) return g;
        }
        throw new StubServer.Refusal("unknown group");
    }

    private Group groupOf(User owner, int userId) {
        for (Group g : owner.groups) {
            if (g.users.contains(userId)) return g;
        }
        return null;
    }

    /** A new group of the requester with this name: refused when empty or already taken. */
    private Group newGroup(StubServer.Request r, String name) throws StubServer.Refusal {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) throw new StubServer.Refusal("empty group name");
        for (Group g : r.user.groups) {
            if (g.name.equalsIgnoreCase(n)) throw new StubServer.Refusal("group name taken");
        }
        int max = 0;
        for (User u : users.values()) {
            for (Group g : u.groups) max = Math.max(max, g.id);
        }
        Group g = new Group();
        g.id = max + 1;
        g.name = n;
        r.user.groups.add(g);
        return g;
    }

    /** The target group of an add or move: "group" (an id) or "group_name" (a new group). */
    private Group targetGroup(StubServer.Request r) throws StubServer.Refusal {
        return r.params.containsKey("group_name") ? newGroup(r, r.param("group_name", "")) : groupParam(r);
    }

    /**
     * action=contact_add: user into group or a new group_name; refused for oneself and for a user
     * already in the requester's contacts.
     */
    public JSONObject contactAdd(StubServer.Request r) throws Exception {
        User u = userParam(r);
        if (u.id == r.user.id) throw new StubServer.Refusal("cannot add yourself");
        if (groupOf(r.user, u.id) != null) throw new StubServer.Refusal("already in contacts");
        Group g = targetGroup(r);
        g.users.add(u.id);
        return new JSONObject().put("group", g.id);
    }

    /** action=contact_remove: the user leaves the requester's contacts. */
    public JSONObject contactRemove(StubServer.Request r) throws Exception {
        User u = userParam(r);
        Group g = groupOf(r.user, u.id);
        if (g == null) throw new StubServer.Refusal("not in contacts");
        g.users.remove(Integer.valueOf(u.id));
        return new JSONObject().put("group", g.id);
    }

    /** action=contact_move: the user moves to group or a new group_name. */
    public JSONObject contactMove(StubServer.Request r) throws Exception {
        User u = userParam(r);
        Group from = groupOf(r.user, u.id);
        if (from == null) throw new StubServer.Refusal("not in contacts");
        Group to = targetGroup(r);
        if (to == from) throw new StubServer.Refusal("already in this group");
        from.users.remove(Integer.valueOf(u.id));
        to.users.add(u.id);
        return new JSONObject().put("group", to.id);
    }

    /** action=group_rename: a new name, refused when empty or taken by another group. */
    public JSONObject groupRename(StubServer.Request r) throws Exception {
        Group g = groupParam(r);
        String name = r.param("name", "").trim();
        if (name.isEmpty()) throw new StubServer.Refusal("empty group name");
        for (Group other : r.user.groups) {
            if (other != g && other.name.equalsIgnoreCase(name)) throw new StubServer.Refusal("group name taken");
        }
        g.name = name;
        return new JSONObject().put("group", g.id);
    }

    /**
     * action=group_move: up=1 towards the start, else towards the end; edge=1 to the very start
     * or end, else one place. The answer is the group's new position.
     */
    public JSONObject groupMove(StubServer.Request r) throws Exception {
        Group g = groupParam(r);
        List<Group> list = r.user.groups;
        int from = list.indexOf(g);
        boolean up = r.intParam("up", 0) == 1;
        boolean edge = r.intParam("edge", 0) == 1;
        int to = edge ? (up ? 0 : list.size() - 1) : (up ? from - 1 : from + 1);
        if (to < 0 || to >= list.size() || to == from) throw new StubServer.Refusal("cannot move the group there");
        list.remove(from);
        list.add(to, g);
        return new JSONObject().put("position", to);
    }

    /** action=group_delete: the group goes, with its users (out of the requester's contacts). */
    public JSONObject groupDelete(StubServer.Request r) throws Exception {
        Group g = groupParam(r);
        r.user.groups.remove(g);
        return new JSONObject().put("removed", g.users.size());
    }

    private JSONObject catalogUser(StubServer.Request r, User u) throws JSONException {
        return userJson(u).put("in_contacts", groupOf(r.user, u.id) != null)
                .put("blocked", blacklistOf(r.user.id).contains(u.id));
    }

    /** True when the user passes the catalog's filters: online=1, not_in_contacts=1. */
    private boolean passes(StubServer.Request r, User u) {
        if (r.intParam("online", 0) == 1 && !u.online) return false;
        return r.intParam("not_in_contacts", 0) != 1 || groupOf(r.user, u.id) == null;
    }

    /** action=catalog: the directory's departments with their users, filtered. */
    public JSONObject catalog(StubServer.Request r) throws Exception {
        JSONArray groups = new JSONArray();
        for (Department d : departments) {
            JSONArray list = new JSONArray();
            for (int id : d.users) {
                User u = users.get(id);
                if (u != null && passes(r, u)) list.put(catalogUser(r, u));
            }
            groups.put(new JSONObject().put("id", d.id).put("name", d.name).put("users", list));
        }
        return new JSONObject().put("groups", groups);
    }

    /**
     * action=catalog_search: users whose name contains search, filtered, from offset, at most
     * limit of them; more tells whether others follow.
     */
    public JSONObject catalogSearch(StubServer.Request r) throws Exception {
        String search = r.param("search", "").trim().toLowerCase();
        int offset = Math.max(0, r.intParam("offset", 0));
        int limit = Math.max(1, r.intParam("limit", 20));
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u.name.toLowerCase().contains(search) && passes(r, u)) found.add(u);
        }
        JSONArray list = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + limit; i++) {
            User u = found.get(i);
            String company = "";
            for (Department d : departments) {
                if (d.users.contains(u.id)) company = d.name;
            }
            list.put(catalogUser(r, u).put("company", company));
        }
        return new JSONObject().put("users", list).put("more", found.size() > offset + limit);
    }

    /** action=blacklist: the users the requester blocked. */
    public JSONObject blacklist(StubServer.Request r) throws Exception {
        JSONArray list = new JSONArray();
        for (int id : blacklistOf(r.user.id)) {
            User u = users.get(id);
            if (u != null) list.put(userJson(u).put("blocked", true));
        }
        return new JSONObject().put("users", list);
    }

    /** action=blacklist_add: blocks the user (not oneself). */
    public JSONObject blacklistAdd(StubServer.Request r) throws Exception {
        User u = userParam(r);
        if (u.id == r.user.id) throw new StubServer.Refusal("cannot block yourself");
        List<Integer> list = blacklistOf(r.user.id);
        if (!list.contains(u.id)) list.add(u.id);
        return new JSONObject().put("count", list.size());
    }

    /** action=blacklist_remove: unblocks the user; refused when not blocked. */
    public JSONObject blacklistRemove(StubServer.Request r) throws Exception {
        User u = userParam(r);
        List<Integer> list = blacklistOf(r.user.id);
        if (!list.remove(Integer.valueOf(u.id))) throw new StubServer.Refusal("not in the blacklist");
        return new JSONObject().put("count", list.size());
    }

    /** action=blacklist_clear: unblocks everyone; the answer says how many were unblocked. */
    public JSONObject blacklistClear(StubServer.Request r) throws Exception {
        List<Integer> list = blacklistOf(r.user.id);
        int n = list.size();
        list.clear();
        return new JSONObject().put("removed", n);
    }

    // --- issue 5: chat ---

    /** A message between two users; ser is 1 (the server's series), num unique. */
    public static class Message {
        public int ser = 1, num, from, to, origAuthor;
        public long date, origDate;
        public String text = "";
        public boolean delivered, read;
    }

    /** A change of a user's attention marks (subtype 3037) or reminders (3036), with the set after it. */
    public static class MarkChange {
        public int id, owner, subtype, target;
        public long date;
        public JSONObject set;
    }

    public final List<Message> messages = new ArrayList<>();
    /** owner -> (user -> {flag, comment}) and owner -> (user -> {time, text}); flag/time 0 = removed. */
    public final Map<Integer, Map<Integer, JSONObject>> attention = new LinkedHashMap<>();
    public final Map<Integer, Map<Integer, JSONObject>> reminders = new LinkedHashMap<>();
    public final List<MarkChange> markChanges = new ArrayList<>();
    /** Complaints received: "owner -> element: reason". */
    public final List<String> complaints = new ArrayList<>();

    /** demo.json "messages": [{from, to, text, date (Unix s), delivered, read, orig_author, orig_date}]. */
    void loadChat(JSONObject data) throws JSONException {
        JSONArray ms = data.optJSONArray("messages");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            Message m = new Message();
            m.ser = o.optInt("ser", 1);
            m.num = o.optInt("num", messages.size() + 1);
            m.from = o.getInt("from");
            m.to = o.getInt("to");
            m.text = o.optString("text", "");
            m.date = o.optLong("date", 0);
            m.read = o.optBoolean("read", false);
            m.delivered = m.read || o.optBoolean("delivered", false);
            m.origAuthor = o.optInt("orig_author", 0);
            m.origDate = o.optLong("orig_date", 0);
            messages.add(m);
        }
    }

    public JSONObject messageJson(Message m) throws JSONException {
        return new JSONObject().put("ser_id", m.ser).put("num_id", m.num).put("from", m.from).put("to", m.to)
                .put("date", m.date).put("text", m.text).put("delivered", m.delivered).put("read", m.read)
                .put("orig_author", m.origAuthor).put("orig_date", m.origDate);
    }

    private List<Message> conversation(int a, int b) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) list.add(m);
        }
        return list;
    }

    private int unreadFrom(int me, int from) {
        int n = 0;
        for (Message m : messages) if (m.to == me && m.from == from && !m.read) n++;
        return n;
    }

    /**
     * action=dialogs: the requester's conversations, newest first, each with the other user, the
     * last message and the unread count. Fetching them delivers the requester's incoming messages.
     */
    public JSONObject dialogs(StubServer.Request r) throws Exception {
        Map<Integer, Message> last = new LinkedHashMap<>();
        for (Message m : messages) {
            if (m.to == r.user.id) m.delivered = true;
            if (m.from == r.user.id || m.to == r.user.id) last.put(m.from == r.user.id ? m.to : m.from, m);
        }
        List<Map.Entry<Integer, Message>> entries = new ArrayList<>(last.entrySet());
        entries.sort((x, y) -> Long.compare(y.getValue().date, x.getValue().date));
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Message> e : entries) {
            User u = users.get(e.getKey());
            if (u == null) continue;
            list.put(new JSONObject().put("user", userJson(u)).put("last", messageJson(e.getValue()))
                    .put("unread", unreadFrom(r.user.id, u.id)));
        }
        return new JSONObject().put("dialogs", list);
    }

    /** action=messages (user): the conversation with the user, oldest first; delivers the incoming ones. */
    public JSONObject chatMessages(StubServer.Request r) throws Exception {
        User u = userParam(r);
        JSONArray list = new JSONArray();
        for (Message m : conversation(r.user.id, u.id)) {
            if (m.to == r.user.id) m.delivered = true;
            list.put(messageJson(m));
        }
        return new JSONObject().put("user", userJson(u)).put("messages", list).put("unread", unreadFrom(r.user.id, u.id));
    }

    /**
     * action=send (to, text): a new message to the user. An empty text, an unknown user and a
     * user who blacklisted the sender are refused.
     */
    public JSONObject send(StubServer.Request r) throws Exception {
        String text = r.param("text", "");
        if (text.trim().isEmpty()) throw new StubServer.Refusal("empty message");
        User to = users.get(r.intParam("to", -1));
        if (to == null) throw new StubServer.Refusal("unknown user");
        if (blacklistOf(to.id).contains(r.user.id)) throw new StubServer.Refusal("the user put you on the blacklist");
        Message m = new Message();
        for (Message other : messages) m.num = Math.max(m.num, other.ser == 1 ? other.num : 0);
        m.num++;
        m.from = r.user.id;
        m.to = to.id;
        m.text = text;
        m.date = System.currentTimeMillis() / 1000;
        messages.add(m);
        return new JSONObject().put("message", messageJson(m));
    }

    /** action=read (user): the user's messages to the requester are read. */
    public JSONObject read(StubServer.Request r) throws Exception {
        User u = userParam(r);
        int n = 0;
        for (Message m : messages) {
            if (m.from == u.id && m.to == r.user.id && !m.read) {
                m.read = true;
                m.delivered = true;
                n++;
            }
        }
        return new JSONObject().put("read", n);
    }

    /** action=user (id): a user's details as the requester sees them. */
    public JSONObject userInfo(StubServer.Request r) throws Exception {
        User u = users.get(r.intParam("id", -1));
        if (u == null) throw new StubServer.Refusal("unknown user");
        return new JSONObject().put("user", userJson(u).put("email", u.email).put("uniqname", u.uniqname)
                .put("in_contacts", groupOf(r.user, u.id) != null).put("blocked", blacklistOf(r.user.id).contains(u.id)));
    }

    private Map<Integer, JSONObject> markMap(Map<Integer, Map<Integer, JSONObject>> all, int owner) {
        Map<Integer, JSONObject> map = all.get(owner);
        if (map == null) {
            map = new LinkedHashMap<>();
            all.put(owner, map);
        }
        return map;
    }

    private JSONObject markSetJson(Map<Integer, JSONObject> map) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<Integer, JSONObject> e : map.entrySet()) o.put(String.valueOf(e.getKey()), e.getValue());
        return o;
    }

    /** The requester's attention marks, reminders and their history. */
    private JSONObject markSets(User owner) throws JSONException {
        JSONArray history = new JSONArray();
        for (MarkChange c : markChanges) {
            if (c.owner != owner.id) continue;
            history.put(new JSONObject().put("id", c.id).put("subtype", c.subtype).put("date", c.date)
                    .put("target", c.target).put("set", c.set));
        }
        return new JSONObject().put("attention", markSetJson(markMap(attention, owner.id)))
                .put("reminders", markSetJson(markMap(reminders, owner.id))).put("history", history);
    }

    private void recordChange(User owner, int subtype, int target, Map<Integer, JSONObject> map) throws JSONException {
        MarkChange c = new MarkChange();
        c.id = markChanges.size() + 1;
        c.owner = owner.id;
        c.subtype = subtype;
        c.target = target;
        c.date = System.currentTimeMillis() / 1000;
        c.set = markSetJson(map);
        markChanges.add(c);
    }

    /** action=mark_sets: the requester's attention marks and reminders with their history. */
    public JSONObject markSetsAction(StubServer.Request r) throws Exception {
        return markSets(r.user);
    }

    /** action=attention_set (user, flag 0..3, comment): sets or (flag 0) removes the attention mark. */
    public JSONObject attentionSet(StubServer.Request r) throws Exception {
        User u = userParam(r);
        int flag = r.intParam("flag", -1);
        if (flag < 0 || flag > 3) throw new StubServer.Refusal("bad flag");
        Map<Integer, JSONObject> map = markMap(attention, r.user.id);
        if (flag == 0 && !map.containsKey(u.id)) throw new StubServer.Refusal("no mark to remove");
        map.put(u.id, new JSONObject().put("flag", flag).put("comment", flag == 0 ? "" : r.param("comment", "")));
        recordChange(r.user, 3037, u.id, map);
        return markSets(r.user);
    }

    /** action=reminder_set (user, time in Unix s, text): sets or (time 0) removes the reminder; a past time is refused. */
    public JSONObject reminderSet(StubServer.Request r) throws Exception {
        User u = userParam(r);
        long time = Long.parseLong(r.param("time", "-1"));
        if (time < 0 || (time > 0 && time <= System.currentTimeMillis() / 1000)) throw new StubServer.Refusal("the time has passed");
        Map<Integer, JSONObject> map = markMap(reminders, r.user.id);
        map.put(u.id, new JSONObject().put("time", time).put("text", time == 0 ? "" : r.param("text", "")));
        recordChange(r.user, 3036, u.id, map);
        return markSets(r.user);
    }

    /** action=complain (element "type:id", reason): records the complaint. */
    public JSONObject complain(StubServer.Request r) throws Exception {
        complaints.add(r.user.id + " -> " + r.param("element", "") + ": " + r.param("reason", ""));
        return new JSONObject().put("complaints", complaints.size());
    }

    // --- issue 6: channels ---

    // --- issue 7: marks ---

    /** Each user's marks and folders (JSON as sent: ser, num, el_type, el_id, ..., text, folder), and favourites. */
    public final Map<Integer, List<JSONObject>> marks = new LinkedHashMap<>();
    public final Map<Integer, List<JSONObject>> favorites = new LinkedHashMap<>();

    public List<JSONObject> marksOf(int userId) {
        List<JSONObject> list = marks.get(userId);
        if (list == null) marks.put(userId, list = new ArrayList<>());
        return list;
    }

    public List<JSONObject> favoritesOf(int userId) {
        List<JSONObject> list = favorites.get(userId);
        if (list == null) favorites.put(userId, list = new ArrayList<>());
        return list;
    }

    /** The user's mark with this key (ser, num), or null. */
    public JSONObject findMark(int userId, int ser, int num) {
        for (JSONObject m : marksOf(userId)) {
            if (m.optInt("ser") == ser && m.optInt("num") == num) return m;
        }
        return null;
    }

    private String elementName(int type, int id) {
        if (type == 2 && users.containsKey(id)) return users.get(id).name;
        if (type == 4 && channels.containsKey(id)) return channels.get(id).name;
        return "";
    }

    /**
     * action=marks: the signed-in user's marks and folders (deleted ones too, state -1), each with
     * the name of its element, and the favourite messages.
     */
    public JSONObject marksList(StubServer.Request r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject m : marksOf(r.user.id)) {
            list.put(new JSONObject(m.toString()).put("el_name", elementName(m.optInt("el_type"), m.optInt("el_id"))));
        }
        JSONArray favs = new JSONArray();
        for (JSONObject f : favoritesOf(r.user.id)) favs.put(f);
        return new JSONObject().put("marks", list).put("favorites", favs);
    }

    /**
     * action=mark_save: adds or replaces the user's mark with key (ser, num). A copy older than the
     * stored one (modified) is refused; a mark must name an element.
     */
    public JSONObject markSave(StubServer.Request r) throws Exception {
        int ser = r.intParam("ser", 0);
        int num = r.intParam("num", 0);
        if (ser <= 0 || num <= 0) throw new StubServer.Refusal("no mark key");
        if (r.intParam("el_type", 0) == 0) throw new StubServer.Refusal("no element");
        JSONObject m = new JSONObject().put("ser", ser).put("num", num);
        for (String k : new String[]{"el_type", "el_id", "msg_ser", "msg_num", "created", "modified", "state", "flag",
                "reminder", "folder"}) {
            m.put(k, Long.parseLong(r.param(k, "0")));
        }
        m.put("periodic", r.param("periodic", "")).put("text", r.param("text", ""));
        JSONObject old = findMark(r.user.id, ser, num);
        if (old != null && old.optLong("modified") > m.optLong("modified")) throw new StubServer.Refusal("newer copy stored");
        if (old != null) marksOf(r.user.id).remove(old);
        marksOf(r.user.id).add(m);
        return new JSONObject().put("mark", m);
    }

    /**
     * action=favorite: value 1 puts the message (category, msg_ser, msg_num) among the user's
     * favourites (in the conversation el_type:el_id, at sort_order), 0 takes it out.
     */
    public JSONObject favorite(StubServer.Request r) throws JSONException {
        int category = r.intParam("category", 0);
        int ser = r.intParam("msg_ser", 0);
        int num = r.intParam("msg_num", 0);
        List<JSONObject> list = favoritesOf(r.user.id);
        for (int i = list.size() - 1; i >= 0; i--) {
            JSONObject f = list.get(i);
            if (f.optInt("category") == category && f.optInt("msg_ser") == ser && f.optInt("msg_num") == num) list.remove(i);
        }
        if (r.intParam("value", 0) != 0) {
            list.add(new JSONObject().put("category", category).put("msg_ser", ser).put("msg_num", num)
                    .put("el_type", r.intParam("el_type", 0)).put("el_id", r.intParam("el_id", 0))
                    .put("sort_order", r.intParam("sort_order", 0)));
        }
        return new JSONObject().put("count", list.size());
    }

    // --- issue 8: notes ---

    // --- issue 9: services ---

    // --- issue 10: search and notifications ---

    // --- issue 11: settings ---
}
