package app.access;

import java.util.HashMap;

import model.Element;

/**
 * Unread and mention counters per element (a user's conversation, a channel's feed), as the
 * connection last reported them. A service counts its channel's.
 */
public class CounterUtils {
    /** Unread items per element. */
    public static final HashMap<Element, Integer> unreadCounts = new HashMap<>();
    /** Unread mentions of the account per element. */
    public static final HashMap<Element, Integer> mentionCounts = new HashMap<>();

    public static synchronized void setCounts(Element e, int unread, int mentions) {
        unreadCounts.put(e, unread);
        mentionCounts.put(e, mentions);
    }

    public static int getUnreadCount(Element e) {
        return count(unreadCounts, feedOf(e));
    }

    public static int getMentionsCount(Element e) {
        return count(mentionCounts, feedOf(e));
    }

    private static synchronized int count(HashMap<Element, Integer> counts, Element e) {
        Integer n = e == null ? null : counts.get(e);
        return n == null ? 0 : n;
    }

    /**
     * The element whose feed stands for e: a service's channel (the one the services table keeps
     * for it), else e itself.
     */
    private static Element feedOf(Element e) {
        Element forum = e != null && e.getType() == Element.TYPE_SERVICE ? apps.AppRegistry.getForum(e) : null;
        return forum != null ? forum : e;
    }

    /**
     * The element's unread count, plus its children's when withChildren is set.
     */
    public static int getCount(Element e, boolean withChildren) {
        int n = getUnreadCount(e);
        if (withChildren && e != null) {
            for (Element child : e.getChildren()) n += getUnreadCount(child);
        }
        return n;
    }

    public static int getTotalMentionsCount(Element e, boolean withChildren) {
        int n = getMentionsCount(e);
        if (withChildren && e != null) {
            for (Element child : e.getChildren()) n += getMentionsCount(child);
        }
        return n;
    }

    /**
     * Sums a counter map over the elements of one kind: users (type 2) or, with users false, all
     * the others (channels, groups, services).
     */
    public static synchronized int sum(HashMap<Element, Integer> counts, boolean users) {
        int n = 0;
        for (java.util.Map.Entry<Element, Integer> entry : counts.entrySet()) {
            if ((entry.getKey().getType() == Element.TYPE_USER) == users) n += entry.getValue();
        }
        return n;
    }

    /**
     * How many non-user elements have (withUnread) or have not (!withUnread) unread items.
     */
    public static synchronized int countElements(boolean withUnread) {
        int n = 0;
        for (java.util.Map.Entry<Element, Integer> entry : unreadCounts.entrySet()) {
            if (entry.getKey().getType() != Element.TYPE_USER && (entry.getValue() > 0) == withUnread) n++;
        }
        return n;
    }

    /**
     * Marks the element's feed (a service's: its channel's) read on the server; the counters
     * follow the server's answer.
     */
    public static void markAllAsRead(Element e) {
        ClientUtils.markAllRead(feedOf(e));
    }
}
