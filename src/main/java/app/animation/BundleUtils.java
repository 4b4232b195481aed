package app.animation;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import app.text.StringUtils;

/**
 * Reads and writes values of Bundles and Intent extras. Reads convert between kinds: deep links
 * put every extra as a String, so getInt and getBoolean also read "12" or "true", and getString
 * reads numbers and booleans as text.
 */
public class BundleUtils {

    private static Object get(Bundle bundle, String key) {
        return bundle == null || key == null ? null : bundle.get(key);
    }

    private static Bundle extras(Intent intent) {
        return intent == null ? null : intent.getExtras();
    }

    public static String getString(Bundle bundle, String key, String def) {
        Object value = get(bundle, key);
        return value == null ? def : String.valueOf(value);
    }

    public static String getString(Intent intent, String key, String def) {
        return getString(extras(intent), key, def);
    }

    public static int getInt(Bundle bundle, String key, int def) {
        Object value = get(bundle, key);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        return value == null ? def : StringUtils.parseIntOr(value.toString(), def);
    }

    public static int getInt(Intent intent, String key, int def) {
        return getInt(extras(intent), key, def);
    }

    /**
     * A Boolean, a String "true"/"false" (any case) or "1"/"0", or a number (non-zero is true).
     */
    public static boolean getBoolean(Bundle bundle, String key, boolean def) {
        Object value = get(bundle, key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        if (value == null) return def;
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        return def;
    }

    public static boolean getBoolean(Intent intent, String key, boolean def) {
        return getBoolean(extras(intent), key, def);
    }

    public static void putString(Bundle bundle, String key, String value) {
        if (bundle != null) bundle.putString(key, value);
    }

    public static void putString(Intent intent, String key, String value) {
        if (intent != null) intent.putExtra(key, value);
    }

    public static void putInt(Bundle bundle, String key, int value) {
        if (bundle != null) bundle.putInt(key, value);
    }

    public static void putInt(Intent intent, String key, int value) {
        if (intent != null) intent.putExtra(key, value);
    }

    public static void putBoolean(Bundle bundle, String key, boolean value) {
        if (bundle != null) bundle.putBoolean(key, value);
    }

    public static void putBoolean(Intent intent, String key, boolean value) {
        if (intent != null) intent.putExtra(key, value);
    }

    /**
     * The value under the key as text, and whether the key is there at all.
     */
    public static BundleValue getStringValue(Bundle bundle, String key, String def) {
        BundleValue v = new BundleValue(get(bundle, key) != null);
        v.stringValue = getString(bundle, key, def);
        return v;
    }

    public static BundleValue getBooleanValue(Bundle bundle, String key, boolean def) {
        BundleValue v = new BundleValue(get(bundle, key) != null);
        v.boolValue = getBoolean(bundle, key, def);
        return v;
    }

    public static BundleValue getIntValue(Bundle bundle, String key, int def) {
        BundleValue v = new BundleValue(get(bundle, key) != null);
        v.intValue = getInt(bundle, key, def);
        return v;
    }

    /**
     * Puts the extra, as text, into the map under the same key when the intent has it.
     */
    public static void copyExtra(Intent intent, HashMap<String, String> map, String key) {
        copyExtra(extras(intent), map, key);
    }

    public static void copyExtra(Bundle bundle, HashMap<String, String> map, String key) {
        Object value = get(bundle, key);
        if (value != null && map != null) map.put(key, String.valueOf(value));
    }

    /**
     * The keys and values, for a log line: "{key=value, ...}".
     */
    public static String describe(Bundle bundle) {
        if (bundle == null) return "null";
        StringBuilder sb = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    public static String describe(Intent intent) {
        return intent == null ? "null" : intent + " " + describe(intent.getExtras());
    }

    /**
     * A value read from a Bundle together with whether its key was present.
     */
    public static class BundleValue {
        public final boolean present;
        public String stringValue;
        public boolean boolValue;
        public int intValue;

        BundleValue(boolean present) {
            this.present = present;
        }
    }
}
