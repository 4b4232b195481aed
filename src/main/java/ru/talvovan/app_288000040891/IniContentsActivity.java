package ru.talvovan.app_288000040891;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import app.about.FontSettings;
import app.animation.AppSettings;
import app.animation.ConnectivityUtils;
import app.animation.ViewUtils;

/**
 * Developer screen (from the font test): the app's ini settings, i.e. every preferences section
 * with its keys and values; passwords and tokens are masked.
 */
public class IniContentsActivity extends BaseActivity {
    /** Keys of the settings file that hold the account and the servers; clearing keeps them. */
    private static final String[] ACCOUNT_KEYS = {"auth_", "home_", AppSettings.KEY_SERVER_URL, ConnectivityUtils.KEY_WEBDAV_URL,
            "account_title"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ini_contents);
        TextView text = findViewById(R.id.iniContentsText);
        ViewUtils.applyTextStyle(text, this);
        text.setText(describe(this));
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        setActionBarTitle("INI-настройки");
        refreshOptionsMenu();
    }

    /**
     * The names of the preferences sections: those stored on disk and those the app always uses.
     */
    public static TreeSet<String> listSections(Context context) {
        TreeSet<String> sections = new TreeSet<>();
        sections.add(AppSettings.PREFS_FILE);
        sections.add(FontSettings.PREFS_GROUP);
        sections.add("fonttests");
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.endsWith(".xml")) {
                    sections.add(name.substring(0, name.length() - 4));
                }
            }
        }
        return sections;
    }

    /**
     * "[section]" lines, each followed by its "key=value" lines in key order.
     */
    static String describe(Context context) {
        StringBuilder out = new StringBuilder();
        for (String section : listSections(context)) {
            Map<String, ?> all = context.getSharedPreferences(section, Context.MODE_PRIVATE).getAll();
            out.append('[').append(section).append("]\n");
            for (Map.Entry<String, ?> e : new TreeMap<String, Object>(all).entrySet()) {
                String key = e.getKey();
                boolean secret = key.contains("pwd") || key.contains("token");
                out.append(key).append('=').append(secret ? "***" : String.valueOf(e.getValue())).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * Clears the ini settings: every section, except the account and server keys of the settings
     * file. Returns the number of keys removed.
     */
    public static int clearSettings(Context context) {
        int removed = 0;
        for (String section : listSections(context)) {
            SharedPreferences prefs = context.getSharedPreferences(section, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (section.equals(AppSettings.PREFS_FILE) && isAccountKey(key)) {
                    continue;
                }
                editor.remove(key);
                removed++;
            }
            editor.commit();
        }
        return removed;
    }

    private static boolean isAccountKey(String key) {
        for (String k : ACCOUNT_KEYS) {
            if (key.startsWith(k)) {
                return true;
            }
        }
        return false;
    }
}
