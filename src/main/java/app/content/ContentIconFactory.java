package app.content;

import android.graphics.drawable.Drawable;

import app.access.CounterUtils;
import app.animation.ResourceUtils;
import model.Element;

/**
 * The pictures that stand for an element in lists: its icon by kind (channel, service, contact
 * group, department), and its status icon (new messages in it).
 */
public class ContentIconFactory {

    /**
     * The drawable name that stands for the element's kind.
     */
    private static String iconName(Element element) {
        if (element == null) return "vmg_empty";
        switch (element.getType()) {
            case Element.TYPE_CHANNEL:
                return "vmg_forums_blue";
            case Element.TYPE_SERVICE:
                return "vmg_main_menu_item_apps";
            case Element.TYPE_CONTACT_GROUP:
                return "vmg_contact_group_down";
            case Element.TYPE_DEPARTMENT:
                return "vmg_public_files_common_icon_yellow";
            case Element.TYPE_USER:
                return "vmg_search_contacts";
            default:
                return "vmg_empty";
        }
    }

    /**
     * The element's icon; framed draws it over the empty base picture (a square of the base icon
     * size), otherwise the picture itself.
     */
    public static Drawable createIcon(Element element, boolean framed) {
        String name = iconName(element);
        return ResourceUtils.getDrawable(framed ? "$user_image;@drawable;vmg_empty;" + name : "@drawable;" + name);
    }

    /**
     * The status icon: new messages in the element, otherwise the empty picture; small is half
     * the size (for list rows).
     */
    public static Drawable getStatusIcon(Element element, boolean large) {
        boolean unread = element != null && CounterUtils.getUnreadCount(element) > 0;
        String name = unread ? "vmg_new_messages" : "vmg_empty";
        return ResourceUtils.getDrawable(large ? "@drawable;" + name : "@drawable;" + name + "_scale=2");
    }
}
