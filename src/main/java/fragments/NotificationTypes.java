package fragments;

import notifications.NotificationCategory;

/**
 * Screen keys of the notification folders (what NotificationResponseActivity tracks as open).
 */
public class NotificationTypes {
    public static String getTypeKey(NotificationCategory category) {
        return "notifications:" + category.key;
    }
}
