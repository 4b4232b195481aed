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
        public int id, channel;
        public String name;
        public final List<Integer> users = new ArrayList<>();
    }

    public static class Channel {
        public int id;
        public String name, uniqname;
        /** Whether its files are published, and what the organisation calls it ("отдел": a department's group). */
        public boolean publicFiles;
        public String orgType = "";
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
            g.channel = o.optInt("channel");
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
            c.publicFiles = o.optBoolean("public_files");
            c.orgType = o.optString("group_in_org_type");
            JSONArray members = o.optJSONArray("members");
            for (int j = 0; members != null && j < members.length(); j++) c.members.add(members.getInt(j));
            s.channels.put(c.id, c);
        }
        s.loadChat(data);
        s.loadCommunity(data);
        s.loadNotes(data);
        JSONArray ns = data.optJSONArray("notifications");
        for (int i = 0; ns != null && i < ns.length(); i++) {
            JSONObject o = new JSONObject(ns.getJSONObject(i).toString());
            s.notificationsOf((Integer) o.remove("user")).add(o);
        }
        JSONObject version = data.optJSONObject("version");
        if (version != null) {
            s.versionCode = version.optInt("code", -1);
            s.versionName = version.optString("name", "");
            s.versionImportant = version.optBoolean("important");
            s.versionUrl = version.optString("url", "");
        }
        // marks, per owner; "reminder_in" is seconds from now (negative: already due)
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
        s.loadServices(data);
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
                .put("note", noteText(u)).put("note_date", noteDate(u)).putOpt("org_id", orgId > 0 ? orgId : null);
    }

    /** The organisation all users belong to (the data file's "organization"; 0: none). */
    public int orgId = 0;
    public String orgName = "";

    /** The organisation and its departments, each with whether its files are published. */
    JSONObject organizationJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Department d : departments) {
            list.put(new JSONObject().put("id", d.id).put("name", d.name).put("public_files", d.publicFiles));
        }
        return new JSONObject().put("id", orgId).put("name", orgName).put("departments", list);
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
                return new JSONObject().put("token", u.token).put("user", userJson(u)).put("title", u.name)
                        .putOpt("organization", orgId > 0 ? organizationJson() : null);
            }
        }
        throw new StubServer.Refusal("unknown user");
    }

    /**
     * action=contacts: the signed-in user's groups in order (with the group's channel, if it has
     * one), and their users with the group id.
     */
    public JSONObject contacts(StubServer.Request r) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray list = new JSONArray();
        for (Group g : r.user.groups) {
            Channel channel = channels.get(g.channel);
            groups.put(new JSONObject().put("id", g.id).put("name", g.name)
                    .putOpt("channel", channel == null ? null : forumJson(channel, r.user)));
            for (int id : g.users) {
                User u = users.get(id);
                if (u != null) list.put(userJson(u).put("group", g.id));
            }
        }
        return new JSONObject().put("groups", groups).put("users", list);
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

    /** A department of the users directory (the catalog's groups). */
    public static class Department {
        public int id;
        public String name;
        public boolean publicFiles;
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
            d.publicFiles = o.optBoolean("public_files");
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
            groups.put(new JSONObject().put("id", d.id).put("name", d.name).put("public_files", d.publicFiles).put("users", list));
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

    /** user:channel -> the last post num the user read in the channel's feed. */
    public final Map<String, Integer> feedRead = new LinkedHashMap<>();

    private boolean isUnread(User u, Post p) {
        Integer last = feedRead.get(u.id + ":" + p.channel);
        return p.author != u.id && p.num > (last == null ? 0 : last);
    }

    private List<Post> feedOf(Channel c) {
        List<Post> list = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        for (Post p : posts) {
            if (p.channel == c.id && !p.hidden && p.publishAt <= now) list.add(p);
        }
        list.sort((a, b) -> a.date != b.date ? Long.compare(a.date, b.date) : Integer.compare(a.num, b.num));
        return list;
    }

    private JSONObject channelJson(Channel c, User u) throws JSONException {
        int unread = 0;
        for (Post p : feedOf(c)) if (isUnread(u, p)) unread++;
        Map<String, String> info = channelInfo.get(c.id);
        return forumJson(c, u).put("unread", unread).put("closed", info != null && "1".equals(info.get("closed_community")))
                .put("owner", info != null && String.valueOf(u.id).equals(info.get("owner")));
    }

    /** action=channels: the channels the requester follows or belongs to, with unread counts. */
    public JSONObject channelsList(StubServer.Request r) throws JSONException {
        JSONArray list = new JSONArray();
        for (Channel c : channels.values()) {
            java.util.Set<Integer> subs = subscribers.get(c.id);
            if (c.members.contains(r.user.id) || (subs != null && subs.contains(r.user.id))) list.put(channelJson(c, r.user));
        }
        return new JSONObject().put("channels", list);
    }

    /** action=channel (id): one channel's details. */
    public JSONObject channelDetails(StubServer.Request r) throws Exception {
        return new JSONObject().put("channel", channelJson(channelOf(r, "id"), r.user));
    }

    /** action=feed (forum_id): the channel's posts, oldest first, each with unread; refused for a closed channel of others. */
    public JSONObject feed(StubServer.Request r) throws Exception {
        Channel c = channelOf(r, "forum_id");
        JSONObject channel = channelJson(c, r.user);
        if (channel.getBoolean("closed") && !c.members.contains(r.user.id)) throw new StubServer.Refusal("closed channel");
        JSONArray list = new JSONArray();
        for (Post p : feedOf(c)) list.put(postJson(p).put("unread", isUnread(r.user, p)));
        return new JSONObject().put("messages", list).put("unread", channel.getInt("unread"));
    }

    /** action=feed_read (forum_id, num_id; 0 = all): the feed is read up to that post. */
    public JSONObject feedReadAction(StubServer.Request r) throws Exception {
        Channel c = channelOf(r, "forum_id");
        int upTo = r.intParam("num_id", 0);
        for (Post p : feedOf(c)) if (upTo <= 0 || p.num <= upTo) feedRead.merge(r.user.id + ":" + c.id, p.num, Math::max);
        return new JSONObject().put("unread", channelJson(c, r.user).getInt("unread"));
    }

    /**
     * A channel post: a forum message (kind 0) or a material (1 news, 2 press release, 3 article).
     * Its key is (ser, num); ser is this server's series (1), num is unique.
     */
    public static class Post {
        public int channel, ser = 1, num, author, parentSer, parentNum, kind;
        /** Unix seconds: written (or last edited); a material's publishing time (0 = at once). */
        public long date, publishAt;
        public String subject = "", text = "", sourceLink = "", sourceName = "", photo = "";
        /** The channel (type 4) a material is published as, 0 for the author. */
        public int onBehalf;
        public boolean important, top, hidden, clearTags, closeComments;
        public final List<String> attachments = new ArrayList<>();
        /** Earlier versions, oldest first; each one's date is when it was written. */
        public final List<Post> changes = new ArrayList<>();

        Post copy() {
            Post p = new Post();
            p.channel = channel;
            p.ser = ser;
            p.num = num;
            p.author = author;
            p.date = date;
            p.subject = subject;
            p.text = text;
            p.important = important;
            p.attachments.addAll(attachments);
            return p;
        }
    }

    /** All posts of all channels, in the order written. */
    public final List<Post> posts = new ArrayList<>();
    /** Channel id -> the users subscribed to its feed. */
    public final Map<Integer, java.util.Set<Integer>> subscribers = new LinkedHashMap<>();
    /** Channel id -> the subscribers who joined without its notifications. */
    public final Map<Integer, java.util.Set<Integer>> muted = new LinkedHashMap<>();
    /** Channel id -> what its creator gave (description, phones, owner, ...). */
    public final Map<Integer, Map<String, String>> channelInfo = new LinkedHashMap<>();
    private int photoCount = 0;

    /**
     * Posts and subscribers of the data file's channels (channels[i].posts, channels[i].subscribers,
     * default: the members).
     */
    void loadCommunity(JSONObject data) throws JSONException {
        JSONArray cs = data.optJSONArray("channels");
        for (int i = 0; cs != null && i < cs.length(); i++) {
            JSONObject o = cs.getJSONObject(i);
            int id = o.getInt("id");
            java.util.Set<Integer> subs = new java.util.LinkedHashSet<>();
            JSONArray ss = o.optJSONArray("subscribers");
            if (ss == null) subs.addAll(channels.get(id).members);
            for (int j = 0; ss != null && j < ss.length(); j++) subs.add(ss.getInt(j));
            subscribers.put(id, subs);
            JSONArray ps = o.optJSONArray("posts");
            for (int j = 0; ps != null && j < ps.length(); j++) {
                JSONObject jp = ps.getJSONObject(j);
                Post p = postFrom(jp, id);
                JSONArray changes = jp.optJSONArray("changes");
                for (int k = 0; changes != null && k < changes.length(); k++) {
                    p.changes.add(postFrom(changes.getJSONObject(k), id));
                }
                posts.add(p);
            }
        }
    }

    private Post postFrom(JSONObject jp, int channel) {
        Post p = new Post();
        p.channel = channel;
        p.num = jp.optInt("num");
        p.author = jp.optInt("author");
        p.date = jp.optLong("date");
        p.kind = jp.optInt("kind");
        p.subject = jp.optString("subject", "");
        p.text = jp.optString("text", "");
        p.important = jp.optBoolean("important");
        p.parentNum = jp.optInt("parent_num");
        p.parentSer = p.parentNum > 0 ? 1 : 0;
        return p;
    }

    public Post findPost(int ser, int num) {
        for (Post p : posts) {
            if (p.ser == ser && p.num == num) return p;
        }
        return null;
    }

    private int nextPostNum() {
        int max = 0;
        for (Post p : posts) max = Math.max(max, p.num);
        return max + 1;
    }

    private int nextChannelId() {
        int max = 100;
        for (int id : channels.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A post as the app reads it; "changed" counts its earlier versions. */
    public JSONObject postJson(Post p) throws JSONException {
        User author = users.get(p.author);
        Channel channel = channels.get(p.channel);
        JSONObject o = new JSONObject().put("forum_id", p.channel).put("forum_type", 4)
                .put("forum_name", channel == null ? "" : channel.name).put("ser_id", p.ser)
                .put("num_id", p.num).put("author_id", p.author).put("author_name", author == null ? "" : author.name)
                .put("date", p.date).put("subject", p.subject).put("text", p.text).put("important", p.important)
                .put("kind", p.kind).put("parent_ser_id", p.parentSer).put("parent_num_id", p.parentNum)
                .put("changed", p.changes.size()).put("attachments", new JSONArray(p.attachments));
        if (p.kind > 0) {
            o.put("publish_at", p.publishAt).put("top", p.top).put("hidden", p.hidden).put("clear_tags", p.clearTags)
                    .put("close_comments", p.closeComments).put("source_link", p.sourceLink)
                    .put("source_name", p.sourceName).put("photo", p.photo).put("on_behalf", p.onBehalf);
        }
        return o;
    }

    private Channel channelOf(StubServer.Request r, String key) throws StubServer.Refusal {
        Channel c = channels.get(r.intParam(key, -1));
        if (c == null) throw new StubServer.Refusal("unknown channel");
        return c;
    }

    private static List<String> lines(String value) {
        List<String> list = new ArrayList<>();
        for (String s : value.split("\n")) {
            if (s.trim().length() > 0) list.add(s.trim());
        }
        return list;
    }

    /**
     * action=forum_message (ser_id, num_id): one post, to edit or answer it.
     */
    public JSONObject forumMessage(StubServer.Request r) throws Exception {
        Post p = findPost(r.intParam("ser_id", 0), r.intParam("num_id", 0));
        if (p == null) throw new StubServer.Refusal("no such message");
        return new JSONObject().put("message", postJson(p));
    }

    /**
     * action=forum_post: writes a message in a channel the user belongs to (num_id 0), or edits the
     * user's own message (ser_id, num_id; the old version goes to its history). An empty subject and
     * text is refused.
     */
    public JSONObject forumPost(StubServer.Request r) throws Exception {
        String subject = r.param("subject", "").trim();
        String text = r.param("text", "").trim();
        if (subject.isEmpty() && text.isEmpty()) throw new StubServer.Refusal("empty message");
        int num = r.intParam("num_id", 0);
        Post p;
        if (num > 0) {
            p = findPost(r.intParam("ser_id", 1), num);
            if (p == null) throw new StubServer.Refusal("no such message");
            if (p.author != r.user.id) throw new StubServer.Refusal("not the author");
            p.changes.add(p.copy());
        } else {
            Channel c = channelOf(r, "forum_id");
            if (!c.members.contains(r.user.id)) throw new StubServer.Refusal("not a member");
            p = new Post();
            p.channel = c.id;
            p.num = nextPostNum();
            p.author = r.user.id;
            int parentNum = r.intParam("parent_num_id", 0);
            if (parentNum > 0) {
                Post parent = findPost(r.intParam("parent_ser_id", 1), parentNum);
                if (parent == null || parent.channel != c.id) throw new StubServer.Refusal("no such message");
                p.parentSer = parent.ser;
                p.parentNum = parent.num;
            }
            posts.add(p);
        }
        p.date = now();
        p.subject = subject;
        p.text = text;
        p.important = "1".equals(r.param("important", "0"));
        p.attachments.clear();
        p.attachments.addAll(lines(r.param("attachments", "")));
        return new JSONObject().put("message", postJson(p));
    }

    /**
     * action=forum_message_history (ser_id, num_id): the post and its earlier versions, newest first.
     */
    public JSONObject forumMessageHistory(StubServer.Request r) throws Exception {
        Post p = findPost(r.intParam("ser_id", 0), r.intParam("num_id", 0));
        if (p == null) throw new StubServer.Refusal("no such message");
        JSONArray versions = new JSONArray();
        for (int i = p.changes.size() - 1; i >= 0; i--) versions.put(postJson(p.changes.get(i)));
        return new JSONObject().put("message", postJson(p)).put("changes", versions);
    }

    private JSONObject forumJson(Channel c, User user) throws JSONException {
        java.util.Set<Integer> subs = subscribers.get(c.id);
        int count = 0;
        for (Post p : posts) {
            if (p.channel == c.id) count++;
        }
        Map<String, String> info = channelInfo.get(c.id);
        return new JSONObject().put("id", c.id).put("type", 4).put("name", c.name).put("uniqname", c.uniqname)
                .put("members", c.members.size()).put("posts", count)
                .put("member", c.members.contains(user.id))
                .put("subscribed", subs != null && subs.contains(user.id))
                .put("description", info == null ? "" : info.getOrDefault("description", ""))
                .put("public_files", c.publicFiles).put("group_in_org_type", c.orgType);
    }

    /**
     * action=forums_available (search): the open channels whose name or unique name holds the text,
     * each with the user's member / subscribed state.
     */
    public JSONObject forumsAvailable(StubServer.Request r) throws JSONException {
        String search = r.param("search", "").trim().toLowerCase();
        JSONArray list = new JSONArray();
        for (Channel c : channels.values()) {
            Map<String, String> info = channelInfo.get(c.id);
            boolean closed = info != null && "1".equals(info.get("closed_community")) && !c.members.contains(r.user.id);
            if (closed) continue;
            if (search.isEmpty() || c.name.toLowerCase().contains(search) || c.uniqname.toLowerCase().contains(search)) {
                list.put(forumJson(c, r.user));
            }
        }
        return new JSONObject().put("forums", list);
    }

    /**
     * action=forum_subscribe (forum_id, subscribe 1/0, notifications 1/0 when joining): subscribing to an open channel also makes the
     * user a member; unsubscribing keeps the membership.
     */
    public JSONObject forumSubscribe(StubServer.Request r) throws Exception {
        Channel c = channelOf(r, "forum_id");
        java.util.Set<Integer> subs = subscribers.get(c.id);
        if (subs == null) subscribers.put(c.id, subs = new java.util.LinkedHashSet<>());
        if ("1".equals(r.param("subscribe", "1"))) {
            Map<String, String> info = channelInfo.get(c.id);
            if (!c.members.contains(r.user.id)) {
                if (info != null && "1".equals(info.get("closed_community"))) throw new StubServer.Refusal("closed channel");
                c.members.add(r.user.id);
            }
            subs.add(r.user.id);
            java.util.Set<Integer> quiet = muted.computeIfAbsent(c.id, k -> new java.util.LinkedHashSet<>());
            if ("0".equals(r.param("notifications", "1"))) quiet.add(r.user.id);
            else quiet.remove(r.user.id);
        } else {
            subs.remove(r.user.id);
        }
        return new JSONObject().put("forum", forumJson(c, r.user));
    }

    /** A unique name made of the title's Latin letters and digits, else "channelID"; made unique. */
    private String newUniqueName(String title, int id) {
        StringBuilder b = new StringBuilder();
        for (char ch : title.toLowerCase().toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) b.append(ch);
        }
        String name = b.length() >= 3 ? b.toString() : "channel" + id;
        return uniqueNameTaken(name, -1) ? name + id : name;
    }

    private boolean uniqueNameTaken(String name, int exceptChannel) {
        for (User u : users.values()) {
            if (u.uniqname.equalsIgnoreCase(name)) return true;
        }
        for (Channel c : channels.values()) {
            if (c.id != exceptChannel && c.uniqname.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    private Channel addChannel(String title, User owner, Map<String, String> info) {
        Channel c = new Channel();
        c.id = nextChannelId();
        c.name = title;
        c.uniqname = newUniqueName(title, c.id);
        java.util.Set<Integer> subs = new java.util.LinkedHashSet<>();
        if (owner != null) {
            c.members.add(owner.id);
            subs.add(owner.id);
            info.put("owner", String.valueOf(owner.id));
        }
        channels.put(c.id, c);
        subscribers.put(c.id, subs);
        channelInfo.put(c.id, info);
        return c;
    }

    /**
     * action=create_community (multipart form): a new community with its channel, the user its owner.
     * Refuses an empty title ("empty title") and an unknown parent. The answer's company holds the id,
     * the unique name (minitel) and the id of the photo when one came.
     */
    public JSONObject createCommunity(StubServer.Request r) throws Exception {
        String title = r.param("title", "").trim();
        if (title.isEmpty()) throw new StubServer.Refusal("empty title");
        int parent = r.intParam("parent_id", -1);
        if (parent >= 0 && !channels.containsKey(parent)) {
            throw new StubServer.Refusal("failed to create community or organization: no parent " + parent);
        }
        Map<String, String> info = new LinkedHashMap<>();
        for (String key : new String[]{"full_name", "description", "phones", "emails", "website", "is_company",
                "parent_id", "closed_community", "free_access"}) {
            if (r.params.containsKey(key)) info.put(key, r.param(key, ""));
        }
        int photoId = 0;
        if (r.param("photo", "").length() > 0 && r.intParam("photo.size", 0) > 0) {
            photoId = ++photoCount;
            info.put("photo", r.param("photo", ""));
        }
        Channel c = addChannel(title, r.user, info);
        return new JSONObject().put("company", new JSONObject().put("id", c.id).put("minitel", c.uniqname)
                .put("photo_id", photoId));
    }

    /**
     * action=invite_users (multipart: to, from, users): each comma-separated user (e-mail, id or
     * unique name) that exists joins the community; its result is "true", an unknown one "false".
     */
    public JSONObject inviteUsers(StubServer.Request r) throws Exception {
        if (r.intParam("from", -1) != r.user.id) throw new StubServer.Refusal("invalid user");
        Channel c = channelOf(r, "to");
        if (!c.members.contains(r.user.id)) throw new StubServer.Refusal("not a member");
        JSONObject results = new JSONObject();
        for (String entry : r.param("users", "").split(",")) {
            String key = entry.trim();
            if (key.isEmpty()) continue;
            User found = null;
            for (User u : users.values()) {
                if (u.email.equalsIgnoreCase(key) || u.uniqname.equalsIgnoreCase(key) || String.valueOf(u.id).equals(key)) {
                    found = u;
                }
            }
            if (found != null) {
                if (!c.members.contains(found.id)) c.members.add(found.id);
                subscribers.get(c.id).add(found.id);
            }
            results.put(entry, new JSONObject().put("result", found != null ? "true" : "false"));
        }
        return new JSONObject().put("users", results);
    }

    /**
     * action=rename_community (community_id, name): the owner gives the community another unique name:
     * 3 to 32 Latin letters, digits, '.', '_' or '-', not used by a user or another channel.
     */
    public JSONObject renameCommunity(StubServer.Request r) throws Exception {
        Channel c = channelOf(r, "community_id");
        Map<String, String> info = channelInfo.get(c.id);
        if (info == null || !String.valueOf(r.user.id).equals(info.get("owner"))) throw new StubServer.Refusal("not the owner");
        String name = r.param("name", "").trim();
        if (!name.matches("[A-Za-z0-9._-]{3,32}")) throw new StubServer.Refusal("bad name");
        if (uniqueNameTaken(name, c.id)) throw new StubServer.Refusal("name taken");
        c.uniqname = name;
        return new JSONObject().put("community", new JSONObject().put("id", c.id).put("name", c.name).put("minitel", name));
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * action=new_channel_page (public, a web page): the form for a new channel; sent with a title it
     * creates the channel (its owner is the signed-in user, when the request carries one) and says so,
     * without one it shows the form again with the error.
     */
    public JSONObject newChannelPage(StubServer.Request r) throws Exception {
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Создать новый канал</title></head><body>");
        String title = r.param("title", null);
        if (title != null && title.trim().length() > 0) {
            Map<String, String> info = new LinkedHashMap<>();
            info.put("description", r.param("description", ""));
            Channel c = addChannel(title.trim(), r.user, info);
            page.append("<p id=\"created\">Канал «").append(html(c.name)).append("» создан: ").append(html(c.uniqname)).append("</p>");
        } else {
            if (title != null) page.append("<p id=\"error\">Не задано название</p>");
            page.append("<form method=\"post\"><p>Название <input name=\"title\"></p>")
                    .append("<p>Описание <input name=\"description\"></p>")
                    .append("<p>Каналов на сервере: ").append(channels.size()).append("</p>")
                    .append("<input type=\"submit\" value=\"Создать\"></form>");
        }
        return new JSONObject().put(StubServer.HTML_PAGE, page.append("</body></html>").toString());
    }

    /**
     * action=add_material (multipart): a news item, press release or article (kind 1..3) in a channel
     * the user belongs to; the title is required. publish_at (Unix s, 0 = now) schedules it.
     */
    public JSONObject addMaterial(StubServer.Request r) throws Exception {
        Channel c = channelOf(r, "forum_id");
        if (!c.members.contains(r.user.id)) throw new StubServer.Refusal("not a member");
        String title = r.param("title", "").trim();
        if (title.isEmpty()) throw new StubServer.Refusal("empty title");
        int kind = r.intParam("kind", 1);
        if (kind < 1 || kind > 3) throw new StubServer.Refusal("unknown kind " + kind);
        Post p = new Post();
        p.channel = c.id;
        p.num = nextPostNum();
        p.author = r.user.id;
        p.kind = kind;
        p.date = now();
        p.publishAt = Math.max(0, r.intParam("publish_at", 0));
        p.subject = title;
        p.text = r.param("text", "");
        p.top = "1".equals(r.param("top", "0"));
        p.hidden = "1".equals(r.param("hidden", "0"));
        p.clearTags = "1".equals(r.param("clear_tags", "0"));
        p.closeComments = "1".equals(r.param("close_comments", "0"));
        p.sourceLink = r.param("source_link", "");
        p.sourceName = r.param("source_name", "");
        p.onBehalf = r.intParam("author_type", 2) == 4 ? c.id : 0;
        if (r.intParam("photo.size", 0) > 0) p.photo = r.param("photo", "");
        p.attachments.addAll(lines(r.param("attachment", "")));
        posts.add(p);
        return new JSONObject().put("message", postJson(p));
    }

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

    /** Seconds from 1970 to 2010-01-01 UTC: the app stores reminder times counted from 2010. */
    private static final long EPOCH_2010 = 1262304000L;

    /**
     * Each user's note desktops ({id, name}), notes (JSON as sent: text in Base64, with their
     * versions, the last one the current text) and named settings stores (the notes' flags in
     * "subtype_3065", reminders in "subtype_3067", keyed by note id).
     */
    public final Map<Integer, List<JSONObject>> noteDesktops = new LinkedHashMap<>();
    public final Map<Integer, Map<Integer, JSONObject>> desktopNotes = new LinkedHashMap<>();
    public final Map<Integer, Map<String, JSONObject>> settings = new LinkedHashMap<>();

    public Map<Integer, JSONObject> notesOf(int userId) {
        Map<Integer, JSONObject> map = desktopNotes.get(userId);
        if (map == null) desktopNotes.put(userId, map = new LinkedHashMap<>());
        return map;
    }

    public JSONObject settingsOf(int userId, String store) {
        Map<String, JSONObject> stores = settings.get(userId);
        if (stores == null) settings.put(userId, stores = new LinkedHashMap<>());
        JSONObject values = stores.get(store);
        if (values == null) stores.put(store, values = new JSONObject());
        return values;
    }

    private static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String plain(String base64) {
        return new String(java.util.Base64.getDecoder().decode(base64), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * "note_desktops": per owner, desktops with their notes. A note's text is plain in the file;
     * "versions" are its earlier texts ("ago": seconds before now); "reminder_in" and "expires_in"
     * are seconds from now (negative: past); "flag" is the flag index.
     */
    void loadNotes(JSONObject data) throws JSONException {
        JSONArray ds = data.optJSONArray("note_desktops");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject d = ds.getJSONObject(i);
            int owner = d.getInt("owner");
            List<JSONObject> desktops = noteDesktops.get(owner);
            if (desktops == null) noteDesktops.put(owner, desktops = new ArrayList<>());
            desktops.add(new JSONObject().put("id", d.getInt("id")).put("name", d.getString("name")));
            JSONArray ns = d.optJSONArray("notes");
            for (int j = 0; ns != null && j < ns.length(); j++) {
                JSONObject o = ns.getJSONObject(j);
                int id = o.getInt("id");
                JSONObject n = new JSONObject().put("id", id).put("desktop", d.getInt("id"));
                for (String k : new String[]{"sector", "row", "column", "format", "subtype"}) n.put(k, o.optInt(k));
                for (String k : new String[]{"name", "color", "text_key", "url"}) n.put(k, o.optString(k));
                n.put("expires", o.has("expires_in") ? now + o.getLong("expires_in") : 0);
                JSONArray versions = new JSONArray();
                JSONArray old = o.optJSONArray("versions");
                for (int v = 0; old != null && v < old.length(); v++) {
                    JSONObject ov = old.getJSONObject(v);
                    versions.put(version(versions.length() + 1, now - ov.optLong("ago"), v == 0 ? 1 : 3, owner,
                            n.getString("name"), n.getString("color"), ov.optString("text")));
                }
                long modified = now - o.optLong("ago", 3600);
                versions.put(version(versions.length() + 1, modified, versions.length() == 0 ? 1 : 3, owner,
                        n.getString("name"), n.getString("color"), o.optString("text")));
                n.put("created", versions.getJSONObject(0).getLong("date")).put("modified", modified);
                n.put("text", base64(o.optString("text"))).put("versions", versions);
                notesOf(owner).put(id, n);
                if (o.has("reminder_in")) settingsOf(owner, "subtype_3067").put(String.valueOf(id),
                        String.valueOf(now + o.getLong("reminder_in") - EPOCH_2010));
                if (o.has("flag")) settingsOf(owner, "subtype_3065").put(String.valueOf(id), String.valueOf(o.getInt("flag")));
            }
        }
    }

    private static JSONObject version(int number, long date, int type, int user, String name, String color, String text)
            throws JSONException {
        return new JSONObject().put("version", number).put("date", date).put("type", type).put("length", text.length())
                .put("user", user).put("name", name).put("color", color).put("text", base64(text));
    }

    /**
     * action=notes: the signed-in user's note desktops, notes (with versions) and settings stores.
     */
    public JSONObject notesList(StubServer.Request r) throws JSONException {
        JSONArray desktops = new JSONArray();
        List<JSONObject> ds = noteDesktops.get(r.user.id);
        for (int i = 0; ds != null && i < ds.size(); i++) desktops.put(ds.get(i));
        JSONArray list = new JSONArray();
        for (JSONObject n : notesOf(r.user.id).values()) list.put(n);
        JSONObject stores = new JSONObject();
        Map<String, JSONObject> own = settings.get(r.user.id);
        if (own != null) for (Map.Entry<String, JSONObject> e : own.entrySet()) stores.put(e.getKey(), e.getValue());
        return new JSONObject().put("desktops", desktops).put("notes", list).put("settings", stores);
    }

    /**
     * action=note_save (id, text in Base64, type): the note gets the text as a new version. A note
     * the user does not have, or one past its end date, is refused.
     */
    public JSONObject noteSave(StubServer.Request r) throws Exception {
        JSONObject n = notesOf(r.user.id).get(r.intParam("id", -1));
        if (n == null) throw new StubServer.Refusal("no such note");
        long now = System.currentTimeMillis() / 1000;
        if (n.optLong("expires") > 0 && n.optLong("expires") <= now) throw new StubServer.Refusal("note expired");
        String text = plain(r.param("text", ""));
        JSONArray versions = n.getJSONArray("versions");
        versions.put(version(versions.length() + 1, now, r.intParam("type", 3), r.user.id, n.getString("name"),
                n.getString("color"), text));
        n.put("text", base64(text)).put("modified", now);
        return new JSONObject().put("note", n);
    }

    /**
     * action=settings_save (store, values: a JSON object): the values go into the user's store.
     */
    public JSONObject settingsSave(StubServer.Request r) throws Exception {
        String store = r.param("store", "");
        if (store.isEmpty()) throw new StubServer.Refusal("no store");
        JSONObject values = new JSONObject(r.param("values", "{}"));
        JSONObject stored = settingsOf(r.user.id, store);
        for (java.util.Iterator<String> it = values.keys(); it.hasNext(); ) {
            String k = it.next();
            stored.put(k, values.getString(k));
        }
        return new JSONObject().put("store", store).put("values", stored);
    }

    /** A service of the catalog: type 12 a web app (type -3 an entry into a section of the app). */
    public static class Service {
        public int type, id, priority, deptId, orgId;
        public String name, parent, url, ownUrls, forum, forumName;
    }

    /** The services any user can add, in catalog order. */
    public final List<Service> services = new ArrayList<>();
    /** Each user's services ("type:id"), in the user's order. */
    public final Map<Integer, List<String>> userServices = new LinkedHashMap<>();
    /** Users whose services tab lists their channels (forum mode). */
    public final List<Integer> forumModeUsers = new ArrayList<>();
    /** The home page as the admins set it; homeImage is its background picture (PNG), or null. */
    public JSONObject homepage = new JSONObject();
    public byte[] homeImage = null;
    public int homeImageVersion = 1;

    void loadServices(JSONObject data) throws JSONException {
        JSONArray ss = data.optJSONArray("services");
        for (int i = 0; ss != null && i < ss.length(); i++) {
            JSONObject o = ss.getJSONObject(i);
            Service v = new Service();
            v.type = o.getInt("type");
            v.id = o.getInt("id");
            v.priority = o.optInt("priority");
            v.name = o.getString("name");
            v.parent = o.optString("parent");
            v.url = o.optString("url");
            v.ownUrls = o.optString("own_urls");
            v.forum = o.optString("forum");
            v.deptId = o.optInt("dept_id", -1);
            v.orgId = o.optInt("org_id", -1);
            v.forumName = v.forum.length() > 0 && channels.containsKey(Integer.parseInt(v.forum.substring(2)))
                    ? channels.get(Integer.parseInt(v.forum.substring(2))).name : "";
            services.add(v);
        }
        JSONArray us = data.optJSONArray("user_services");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            List<String> list = servicesOf(o.getInt("owner"));
            JSONArray keys = o.optJSONArray("services");
            for (int j = 0; keys != null && j < keys.length(); j++) list.add(keys.getString(j));
            if (o.optBoolean("forum_mode")) forumModeUsers.add(o.getInt("owner"));
        }
        JSONObject org = data.optJSONObject("organization");
        if (org != null) {
            orgId = org.getInt("id");
            orgName = org.getString("name");
        }
        JSONObject home = data.optJSONObject("homepage");
        if (home != null) {
            homepage = home;
            if (home.optBoolean("image")) homeImage = WebPages.picture("#E3E8F4");
        }
    }

    public List<String> servicesOf(int userId) {
        List<String> list = userServices.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            userServices.put(userId, list);
        }
        return list;
    }

    public Service service(String key) {
        for (Service v : services) {
            if ((v.type + ":" + v.id).equals(key)) return v;
        }
        return null;
    }

    /** The user's channels in forum mode: those the user is a member of. */
    JSONArray forumsOf(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (Channel c : channels.values()) {
            if (c.members.contains(u.id)) {
                list.put(new JSONObject().put("forum_class", 4).put("forum_id", c.id).put("title", c.name)
                        .put("description", "Канал").put("url", "/web/forum/4:" + c.id));
            }
        }
        return list;
    }

    JSONObject serviceJson(Service v) throws JSONException {
        JSONObject o = new JSONObject().put("type", v.type).put("id", v.id).put("name", v.name).put("parent", v.parent)
                .put("url", v.url).put("own_urls", v.ownUrls).put("priority", v.priority).put("dept_id", v.deptId).put("org_id", v.orgId);
        if (v.forum.length() > 0) o.put("forum", v.forum).put("forum_name", v.forumName);
        return o;
    }

    /** action=service (el "type:id"): one service of the catalog, as the services list gives it. */
    public JSONObject serviceDetails(StubServer.Request r) throws Exception {
        Service v = service(r.param("el", ""));
        if (v == null) throw new StubServer.Refusal("Нет такого сервиса");
        return new JSONObject().put("service", serviceJson(v));
    }

    /**
     * action=services: the user's services in the user's order, and the forum mode with the
     * user's channels.
     */
    public JSONObject servicesList(StubServer.Request r) throws JSONException {
        JSONArray list = new JSONArray();
        for (String key : servicesOf(r.user.id)) {
            Service v = service(key);
            if (v != null) list.put(serviceJson(v));
        }
        boolean forumMode = forumModeUsers.contains(r.user.id);
        return new JSONObject().put("services", list).put("forum_mode", forumMode)
                .put("forums", forumMode ? forumsOf(r.user) : new JSONArray());
    }

    /**
     * action=services_available: the web apps of the catalog the user has not added, whose name
     * or department contains "search"; a page of "count" from "offset", "more" when others follow.
     */
    public JSONObject servicesAvailable(StubServer.Request r) throws JSONException {
        String search = r.param("search", "").trim().toLowerCase();
        int offset = Math.max(0, r.intParam("offset", 0));
        int count = Math.max(1, r.intParam("count", 20));
        List<String> mine = servicesOf(r.user.id);
        List<Service> found = new ArrayList<>();
        for (Service v : services) {
            if (v.type == -3 || mine.contains(v.type + ":" + v.id)) continue;
            if (search.isEmpty() || v.name.toLowerCase().contains(search) || v.parent.toLowerCase().contains(search)) found.add(v);
        }
        JSONArray list = new JSONArray();
        for (int i = offset; i < found.size() && i < offset + count; i++) {
            Service v = found.get(i);
            list.put(new JSONObject().put("type", v.type).put("id", v.id).put("name", v.name).put("parent", v.parent));
        }
        return new JSONObject().put("apps", list).put("more", offset + count < found.size()).put("total", found.size());
    }

    /** action=service_add: el ("type:id") joins the end of the user's services. */
    public JSONObject serviceAdd(StubServer.Request r) throws Exception {
        String key = r.param("el", "");
        if (service(key) == null) throw new StubServer.Refusal("Нет такого сервиса");
        List<String> mine = servicesOf(r.user.id);
        if (mine.contains(key)) throw new StubServer.Refusal("Сервис уже добавлен");
        mine.add(key);
        return new JSONObject().put("el", key);
    }

    /** action=service_remove: el leaves the user's services. */
    public JSONObject serviceRemove(StubServer.Request r) throws Exception {
        String key = r.param("el", "");
        if (!servicesOf(r.user.id).remove(key)) throw new StubServer.Refusal("Сервис не найден");
        return new JSONObject().put("el", key);
    }

    /** action=services_order: order ("t:i,t:i") is the user's new order; services not named follow. */
    public JSONObject servicesOrder(StubServer.Request r) throws JSONException {
        List<String> mine = servicesOf(r.user.id);
        List<String> ordered = new ArrayList<>();
        for (String key : r.param("order", "").split(",")) {
            if (mine.contains(key) && !ordered.contains(key)) ordered.add(key);
        }
        for (String key : mine) {
            if (!ordered.contains(key)) ordered.add(key);
        }
        mine.clear();
        mine.addAll(ordered);
        return new JSONObject().put("order", String.join(",", mine));
    }

    boolean isHomeAdmin(User u) {
        JSONArray admins = homepage.optJSONArray("admins");
        for (int i = 0; admins != null && i < admins.length(); i++) {
            if (admins.optInt(i) == u.id) return true;
        }
        return false;
    }

    /**
     * action=homepage: what the home tab shows: state 0 the links panel (title, info, picture,
     * font colour, links), 1 the web page at url (the chosen address, or the chosen service's),
     * -1 nothing (the home page is off or not for Android); can_edit for admins.
     */
    public JSONObject homepageFor(StubServer.Request r) throws JSONException {
        JSONObject h = homepage;
        int state = -1;
        String url = "";
        if (h.optBoolean("use") && h.optBoolean("available_android", true)) {
            String type = h.optString("type", "template");
            if (type.equals("url")) {
                state = 1;
                url = h.optString("url");
            } else if (type.equals("app")) {
                Service v = service(h.optString("app"));
                state = 1;
                url = v != null ? v.url : "";
            } else {
                state = 0;
            }
        }
        return new JSONObject().put("state", state).put("title", h.optString("page_name")).put("url", url)
                .put("info", h.optString("info")).put("font_color", h.optString("font_color", "#000000"))
                .put("image", homeImage != null ? "/web/home/image?v=" + homeImageVersion : "")
                .put("links", h.optJSONArray("links") != null ? h.optJSONArray("links") : new JSONArray())
                .put("start_tab", h.optString("start_tab")).put("can_edit", isHomeAdmin(r.user));
    }

    /** action=homepage_settings (admins): the settings, and the web apps a home page can be. */
    public JSONObject homepageSettings(StubServer.Request r) throws Exception {
        if (!isHomeAdmin(r.user)) throw new StubServer.Refusal("Нет прав на настройку домашней страницы");
        JSONArray apps = new JSONArray();
        for (Service v : services) {
            if (v.type != -3 && v.url.length() > 0) apps.put(new JSONObject().put("el", v.type + ":" + v.id).put("name", v.name));
        }
        JSONObject settings = new JSONObject(homepage.toString());
        settings.remove("admins");
        settings.put("image", homeImage != null);
        return new JSONObject().put("settings", settings).put("apps", apps);
    }

    /**
     * action=homepage_save (admins): the new settings. A URL home page needs its address and an
     * application one a known service; "image" (base64 PNG) replaces the picture, "image_clear"
     * removes it.
     */
    public JSONObject homepageSave(StubServer.Request r) throws Exception {
        if (!isHomeAdmin(r.user)) throw new StubServer.Refusal("Нет прав на настройку домашней страницы");
        String type = r.param("type", "template");
        if (type.equals("url") && r.param("url", "").trim().isEmpty()) throw new StubServer.Refusal("Не указан адрес страницы");
        if (type.equals("app") && service(r.param("app", "")) == null) throw new StubServer.Refusal("Не выбран сервис");
        JSONObject h = new JSONObject().put("admins", homepage.optJSONArray("admins")).put("type", type)
                .put("info", r.param("info", "")).put("page_name", r.param("page_name", ""))
                .put("available_android", "1".equals(r.param("available_android", "0")))
                .put("available_ios", "1".equals(r.param("available_ios", "0"))).put("use", "1".equals(r.param("use", "0")))
                .put("url", r.param("url", "").trim()).put("app", r.param("app", "")).put("start_tab", r.param("start_tab", ""))
                .put("font_color", r.param("font_color", "#000000")).put("links", new JSONArray(r.param("links", "[]")));
        if ("1".equals(r.param("image_clear", "0"))) {
            homeImage = null;
        } else if (!r.param("image", "").isEmpty()) {
            homeImage = java.util.Base64.getDecoder().decode(r.param("image", ""));
            homeImageVersion++;
        }
        homepage = h;
        return homepageFor(r);
    }

    /**
     * Registration from the web page: a new user with this e-mail, name and password. Returns the
     * error text, "" when the user was added.
     */
    public String register(String email, String name, String pwd) {
        if (email.isEmpty() || !email.contains("@")) return "Укажите адрес электронной почты";
        if (name.isEmpty()) return "Укажите имя";
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return "Этот адрес уже зарегистрирован";
        }
        User u = new User();
        u.id = 1;
        for (int id : users.keySet()) u.id = Math.max(u.id, id + 1);
        u.name = name;
        u.email = email;
        u.pwd = pwd;
        u.status = "";
        u.uniqname = "";
        users.put(u.id, u);
        return "";
    }

    /** Service notifications per user id: id, text, category, important, needs_response, state, date, el_type, el_id. */
    public final Map<Integer, List<JSONObject>> notifications = new LinkedHashMap<>();

    public List<JSONObject> notificationsOf(int user) {
        List<JSONObject> list = notifications.get(user);
        if (list == null) {
            list = new ArrayList<>();
            notifications.put(user, list);
        }
        return list;
    }

    /** action=notifications: the signed-in user's notifications, newest first. */
    public JSONObject notificationList(StubServer.Request r) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> mine = new ArrayList<>(notificationsOf(r.user.id));
        mine.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        for (JSONObject n : mine) list.put(n);
        return new JSONObject().put("notifications", list);
    }

    /** action=notification_read, id: the user's notification is seen (state 1). */
    public JSONObject notificationRead(StubServer.Request r) throws Exception {
        int id = r.intParam("id", -1);
        for (JSONObject n : notificationsOf(r.user.id)) {
            if (n.optInt("id") == id) {
                n.put("state", 1);
                return new JSONObject().put("id", id);
            }
        }
        throw new StubServer.Refusal("no notification " + id);
    }

    /** The push token each user's device registered last (action push_token). */
    public final Map<Integer, String> pushTokens = new LinkedHashMap<>();

    /** action=push_token, token: where the user's pushes go; an empty token is refused. */
    public JSONObject pushToken(StubServer.Request r) throws Exception {
        String token = r.param("token", "");
        if (token.isEmpty()) throw new StubServer.Refusal("empty token");
        pushTokens.put(r.user.id, token);
        return new JSONObject().put("registered", true);
    }

    private static boolean finds(String text, String what) {
        return text != null && text.toLowerCase(java.util.Locale.ROOT).contains(what);
    }

    private static JSONObject found(int type, int id, String name, String text, int ser, int num, long date) throws JSONException {
        return new JSONObject().put("type", type).put("id", id).put("name", name).put("text", text).put("ser_id", ser)
                .put("num_id", num).put("date", date);
    }

    /**
     * action=search, type (0 users and channels, 1 the requester's messages, 2 posts of the channels
     * the requester reads), search (case-insensitive part of the text; empty is refused), el
     * ("type:id": only with this user / in this channel).
     */
    public JSONObject search(StubServer.Request r) throws Exception {
        String what = r.param("search", "").trim().toLowerCase(java.util.Locale.ROOT);
        if (what.isEmpty()) throw new StubServer.Refusal("empty search");
        String[] el = r.param("el", "").split(":");
        int only = el.length == 2 ? Integer.parseInt(el[1]) : 0;
        int me = r.user.id;
        JSONArray list = new JSONArray();
        switch (r.intParam("type", 0)) {
            case 1:
                for (Message m : messages) {
                    int other = m.from == me ? m.to : m.to == me ? m.from : 0;
                    if (other != 0 && (only == 0 || only == other) && finds(m.text, what)) {
                        list.put(found(2, other, users.get(other).name, m.text, m.ser, m.num, m.date));
                    }
                }
                break;
            case 2:
                for (Post p : posts) {
                    Channel c = channels.get(p.channel);
                    boolean reads = c.members.contains(me) || subscribers.getOrDefault(c.id, java.util.Collections.emptySet()).contains(me);
                    if (reads && (only == 0 || only == c.id) && (finds(p.subject, what) || finds(p.text, what))) {
                        list.put(found(4, c.id, c.name, (p.subject.isEmpty() ? "" : p.subject + ": ") + p.text, p.ser, p.num, p.date));
                    }
                }
                break;
            default:
                for (User u : users.values()) {
                    if (u.id != me && (finds(u.name, what) || finds(u.uniqname, what))) list.put(found(2, u.id, u.name, u.status, 0, 0, 0));
                }
                for (Channel c : channels.values()) {
                    if (finds(c.name, what) || finds(c.uniqname, what)) list.put(found(4, c.id, c.name, "@" + c.uniqname, 0, 0, 0));
                }
        }
        return new JSONObject().put("results", list);
    }

    /** The latest version of the app the server offers (from the data file's "version"). */
    public int versionCode = -1;
    public String versionName = "", versionUrl = "";
    public boolean versionImportant = false;
    /** How many times the app asked for the version. */
    public int versionRequests = 0;

    /** A problem report the app sent: who, where, the log and the screenshot (base64 PNG). */
    public static class Report {
        public int user;
        public String info, log, screenshot;
    }

    public final List<Report> reports = new ArrayList<>();

    /**
     * action=version: the latest version's code, name and importance, and where it can be
     * downloaded outside the store (absent when the data names no address).
     */
    public JSONObject version(StubServer.Request r) throws Exception {
        versionRequests++;
        if (versionCode < 0) throw new StubServer.Refusal("no version known");
        JSONObject answer = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("important", versionImportant);
        if (!versionUrl.isEmpty()) answer.put("url", versionUrl);
        return answer;
    }

    /**
     * action=report: keeps the signed-in user's report; the answer is its number.
     */
    public JSONObject report(StubServer.Request r) throws Exception {
        Report report = new Report();
        report.user = r.user.id;
        report.info = r.param("info", "");
        report.log = r.param("log", "");
        report.screenshot = r.param("screenshot", "");
        if (report.info.isEmpty()) throw new StubServer.Refusal("empty report");
        reports.add(report);
        return new JSONObject().put("id", reports.size());
    }
}
