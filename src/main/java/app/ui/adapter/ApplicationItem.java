package app.ui.adapter;

import app.element.ElementFactory;
import model.Element;

/**
 * A row of the add-service lists: a service the account can add (its element's id and type, name
 * and the department it belongs to), or the "More" row that loads the next page.
 */
public class ApplicationItem {
    public boolean isMore = false;
    private final int id;
    private final int type;
    private final String name;
    private final String parentName;
    private final Element element;

    public ApplicationItem(int id, int type, String name, String parentName) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.parentName = parentName;
        this.element = ElementFactory.getElement(id, type);
    }

    /** The "More" row. */
    public static ApplicationItem more() {
        ApplicationItem item = new ApplicationItem(-1, -1, "", "");
        item.isMore = true;
        return item;
    }

    /** The service's element when the account already knows it, else null. */
    public Element getElement() {
        return element;
    }

    /** The key the row's icon is cached under. */
    public String getIconKey() {
        return "application:" + Element.formatParam(type, id);
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getParentName() {
        return parentName;
    }
}
