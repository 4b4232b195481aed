/*
 * Keeps one system alarm aimed at the earliest mark reminder not yet notified, and turns each due
 * reminder into a notification. schedule and notifyDue both read the same open marks that have a
 * reminder, and share the stored "notified until" second as their boundary: notifyDue posts what
 * falls after it and up to now, then moves it to now. schedule then aims the single alarm at the
 * first time past it. onReceive runs them in that order each time the alarm fires.
 */
package ru.talvovan.app_288000040891.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import app.about.MarkListController;
import app.animation.AppSettings;
import app.animation.Logger;
import app.animation.ReminderUtils;
import app.data.DataUtils;
import app.data.ElementStore;
import app.element.ElementFactory;
import model.Element;
import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.R;

/**
 * Sets the system alarms for the marks' reminders, so a due reminder wakes the app even when it
 * is not running. The alarm comes back here (the receiver): each reminder that became due since
 * the last alarm (one-time, or an occurrence of a periodic one) gets a notification whose tap goes
 * to NotificationResponseReceiver ("...NOTIFICATION_RESPONSE_ACTION.true.<ms>", nrr_* extras: a
 * one-time reminder as "3:<element type>:<element id>", a periodic one as "8:...", which open the
 * mark); then the next alarm is set.
 */
public class Alarmer extends BroadcastReceiver {
    public static final String ACTION_REMINDER = "ru.talvovan.app_288000040891.REMINDER";
    public static final String CHANNEL = "marks_reminders";
    /** Setting: reminders up to this time (Unix seconds) have been notified. */
    private static final String KEY_NOTIFIED = "reminders_notified_until";
    private static final String NRR_ACTION = "ru.talvovan.app_288000040891.NOTIFICATION_RESPONSE_ACTION";

    private static PendingIntent alarmIntent(Context context) {
        // The same request code and intent give the same PendingIntent each time, so schedule's
        // cancel and set act on one alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(ACTION_REMINDER).setClass(context, Alarmer.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long notifiedUntil() {
        try {
            // A missing or unparsable value reads as 0, so nothing counts as notified.
            return Long.parseLong(AppSettings.getString(KEY_NOTIFIED, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * When a periodic reminder next comes after the moment (Unix seconds); -1 for none.
     */
    private static long nextOccurrence(String periodic, long after) {
        // Asks from one second after the moment, in milliseconds; after = 1000 gives 1001000, so
        // an occurrence at that moment is not returned again.
        long ms = ReminderUtils.computeNextOccurrence(periodic, after * 1000 + 1000);
        if (ms <= 0) return -1;
        // Occurrences past the end day are dropped; with no date_end, or an unreadable one, end is
        // 0 and nothing is cut off.
        long end = ReminderUtils.parseReminderData(periodic).containsKey("date_end") ? endOf(periodic) : 0;
        return end > 0 && ms > end ? -1 : ms / 1000;
    }

    private static long endOf(String periodic) {
        try {
            long day = Long.parseLong(ReminderUtils.parseReminderData(periodic).get("date_end"));
            // date_end is read as milliseconds and moved one day on, so occurrences during the end
            // day itself still count.
            return day + 24L * 3600 * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets the alarm for the next reminder to fire (at once when one is due and not yet
     * notified), replacing the one set before; none when no reminder is ahead.
     */
    public static void schedule() {
        Context context = ApplicationCustom.getContext();
        if (context == null) return;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = alarmIntent(context);
        // Cancelled before the search so no earlier alarm stays set when no reminder lies ahead.
        alarms.cancel(pending);
        long now = now();
        long notified = Math.max(notifiedUntil(), 0);
        long next = -1;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.where("state = 0 AND (reminder > 0 OR periodic_reminder <> '')",
                    "reminder"));
            while (c.moveToNext()) {
                // Column 12 is the one-time time in seconds; 0 or less means the mark only has the
                // periodic rule in column 9.
                long at = c.getLong(12);
                String periodic = c.getString(9);
                // Searches from the later of the notified boundary and a second before now. The
                // next call then starts one second later, so an occurrence at this very second is
                // still found.
                if (at <= 0) at = nextOccurrence(periodic, Math.max(notified, now - 1));
                if (at <= 0) continue;
                // Reminders already covered by notifyDue are skipped, so the alarm does not fire
                // again for them.
                if (at <= notified) continue;
                if (next < 0 || at < next) next = at;
            }
        } catch (Exception e) {
            // On a failed query the earliest time among the rows read so far is still used.
            Logger.error("ALARM", "schedule failed", e);
        } finally {
            if (c != null) c.close();
        }
        if (next < 0) return;
        // A reminder already due but not notified fires at once rather than at a past time.
        long when = Math.max(next, now) * 1000;
        // Without exact-alarm permission on Android 12 and later only an inexact alarm is set. The
        // SDK check must come first because canScheduleExactAlarms does not exist below it.
        if (Build.VERSION.SDK_INT >= 31 && !alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        } else {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pending);
        }
        Logger.debug("ALARM", "next reminder at " + next);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_REMINDER.equals(intent.getAction())) return;
        // notifyDue must run first: it moves the boundary to now, and schedule then skips these
        // reminders instead of aiming the alarm at them again.
        notifyDue(context);
        schedule();
    }

    /**
     * Posts a notification for each reminder that came due since the last time; returns how many.
     */
    public static int notifyDue(Context context) {
        long now = now();
        long since = notifiedUntil();
        int posted = 0;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.where("state = 0 AND (reminder > 0 OR periodic_reminder <> '')",
                    "reminder"));
            while (c.moveToNext()) {
                long at = c.getLong(12);
                boolean periodic = false;
                if (at <= 0) {
                    // Only the first occurrence after the boundary is taken per mark. On the first
                    // run, with no boundary, it looks back 60 seconds.
                    at = nextOccurrence(c.getString(9), since > 0 ? since : now - 60);
                    periodic = true;
                }
                // Posts only reminders in (since, now]: with since 1000 and now 1300, one at 1200
                // is posted, one at 1400 waits for its alarm and one at 900 was already shown.
                if (at <= 0 || at > now || at <= since) continue;
                post(context, c.getInt(2), c.getInt(3), c.getInt(4), c.getString(13), at, periodic);
                posted++;
            }
        } catch (Exception e) {
            Logger.error("ALARM", "notify failed", e);
        } finally {
            if (c != null) c.close();
        }
        // The boundary is stored after the loop whatever the loop ended with.
        AppSettings.putString(KEY_NOTIFIED, String.valueOf(now));
        return posted;
    }

