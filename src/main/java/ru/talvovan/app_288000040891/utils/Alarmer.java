package ru.talvovan.app_288000040891.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import app.animation.Logger;
import app.data.DataUtils;
import app.data.ElementStore;
import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * Sets the system alarms for the marks' reminders, so a due reminder wakes the app even when it
 * is not running.
 */
public class Alarmer {
    public static final String ACTION_REMINDER = "ru.talvovan.app_288000040891.REMINDER";

    /**
     * Sets an alarm for the next one-time reminder still ahead, replacing the one set before.
     */
    public static void schedule() {
        Context context = ApplicationCustom.getContext();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_REMINDER).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.cancel(pending);
        long now = System.currentTimeMillis() / 1000;
        Cursor c = null;
        try {
            c = DataUtils.query(ElementStore.MarkQuery.allReminders());
            while (c.moveToNext()) {
                long at = c.getInt(12);
                if (at > now) {
                    alarms.set(AlarmManager.RTC_WAKEUP, at * 1000, pending);
                    Logger.debug("ALARM", "next reminder at " + at);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error("ALARM", "schedule failed", e);
        } finally {
            if (c != null) c.close();
        }
    }
}
