package app.item;

import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The entries of the services tab.
 */
public class AppItems {

    /**
     * One service of the account: the element it stands for (itemId = its type, groupId = its id;
     * type -3 is an entry into a section of the app itself), its name, the page it starts with and
     * the addresses that stay in the app, its priority (higher first) and the user's manual order.
     * An entry with an action runs it instead of opening a page.
     */
    public static class AppItem {
        public int itemId;
        public int groupId;
        public String name = "";
        public String startUrl = "";
        public String ownUrls = "";
        public int priority = 0;
        public int sortOrder = 0;
        public BaseActivity.ServiceAction action = null;
        /** The element whose channel the service belongs to, or null. */
        public Element forum = null;

        public AppItem(int itemId, int groupId) {
            this.itemId = itemId;
            this.groupId = groupId;
        }

        public String getDisplayName() {
            return name == null ? "" : name;
        }

        @Override
        public String toString() {
            return String.format("AppItem %d:%d \"%s\" url=%s prio=%d order=%d", itemId, groupId, getDisplayName(), startUrl,
                    priority, sortOrder);
        }
    }
}
