package app.element;

import org.json.JSONObject;

/**
 * One entry of the services tab in forum mode: a channel (itemId = its type, groupId = its id)
 * with its title, description and the page it opens with.
 */
public class ForumItem {
    private final int itemId;
    private final int groupId;
    private final String title;
    private final String description;
    private final String startUrl;

    public ForumItem(int itemId, int groupId, String title, String description, String startUrl) {
        this.itemId = itemId;
        this.groupId = groupId;
        this.title = title;
        this.description = description;
        this.startUrl = startUrl;
    }

    /**
     * From the server's JSON: forum_class, forum_id, title, description, url.
     */
    public static ForumItem fromJson(JSONObject o) {
        return new ForumItem(o.optInt("forum_class", -1), o.optInt("forum_id", -1), o.optString("title"),
                o.optString("description"), o.optString("url"));
    }

    public int getItemId() {
        return itemId;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartUrl() {
        return startUrl;
    }

    @Override
    public String toString() {
        return String.format("ForumItem %d:%d \"%s\" url=%s", itemId, groupId, title, startUrl);
    }
}
