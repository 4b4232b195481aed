/*
 * Reads and writes single values in a named SharedPreferences file of the application context.
 * open finds the file, read fetches the raw stored object so each typed getter can convert
 * whatever kind was stored, and each putter edits and hands the editor to save. While the
 * application has no context, reads return the default and writes do nothing.
 */
package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import app.text.StringUtils;
import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * Values kept in the application's SharedPreferences, one preferences file per section. Reads
 * convert between kinds, so a value put as a float reads back with getString. The last argument,
 * shared, opens the file for several processes (the app's services read it too); such writes are
 * committed at once.
 */
public class PreferencesStore {

    private static SharedPreferences open(String section, boolean shared) {
        Context context = ApplicationCustom.getContext();
        if (context == null) return null;
        return context.getSharedPreferences(section, shared ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    private static Object read(String section, String key, boolean shared) {
        SharedPreferences prefs = open(section, shared);
        // getAll returns the value whatever kind it was stored as, so the getters can convert it
        // rather than fail when a float is read as a string.
        return prefs == null ? null : prefs.getAll().get(key);
    }

    private static void save(SharedPreferences.Editor editor, boolean shared) {
        // commit writes to disk before returning, so another process reading next sees the value;
        // apply writes in the background.
        if (shared) editor.commit();
        else editor.apply();
    }

    public static String getString(String section, String key, String def, boolean shared) {
        Object value = read(section, key, shared);
        return value == null ? def : String.valueOf(value);
    }

    public static int getInt(String section, String key, int def, boolean shared) {
        Object value = read(section, key, shared);
        // Numbers of any kind are truncated, e.g. a stored float 2.7 gives 2; any other value goes
        // through its text.
        if (value instanceof Number) return ((Number) value).intValue();
        return value == null ? def : StringUtils.parseIntOr(value.toString(), def);
    }

    public static boolean getBoolean(String section, String key, boolean def, boolean shared) {
        Object value = read(section, key, shared);
        if (value instanceof Boolean) return (Boolean) value;
        if (value == null) return def;
        String s = value.toString().trim();
        // After trimming, only "true" or "false" in any case, "1" and "0" are recognised; e.g.
        // "yes" gives def.
        if (s.equalsIgnoreCase("true") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return false;
        return def;
    }

    public static void putString(String section, String key, String value, boolean shared) {
        SharedPreferences prefs = open(section, shared);
        if (prefs != null) save(prefs.edit().putString(key, value), shared);
    }

    public static void putBoolean(String section, String key, boolean value, boolean shared) {
        SharedPreferences prefs = open(section, shared);
        if (prefs != null) save(prefs.edit().putBoolean(key, value), shared);
    }

    public static void putFloat(String section, String key, float value, boolean shared) {
        SharedPreferences prefs = open(section, shared);
        if (prefs != null) save(prefs.edit().putFloat(key, value), shared);
    }
}
