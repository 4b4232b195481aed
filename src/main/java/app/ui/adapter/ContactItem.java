package app.ui.adapter;

/**
 * One row of ContactListAdapter: a user found in the directory (userId, type, name, company,
 * picture key and drawable name, blocked), or the "Ещё" row (isMore) that fetches further rows.
 * An external user is not kept as an element; the row's own fields are shown.
 */
public class ContactItem {
    public boolean isMore = false;
    public boolean isExternal = false;
    public boolean blocked = false;
    public int userId = -1;
    public int type = model.Element.TYPE_USER;
    public String name = "";
    public String company = "";
    public String iconKey = "";
    public String iconName = "";
}
