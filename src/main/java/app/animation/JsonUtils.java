package app.animation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads from JSON objects: a missing key, a JSON null or a null object gives the
 * default.
 */
public class JsonUtils {

    private static boolean missing(JSONObject object, String key) {
        return object == null || key == null || !object.has(key) || object.isNull(key);
    }

    /**
     * The object parsed from the text, or null when it is not a JSON object.
     */
    public static JSONObject parseObject(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getString(JSONObject object, String key, String def) {
        return missing(object, key) ? def : object.optString(key, def);
    }

    public static int getInt(JSONObject object, String key, int def) {
        return missing(object, key) ? def : object.optInt(key, def);
    }

    public static JSONObject getObject(JSONObject object, String key, JSONObject def) {
        JSONObject value = missing(object, key) ? null : object.optJSONObject(key);
        return value == null ? def : value;
    }

    public static JSONArray optArray(JSONObject object, String key, JSONArray def) {
        JSONArray value = missing(object, key) ? null : object.optJSONArray(key);
        return value == null ? def : value;
    }

    /**
     * The value of any kind (String, Number, Boolean, JSONObject, JSONArray), or the default.
     */
    public static Object opt(JSONObject object, String key, Object def) {
        return missing(object, key) ? def : object.opt(key);
    }
}
