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
        // --- issue 4..12: load more of the data file here ---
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
        return s;
    }

    public User userByToken(String token) {
        for (User u : users.values()) {
            if (token.equals(u.token)) return u;
        }
        return null;
    }

    public JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("name", u.name).put("status", u.status).put("online", u.online);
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

    // --- issue 9: services ---

    // --- issue 10: search and notifications ---

    // --- issue 11: settings ---
}
