package notifications;

/**
 * The folders of service notifications, by their captions: important ones, ones that need an
 * answer, and all.
 */
public enum NotificationCategory {
    IMPORTANT("Важные", "important"),
    ANSWER("Нужен ответ", "answer"),
    ALL("Все", "all");

    public final String caption;
    public final String key;

    NotificationCategory(String caption, String key) {
        this.caption = caption;
        this.key = key;
    }

    /**
     * The folder with this caption; an unknown or empty caption is ALL.
     */
    public static NotificationCategory fromName(String name) {
        for (NotificationCategory c : values()) {
            if (c.caption.equals(name)) return c;
        }
        return ALL;
    }
}
