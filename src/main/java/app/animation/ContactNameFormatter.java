package app.animation;

import app.element.BlacklistUser;
import model.Element;

/**
 * The texts a list shows for an element: its display name and its status line.
 */
public class ContactNameFormatter {

    /**
     * The element's name; an element without one is named by its kind and id ("Пользователь 8").
     */
    public static String format(Element e) {
        if (e == null) {
            return "";
        }
        String name = e.getName() == null ? "" : e.getName().trim();
        if (name.length() > 0) {
            return name;
        }
        switch (e.getType()) {
            case Element.TYPE_USER:
                return "Пользователь " + e.getId();
            case Element.TYPE_CONTACT_GROUP:
                return "Группа " + e.getId();
            case Element.TYPE_CHANNEL:
                return "Канал " + e.getId();
            default:
                return Element.formatParam(e.getType(), e.getId());
        }
    }

    /**
     * A user's status line: the status the user set, else "в сети" / "не в сети"; the blocked
     * mark for a blocked user. Other elements have none.
     */
    public static String getStatusText(Element e) {
        if (!(e instanceof BlacklistUser)) {
            return "";
        }
        BlacklistUser user = (BlacklistUser) e;
        if (user.isBlocked()) {
            return "заблокирован";
        }
        if (user.getStatus().length() > 0) {
            return user.getStatus();
        }
        return user.isOnline() ? "в сети" : "не в сети";
    }

    /** A formatted line of text. */
    public static class Line {
        public final String text;

        public Line(String text) {
            this.text = text;
        }
    }

    /**
     * The second line of a service row: the element's status (its department or state), else the
     * name of its parent (the channel it belongs to), else def. element may be null.
     */
    public static Line format(Element element, Element parent, String def) {
        if (element != null && element.getStatus().trim().length() > 0) {
            return new Line(element.getStatus().trim());
        }
        if (parent != null) {
            return new Line(format(parent));
        }
        return new Line(def);
    }
}
