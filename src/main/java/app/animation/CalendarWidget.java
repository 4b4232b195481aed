package app.animation;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.talvovan.app_288000040891.BaseActivity;

/**
 * A month calendar drawn into a LinearLayout: the month with arrows to the previous and next
 * month, the weekday names (Monday first) and six week rows. Tapping a day selects it and tells
 * the listener; the selected day is also what getSelectedMillis returns.
 */
public class CalendarWidget {

    public interface OnDateChosenListener {
        void onDateChosen(int year, int month, int day);
    }

    private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
            "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    private static final String[] WEEKDAYS = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
    private static final int SELECTED_COLOR = Color.parseColor("#1565C0");

    private BaseActivity activity;
    private LinearLayout host;
    private OnDateChosenListener listener;
    /** Local midnight of the selected day. */
    private final Calendar selected = Calendar.getInstance();
    /** The first day of the month shown. */
    private final Calendar shown = Calendar.getInstance();

    public CalendarWidget() {
        setSelectedMillis(System.currentTimeMillis());
    }

    /**
     * Draws the calendar into host (its views are replaced), showing the selected day's month.
     */
    public void attach(BaseActivity activity, LinearLayout host, OnDateChosenListener listener) {
        this.activity = activity;
        this.host = host;
        this.listener = listener;
        host.setOrientation(LinearLayout.VERTICAL);
        draw();
    }

    /**
     * Local midnight of the selected day, in milliseconds.
     */
    public long getSelectedMillis() {
        return selected.getTimeInMillis();
    }

    /**
     * Selects the day of this moment and shows its month.
     */
    public void setSelectedMillis(long millis) {
        selected.setTimeInMillis(millis);
        selected.set(Calendar.HOUR_OF_DAY, 0);
        selected.set(Calendar.MINUTE, 0);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        shown.setTimeInMillis(selected.getTimeInMillis());
        shown.set(Calendar.DAY_OF_MONTH, 1);
        draw();
    }

    private void draw() {
        if (host == null || activity == null) return;
        host.removeAllViews();
        LinearLayout header = row();
        header.addView(cell("<", v -> moveMonth(-1)));
        TextView title = cell(MONTHS[shown.get(Calendar.MONTH)] + " " + shown.get(Calendar.YEAR), null);
        ((LinearLayout.LayoutParams) title.getLayoutParams()).weight = 5;
        header.addView(title);
        header.addView(cell(">", v -> moveMonth(1)));
        host.addView(header);

        LinearLayout names = row();
        for (String name : WEEKDAYS) names.addView(cell(name, null));
        host.addView(names);

        Calendar day = (Calendar) shown.clone();
        // back to the Monday on or before the first of the month
        day.add(Calendar.DAY_OF_YEAR, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        for (int week = 0; week < 6; week++) {
            LinearLayout line = row();
            for (int i = 0; i < 7; i++) {
                final int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH), d = day.get(Calendar.DAY_OF_MONTH);
                TextView cell = cell(String.valueOf(d), v -> choose(y, m, d));
                if (m != shown.get(Calendar.MONTH)) cell.setTextColor(Color.GRAY);
                if (day.getTimeInMillis() == selected.getTimeInMillis()) {
                    cell.setBackgroundColor(SELECTED_COLOR);
                    cell.setTextColor(Color.WHITE);
                }
                line.addView(cell);
                day.add(Calendar.DAY_OF_YEAR, 1);
            }
            host.addView(line);
        }
    }

    private void moveMonth(int delta) {
        shown.add(Calendar.MONTH, delta);
        draw();
    }

    private void choose(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        setSelectedMillis(c.getTimeInMillis());
        if (listener != null) listener.onDateChosen(year, month, day);
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView cell(String text, View.OnClickListener click) {
        TextView cell = new TextView(activity);
        ViewUtils.applyTextStyle(cell, activity);
        cell.setTextColor(Color.BLACK);
        cell.setGravity(Gravity.CENTER);
        int pad = ViewUtils.dpToPx(4, activity);
        cell.setPadding(0, pad, 0, pad);
        cell.setText(text);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (click != null) cell.setOnClickListener(click);
        return cell;
    }
}
