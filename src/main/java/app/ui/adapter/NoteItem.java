package app.ui.adapter;

import app.text.StringUtils;

/**
 * One stored version of a note in its archive: when it was saved (epoch seconds), the note's
 * name then and its text.
 */
public class NoteItem {
    public final int date;
    public final String name;
    public final String text;

    public NoteItem(int date, String name, String text) {
        this.date = date;
        this.name = name;
        this.text = text;
    }

    public CharSequence getDate() {
        return StringUtils.formatDate(date, true);
    }
}
