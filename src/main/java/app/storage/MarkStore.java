package app.storage;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.animation.Logger;
import app.animation.PreferencesStore;

/**
 * The key/value sets of the marks the account sets on users, one per subtype
 * (MessageCodes.subtype(3, 37) attention: key user id -> "flag;escaped comment"; (3, 36)
 * reminders: key user id -> time (seconds since 2010), "xmsg" + id -> escaped text). A set of a
 * subtype lives in the PreferencesStore section "subtype_<subtype>" (the one
 * settings.AttachmentSettings reads); the history keeps copies of whole sets (MarkSet.load).
 */
public class MarkStore {

    /**
     * The stored set of this subtype.
     */
    public static MarkSet forSubtype(int subtype) {
        MarkSet set = new MarkSet(subtype, 0);
        set.section = "subtype_" + subtype;
        return set;
    }

    /**
     * Escapes the characters that separate the parts of a mark value (';', '&', '<') as HTML
     * entities, as StringUtils.unescape reads them back.
     */
    public static String escape(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == ';') sb.append("&#59;");
            else if (c == '<') sb.append("&lt;");
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * One set: read through to the stored section, or held in memory after load(...).
     */
    public static class MarkSet {
        public final int subtype;
        public final int version;
        private String section = null;
        private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

        public MarkSet(int subtype, int version) {
            this.subtype = subtype;
            this.version = version;
        }

        /**
         * The value of a key, def when absent or empty.
         */
        public String get(String key, String def) {
            String v = section != null ? PreferencesStore.getString(section, key, "", true) : values.get(key);
            return v == null || v.length() == 0 ? def : v;
        }

        /**
         * Stores a value; "" or null removes the key.
         */
        public void put(String key, String value) {
            if (value == null) value = "";
            if (section != null) PreferencesStore.putString(section, key, value, true);
            else if (value.length() == 0) values.remove(key);
            else values.put(key, value);
        }

        /**
         * Reads a set written by toString() (a JSON object of key/value text); overrides, when
         * not null, replace single keys afterwards.
         */
        public void load(String serialized, Map<String, String> overrides) {
            values.clear();
            try {
                JSONObject o = new JSONObject(serialized == null || serialized.length() == 0 ? "{}" : serialized);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    put(k, o.optString(k));
                }
            } catch (Exception e) {
                Logger.warn("MARKSET", "unreadable set " + subtype + ": " + e.getMessage());
            }
            if (overrides != null) {
                for (Map.Entry<String, String> entry : overrides.entrySet()) put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public String toString() {
            return new JSONObject(values).toString();
        }
    }
}
