package app.about;

import android.graphics.Typeface;

import app.animation.PreferencesStore;

/**
 * The app's font settings: the typeface and the text sizes (in sp) that lists, messages and views
 * use. They are read from the "font_settings" preferences, where the font-adjustment screen stores
 * them; a missing or unreadable value gives the default.
 */
public class FontSettings {
    public static final String PREFS_GROUP = "font_settings";

    public static final String KEY_FONT_NAME = "font_name";
    public static final String KEY_TEXT_SIZE = "text_size";
    public static final String KEY_MAIN_TEXT_SIZE = "main_text_size";
    public static final String KEY_SECONDARY_TEXT_SIZE = "secondary_text_size";
    public static final String KEY_MESSAGE_SIZE = "message_size";
    public static final String KEY_SMALL_SIZE = "small_size";
    public static final String KEY_TITLE_TEXT_SIZE = "title_text_size";
    public static final String KEY_SUBTITLE_TEXT_SIZE = "subtitle_text_size";
    public static final String KEY_SPACING_SCALE = "spacing_scale";

    public static final String DEFAULT_FONT_NAME = "sans-serif";

    /** Typeface of ordinary text. */
    public static Typeface getTextFont() {
        return Typeface.create(getFontName(), Typeface.NORMAL);
    }

    /** Typeface of titles: the text font in bold. */
    public static Typeface getTitleFont() {
        return Typeface.create(getFontName(), Typeface.BOLD);
    }

    /** Base text size of the app's views and dialogs. */
    public static float getTextSize() {
        return readSize(KEY_TEXT_SIZE, 16f);
    }

    /** First line of a list row (contact or service name). */
    public static float getMainTextSize() {
        return readSize(KEY_MAIN_TEXT_SIZE, 17f);
    }

    /** Second line of a list row (organisation, parent, element name). */
    public static float getSecondaryTextSize() {
        return readSize(KEY_SECONDARY_TEXT_SIZE, 14f);
    }

    /** Text of a message. */
    public static float getMessageSize() {
        return readSize(KEY_MESSAGE_SIZE, 16f);
    }

    /** Dates, file sizes and other small text next to messages. */
    public static float getSmallSize() {
        return readSize(KEY_SMALL_SIZE, 12f);
    }

    /** Titles (action bar, list item titles, original author). */
    public static float getTitleTextSize() {
        return readSize(KEY_TITLE_TEXT_SIZE, 18f);
    }

    /** Subtitles under a title (status lines, descriptions). */
    public static float getSubtitleTextSize() {
        return readSize(KEY_SUBTITLE_TEXT_SIZE, 14f);
    }

    /** Line spacing multiplier of mark texts. */
    public static float getSpacingScale() {
        return readSize(KEY_SPACING_SCALE, 1f);
    }

    private static String getFontName() {
        String name = PreferencesStore.getString(PREFS_GROUP, KEY_FONT_NAME, "", true);
        return (name == null || name.trim().length() == 0) ? DEFAULT_FONT_NAME : name.trim();
    }

    private static float readSize(String key, float def) {
        String value = PreferencesStore.getString(PREFS_GROUP, key, "", true);
        if (value == null || value.trim().length() == 0) {
            return def;
        }
        try {
            float size = Float.parseFloat(value.trim());
            return size > 0 ? size : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
