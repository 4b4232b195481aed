package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.about.FontSettings;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import model.Element;

/**
 * Rows of a small popup menu built in code: an icon and a title, tagged with their MenuRow.
 */
public class MenuBuilder {

    /**
     * One row: its title, its type (what the caller does with it), whether it is checked, its
     * icon spec, and the element it is about.
     */
    public static class MenuRow {
        public final String title;
        public final int type;
        public final boolean checked;
        public final String icon;
        public Element element = null;

        public MenuRow(String title, int type, boolean checked, String icon) {
            this.title = title;
            this.type = type;
            this.checked = checked;
            this.icon = icon;
        }
    }

    /**
     * The view of a row; a tap reaches listener with the row's view (tag = the row).
     */
    public static View createView(Context context, MenuRow row, View.OnClickListener listener) {
        if (context == null || row == null) return null;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = ViewUtils.dpToPx(8f, context);
        layout.setPadding(pad, pad, pad * 2, pad);
        if (row.icon != null) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(ResourceUtils.getDrawable(row.icon));
            layout.addView(icon);
        }
        TextView title = new TextView(context);
        title.setText(row.title);
        title.setTextColor(Color.WHITE);
        title.setPadding(pad, 0, 0, 0);
        ViewUtils.setTextSize(title, FontSettings.getTextSize());
        layout.addView(title);
        if (row.checked) {
            ImageView tick = new ImageView(context);
            tick.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_tick"));
            layout.addView(tick);
        }
        layout.setTag(row);
        layout.setClickable(true);
        layout.setOnClickListener(listener);
        return layout;
    }
}