    private static void post(Context context, int incrementId, int elementType, int elementId, String text, long at,
                             boolean periodic) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Напоминания",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Element element = ElementFactory.create(elementId, elementType);
        // A one-time reminder of element type 5, id 42 gives "3:5:42", a periodic one "8:5:42".
        String tag = String.format("%d:%d:%d", periodic ? 8 : 3, elementType, elementId);
        Intent open = responseIntent(context, true).putExtra("nrr_start_notification", tag)
                .putExtra("nrr_start_obj_type", periodic ? 8 : 3)
                .putExtra("nrr_element", Element.formatParam(elementType, elementId));
        Intent deleted = responseIntent(context, false).putExtra("nrr_start_notification", tag)
                .putExtra("nrr_start_obj_type", periodic ? 8 : 3)
                .putExtra("nrr_user_deleted_notification", true)
                .putExtra("nrr_notification_type_max_date", (int) at);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        String title = MarkListController.titleOf(text);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.vmg_alarm)
                .setContentTitle("Напоминание: " + (element.getName().length() > 0 ? element.getName() : tag))
                .setContentText(title.length() > 0 ? title : "Пометка")
                .setWhen(at * 1000)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, incrementId * 2, open, flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, incrementId * 2 + 1, deleted, flags));
        // Tag plus mark id: a later reminder of the same mark replaces its earlier notification.
        manager.notify("mark_reminder", incrementId, builder.build());
        Logger.info("ALARM", String.format("reminder of mark %d (%s) at %d", incrementId, tag, at));
    }

    /**
     * An intent for NotificationResponseReceiver under its action contract.
     */
    private static Intent responseIntent(Context context, boolean withParams) {
        // The current milliseconds make each action distinct, so intents built at different times
        // do not match one another.
        String action = String.format("%s.%s.%d", NRR_ACTION, withParams ? "true" : "false", System.currentTimeMillis());
        return new Intent(action).setClassName(context, context.getPackageName() + ".utils.NotificationResponseReceiver");
    }
}
