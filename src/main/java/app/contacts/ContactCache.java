package app.contacts;

import java.util.ArrayList;
import java.util.Collection;

import app.animation.Logger;
import app.element.ElementFactory;
import model.Element;

/**
 * The contacts tab's copy of the contact groups, in the account's order, each with its users as
 * children; rebuilt from ElementFactory when the contacts change.
 */
public class ContactCache {
    private final ArrayList<Element> items = new ArrayList<>();

    /**
     * Reads the contact groups again; tag says who asked (for the log).
     */
    public void rebuild(String tag) {
        ArrayList<Element> groups = new ArrayList<>();
        ElementFactory.getContactList(Element.TYPE_CONTACT_GROUP).fill(groups);
        items.clear();
        for (Element g : groups) {
            if (g != null && !g.isHidden()) items.add(g);
        }
        Logger.debug("CONTACTS_CHECK", "rebuild " + tag + ": " + items.size() + " groups");
    }

    public Collection<Element> getItems() {
        return items;
    }
}
