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
        // load: issue 6
        // load: issue 8
        s.loadNotes(data);
        // load: issue 9
        // load: issue 10
        JSONArray ns = data.optJSONArray("notifications");
        for (int i = 0; ns != null && i < ns.length(); i++) {
            JSONObject o = new JSONObject(ns.getJSONObject(i).toString());
            s.notificationsOf((Integer) o.remove("user")).add(o);
        }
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
        JSONObject version = data.optJSONObject("version");
        if (version != null) {
            s.versionCode = version.optInt("code", -1);
            s.versionName = version.optString("name", "");
            s.versionImportant = version.optBoolean("important");
            s.versionUrl = version.optString("url", "");
        }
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

    // --- issue 9: services ---

    // --- issue 10: search and notifications ---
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

    // --- issue 11: settings ---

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
