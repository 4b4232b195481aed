package app.about;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.animation.PreferencesStore;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * The app's font settings: the typeface and the text sizes (in sp) that lists, messages and views
 * use. They are read from the "font_settings" preferences, where the font-adjustment screen stores
 * them; a missing or unreadable value gives the default.
 *
 * An instance is the font-adjustment screen's controller: for contacts (type 0: user, organisation
 * and group names), messages (1: text, date, line spacing) or marks (2: text, line spacing) it
 * shows the stored sizes with a preview, changes them with the -/+ buttons or typed values, and
 * saves them on "save" (or on leaving, after asking). Sizes go from 8 to 40 sp, the line spacing
 * from 0.5 to 3; a typed value outside that range is refused and nothing is saved.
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

    // ---- the font adjustment screen (controller side) ----

    static final float MIN_SIZE = 8f;
    static final float MAX_SIZE = 40f;
    static final float MIN_SPACING = 0.5f;
    static final float MAX_SPACING = 3f;
    private static final String[] TITLES = {"Шрифт: контакты", "Шрифт: сообщения", "Шрифт: пометки"};

    public interface OnFinishListener {
        void onFinish();
    }

    /**
     * One adjustable value: its key, its value field and buttons, and the preview texts it sizes
     * (or spaces, for the line spacing).
     */
    private class Setting implements View.OnClickListener, TextWatcher {
        final String key;
        final float def;
        final boolean spacing;
        final EditText valueText;
        final Button dec;
        final Button inc;
        final TextView[] previews;
        float stored;
        float value;

        Setting(String key, float def, boolean spacing, EditText valueText, Button dec, Button inc, TextView... previews) {
            this.key = key;
            this.def = def;
            this.spacing = spacing;
            this.valueText = valueText;
            this.dec = dec;
            this.inc = inc;
            this.previews = previews;
            if (dec != null) dec.setOnClickListener(this);
            if (inc != null) inc.setOnClickListener(this);
            if (valueText != null) valueText.addTextChangedListener(this);
        }

        float min() {
            return spacing ? MIN_SPACING : MIN_SIZE;
        }

        float max() {
            return spacing ? MAX_SPACING : MAX_SIZE;
        }

        void load() {
            stored = spacing ? getSpacingScale() : readSize(key, def);
            show(stored);
        }

        void show(float v) {
            value = v;
            if (valueText != null) valueText.setText(format(v));
            preview();
        }

        String format(float v) {
            return spacing ? String.format(java.util.Locale.US, "%.1f", v) : String.valueOf(Math.round(v));
        }

        /** The typed value, or NaN when it is not a number in the allowed range. */
        float typed() {
            if (valueText == null) return value;
            try {
                float v = Float.parseFloat(valueText.getText().toString().trim().replace(',', '.'));
                return (v >= min() && v <= max()) ? v : Float.NaN;
            } catch (NumberFormatException e) {
                return Float.NaN;
            }
        }

        void preview() {
            for (TextView tv : previews) {
                if (tv == null) continue;
                if (spacing) tv.setLineSpacing(0f, value);
                else ViewUtils.setTextSize(tv, value);
            }
        }

        @Override
        public void onClick(View v) {
            float step = spacing ? 0.1f : 1f;
            float next = Math.round((value + (v == inc ? step : -step)) * 10f) / 10f;
            show(Math.max(min(), Math.min(max(), next)));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            float v = typed();
            if (!Float.isNaN(v) && v != value) {
                value = v;
                preview();
            }
        }
    }

    private Activity activity;
    private int type;
    private OnFinishListener finishListener;
    private final ArrayList<Setting> settings = new ArrayList<>();

    public FontSettings(Activity activity, int type, OnFinishListener finishListener) {
        this.activity = activity;
        this.type = type;
        this.finishListener = finishListener;
    }

    public void bindViews(LinearLayout contactsMainLayout, TextView contactUserName, TextView contactOrgName,
                          TextView contactGroupName, ImageView contactGroupIcon, Button contactsUserSizeDecBtn,
                          Button contactsUserSizeIncBtn, Button contactsOrgSizeDecBtn, Button contactsOrgSizeIncBtn,
                          Button contactsGroupSizeDecBtn, Button contactsGroupSizeIncBtn, LinearLayout messagesMainLayout,
                          LinearLayout msgLayout, TextView messagesText, TextView messagesDate, Button textSizeDecBtn,
                          Button textSizeIncBtn, Button messagesDateSizeDecBtn, Button messagesDateSizeIncBtn,
                          Button lineSpacingDecBtn, Button lineSpacingIncBtn, LinearLayout marksMainLayout,
                          TextView marksText, Button saveBtn, Button cancelBtn, EditText contactsUserSizeValueText,
                          EditText contactsOrgSizeValueText, EditText contactsGroupSizeValueText,
                          EditText messagesTextSizeValueText, EditText messagesDateSizeValueText,
                          EditText messagesLineSpacingValueText, EditText marksTextSizeValueText,
                          EditText marksLineSpacingValueText) {
        if (type == 0) {
            if (contactGroupIcon != null) {
                contactGroupIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_contact_group_down"));
            }
            settings.add(new Setting(KEY_MAIN_TEXT_SIZE, 17f, false, contactsUserSizeValueText, contactsUserSizeDecBtn,
                    contactsUserSizeIncBtn, contactUserName));
            settings.add(new Setting(KEY_SECONDARY_TEXT_SIZE, 14f, false, contactsOrgSizeValueText, contactsOrgSizeDecBtn,
                    contactsOrgSizeIncBtn, contactOrgName));
            settings.add(new Setting(KEY_TEXT_SIZE, 16f, false, contactsGroupSizeValueText, contactsGroupSizeDecBtn,
                    contactsGroupSizeIncBtn, contactGroupName));
        } else if (type == 1) {
            settings.add(new Setting(KEY_MESSAGE_SIZE, 16f, false, messagesTextSizeValueText, textSizeDecBtn,
                    textSizeIncBtn, messagesText));
            settings.add(new Setting(KEY_SMALL_SIZE, 12f, false, messagesDateSizeValueText, messagesDateSizeDecBtn,
                    messagesDateSizeIncBtn, messagesDate));
            settings.add(new Setting(KEY_SPACING_SCALE, 1f, true, messagesLineSpacingValueText, lineSpacingDecBtn,
                    lineSpacingIncBtn, messagesText));
        } else if (type == 2) {
            settings.add(new Setting(KEY_TEXT_SIZE, 16f, false, marksTextSizeValueText, textSizeDecBtn, textSizeIncBtn,
                    marksText));
            settings.add(new Setting(KEY_SPACING_SCALE, 1f, true, marksLineSpacingValueText, lineSpacingDecBtn,
                    lineSpacingIncBtn, marksText));
        }
        if (saveBtn != null) {
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (save()) finishListener.onFinish();
                }
            });
        }
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishListener.onFinish();
                }
            });
        }
    }

    /**
     * Shows the stored values.
     */
    public void start() {
        for (Setting s : settings) s.load();
    }

    public String getActionBarTitle() {
        return type >= 0 && type < TITLES.length ? TITLES[type] : TITLES[0];
    }

    /**
     * Stores the values when all of them are valid; otherwise says which one is not and stores
     * nothing.
     */
    boolean save() {
        for (Setting s : settings) {
            if (Float.isNaN(s.typed())) {
                Toast.makeText(activity, String.format("Недопустимое значение «%s»: от %s до %s",
                        s.valueText.getText(), s.format(s.min()), s.format(s.max())), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        for (Setting s : settings) {
            s.value = s.typed();
            PreferencesStore.putString(PREFS_GROUP, s.key, s.format(s.value), true);
            s.stored = s.value;
        }
        Toast.makeText(activity, "Сохранено", Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Back with unsaved changes asks whether to save them (true: the press is handled here).
     */
    public boolean handleBackPressed() {
        boolean changed = false;
        for (Setting s : settings) {
            float v = s.typed();
            changed |= Float.isNaN(v) || Math.abs(v - s.stored) > 0.001f;
        }
        if (!changed || !(activity instanceof androidx.appcompat.app.AppCompatActivity)) {
            return false;
        }
        DialogActivity.showDialog((androidx.appcompat.app.AppCompatActivity) activity,
                new MessageDialog("Шрифт", "Сохранить изменения?", MessageDialog.BUTTON_YES, MessageDialog.BUTTON_NO),
                new MessageDialog.AlertDialogListener() {
                    @Override
                    public void onDialogResult(MessageDialog dialog, int button) {
                        if (button == MessageDialog.BUTTON_YES) {
                            if (save()) finishListener.onFinish();
                        } else if (button == MessageDialog.BUTTON_NO) {
                            finishListener.onFinish();
                        }
                    }
                }, false);
        return true;
    }
}
