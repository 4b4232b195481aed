package core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

import java.util.Map;

import app.animation.AppSettings;
import app.animation.ListenerRegistry;
import app.animation.Logger;
import app.element.ElementFactory;
import app.text.StringUtils;
import controllers.SettingsController;
import model.Element;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.NotificationResponseReceiver;
import settings.AppState;

/**
 * Push messages: the Firebase token (kept in the settings, registered with the server by action
 * push_token) and the messages it brings. A message's data: type (the notification object type
 * NotificationResponseReceiver opens: 1 chat, 2 channel, 3 reminders, 4 service notification,
 * 5 app event, 7 notes), el ("type:id" it is about, optional), title, body, tag, date (Unix
 * seconds), key (an app event's name, e.g. BIM_VERSION).
 */
public class PushTokenManager {
    private static final String TAG = "PUSH";
    public static final String CHANNEL = "push";
    private static final String CHANNEL_SILENT = "push_silent";
    private static final String KEY_TOKEN = "push_token";

    public static void saveToken(String token) {
        AppSettings.putString(KEY_TOKEN, token);
    }

    /**
     * Sends the stored token to the server on the connection's thread; without a token nothing is
     * sent.
     */
    public static void registerToken(Context context, final String reason) {
        final String token = AppSettings.getString(KEY_TOKEN, "");
        if (token.isEmpty()) {
            Logger.warn(TAG, "registerToken " + reason + ": no token");
            return;
        }
        ServiceManager.post(() -> {
            JSONObject answer = ServiceManager.request("push_token", "token", token, "reason", reason);
            Logger.record(TAG, "push_token " + reason + (answer == null ? " failed: " + ServiceManager.getLastError() : " ok"));
        });
    }

    /** Forgets the token (the app works for no account). */
    public static void clearToken(Context context) {
        AppSettings.putString(KEY_TOKEN, "");
        Logger.record(TAG, "token cleared");
    }

    /**
     * Shows the message as a system notification. A message without a type or without text, one
     * the user already swiped away (not newer than the last dismissal of its type), or one
     * arriving while the app works for no account is only logged.
     */
    public static void handleMessage(Map<String, String> data, Context context) {
        if (data == null || AppState.isDisabled()) return;
        int type = StringUtils.parseIntOr(data.get("type"), -1);
        String title = StringUtils.orDefault(data.get("title"), StringUtils.orDefault(data.get("notificationTitleValue"), ""));
        String body = StringUtils.orDefault(data.get("body"), StringUtils.orDefault(data.get("notificationBodyValue"), ""));
        long date = StringUtils.parseLongOr(data.get("date"), System.currentTimeMillis() / 1000);
        if (type <= 0 || title.length() + body.length() == 0) {
            Logger.warn(TAG, "message ignored: " + data);
            return;
        }
        if (date <= ListenerRegistry.deletedUntil(type)) {
            Logger.record(TAG, "already dismissed: " + ListenerRegistry.describe(type) + " " + date);
            return;
        }
        Element.MessageRef el = Element.parseRef(data.get("el"));
        String startTag = "";
        if (Element.isValid(el)) {
            startTag = String.format("%d:%d:%d", type, el.elementType, el.elementId);
            Element e = ElementFactory.create(el.elementId, el.elementType);
            if (e instanceof Element.VersionElement) ((Element.VersionElement) e).key = StringUtils.orDefault(data.get("key"), "");
        }
        // a service notification is tapped open from the table: fetch it first
        if (type == 4) ServiceManager.post(ServiceManager::syncNotifications);

        Intent open = responseIntent(context, true, type, startTag, data.get("el"));
        Intent deleted = responseIntent(context, false, type, startTag, data.get("el"))
                .putExtra("nrr_user_deleted_notification", true).putExtra("nrr_notification_type_max_date", (int) date);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // within the settings' silent hours the message comes without sound
        boolean silent = SettingsController.isSilentTime();
        String channel = silent ? CHANNEL_SILENT : CHANNEL;
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(channel) == null) {
            manager.createNotificationChannel(new NotificationChannel(channel, silent ? "Сообщения без звука" : "Сообщения",
                    silent ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_HIGH));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channel)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.vmg_main_menu_item_alert).setContentTitle(title).setContentText(body)
                .setWhen(date * 1000).setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleted, flags));
        String tag = StringUtils.orDefault(data.get("tag"), StringUtils.orDefault(data.get("notificationTagValue"), "push:" + startTag));
        manager.notify(tag, type, builder.build());
        Logger.info(TAG, String.format("shown %s %s", ListenerRegistry.describe(type), startTag));
    }

    /**
     * An intent for NotificationResponseReceiver under its contract: action
     * "...NOTIFICATION_RESPONSE_ACTION.<true|false>.<ms>", the object type, the "type:cat:id" tag and
     * the element.
     */
    private static Intent responseIntent(Context context, boolean withParams, int type, String startTag, String el) {
        return new Intent(NotificationResponseReceiver.CreateNotificationResponseIntentStartTag(withParams))
                .setClass(context, NotificationResponseReceiver.class)
                .putExtra("nrr_start_obj_type", type).putExtra("nrr_start_notification", startTag)
                .putExtra("nrr_element", StringUtils.orDefault(el, ""));
    }
}
