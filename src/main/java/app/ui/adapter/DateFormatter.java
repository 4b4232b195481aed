package app.ui.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

import app.animation.ResourceUtils;
import app.text.StringUtils;
import model.Element;

/**
 * One row of a marks list (MarkListAdapter): a mark, a folder, the folder-up row or the action
 * row, with the texts and icon it shows. Times are Unix seconds. Also makes the subtitle of a
 * mark's screen (getAlarmText).
 */
public class DateFormatter {
    public boolean isAction;
    public boolean isFolder;
    public boolean isFolderUp;
    public int elementType;
    public int elementId;
    public int flag;
    public Element element;

    public String title = "";
    public int date;
    public int reminderTime;
    public String reminderText = "";
    public String iconSpec = "";
    public int color = Color.TRANSPARENT;

    /**
     * The line under "Пометка" on a mark's screen: the marked element's name, with the number of
     * the linked message when there is one.
     */
    public static String getAlarmText(Element element, int linkedId) {
        if (element == null) return "";
        String name = StringUtils.orDefault(element.getName(), "");
        return linkedId > 0 ? String.format("%s, №%d", name, linkedId) : name;
    }

    public int getColor() {
        return color;
    }

    /**
     * The reminder's state: -1 none, 0 set for later, 1 due (time reached; the clock is animated).
     */
    public int getAlarmState() {
        if (reminderTime <= 0) return -1;
        return reminderTime <= System.currentTimeMillis() / 1000L ? 1 : 0;
    }

    public Drawable getIcon() {
        return ResourceUtils.getDrawable(iconSpec);
    }

    public CharSequence getDateText() {
        return date > 0 ? StringUtils.formatDate(date, true) : "";
    }

    public CharSequence getReminderText() {
        if (reminderTime <= 0) return StringUtils.orDefault(reminderText, "");
        String when = StringUtils.formatDate(reminderTime, true);
        return StringUtils.isEmpty(reminderText) ? when : when + " " + reminderText;
    }

    /**
     * The title in the list's font size (size, px) where it differs from the view's textSize.
     */
    public CharSequence getTitle(float size, float textSize, TextPaint paint) {
        SpannableString s = new SpannableString(StringUtils.orDefault(title, ""));
        if (size > 0 && Math.round(size) != Math.round(textSize)) {
            s.setSpan(new AbsoluteSizeSpan(Math.round(size)), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }

    /**
     * The name of the element the mark belongs to.
     */
    public String getElementText() {
        return element == null ? "" : StringUtils.orDefault(element.getName(), "");
    }
}
