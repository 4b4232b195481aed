package app.contacts;

import java.util.ArrayList;

import model.Element;

/**
 * The elements of one kind the account holds, in the server's order: the contact groups
 * (ElementFactory.getContactList(-1)) or the users of a list.
 */
public class ContactList {
    private final ArrayList<Element> items = new ArrayList<>();

    public synchronized void set(ArrayList<? extends Element> list) {
        items.clear();
        items.addAll(list);
    }

    /**
     * Appends a copy of the list to target.
     */
    public synchronized void fill(ArrayList<Element> target) {
        target.addAll(items);
    }

    public synchronized Element findById(int id) {
        for (Element e : items) {
            if (e.getId() == id) return e;
        }
        return null;
    }

    public synchronized int size() {
        return items.size();
    }
}
