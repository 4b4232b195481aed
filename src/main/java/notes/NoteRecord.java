package notes;

import android.database.Cursor;

import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import model.Element;

/**
 * One note as the notes desktop shows it: its id, format and subtype, its name (text, shown as
 * title under the icon) and its element (record). Formats: 0 text, 1 link (opens its address),
 * 2 drawing (not supported here); subtype 0 is the plain kind of each.
 */
public class NoteRecord {
    public static final int FORMAT_TEXT = 0;
    public static final int FORMAT_LINK = 1;
    public static final int FORMAT_DRAWING = 2;

    public final int id;
    public final int format;
    public final int subtype;
    public final String text;
    public String title;
    /** The note's element (Element.Note of type -10). */
    public Element.Note record;

    public NoteRecord(int id, int format, int subtype, String text) {
        this.id = id;
        this.format = format;
        this.subtype = subtype;
        this.text = text == null ? "" : text;
        this.title = this.text;
        this.record = id >= 0 ? (Element.Note) ElementFactory.create(id, Element.TYPE_NOTE) : null;
    }

    /** E.g. "note=12 (текст) Планы", for the log. */
    public String describe() {
        return String.format("note=%d (%s) %s", id, formatName(format), text);
    }

    /** The drawable spec of the note's icon on the desktop. */
    public String iconPath() {
        if (!isSupported(format, subtype)) return "@drawable;vmg_empty";
        return isLinkable(format, subtype) ? "@drawable;vmg_public_files_common_icon_yellow" : "@drawable;vmg_pencil";
    }

    /**
     * The note's body: what its screen saved (as is, mode 1), else the stored form from the notes
     * table ("" when the note is not stored).
     */
    public static String getText(int id) {
        Element known = ElementFactory.getElement(id, Element.TYPE_NOTE);
        if (known instanceof Element.Note && ((Element.Note) known).mode == 1) return ((Element.Note) known).storedText;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.NoteQueries.byId(id));
            return c.moveToFirst() ? c.getString(8) : "";
        } catch (Exception e) {
            Logger.logException(e);
            return "";
        } finally {
            if (c != null) c.close();
        }
    }

    public static boolean isSupported(int format, int subtype) {
        return (format == FORMAT_TEXT || format == FORMAT_LINK) && subtype == 0;
    }

    /** True for notes that open an address instead of a text. */
    public static boolean isLinkable(int format, int subtype) {
        return format == FORMAT_LINK;
    }

    public static String formatName(int format) {
        switch (format) {
            case FORMAT_TEXT:
                return "текст";
            case FORMAT_LINK:
                return "ссылка";
            case FORMAT_DRAWING:
                return "рисунок";
            default:
                return "№" + format;
        }
    }

    /** The address a link note opens ("" when the note is not known). */
    public static String buildUrl(int id) {
        Element note = ElementFactory.create(id, Element.TYPE_NOTE);
        return note instanceof Element.Note ? ((Element.Note) note).getUrl() : "";
    }
}
