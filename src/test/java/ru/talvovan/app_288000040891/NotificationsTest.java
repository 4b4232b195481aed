/*
 * Tests for the notification folders screen, for push messages handled by PushFcmListenerService,
 * for NotificationResponseReceiver's routing of taps and swipes, and for OnClearFromRecentService.
 * Push messages are built as RemoteMessages from key/value string pairs. Notifications shown are
 * read through the shadow NotificationManager. A tap or swipe is replayed by taking the intent
 * saved in the notification's PendingIntent and passing it straight to the receiver. The screen
 * the receiver starts is then read from the application's shadow, and null means it started
 * nothing.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import app.animation.AuthState;
import core.ServiceManager;
import ru.talvovan.app_288000040891.utils.NotificationResponseReceiver;
import ru.talvovan.app_288000040891.utils.OnClearFromRecentService;
import ru.talvovan.app_288000040891.utils.PushFcmListenerService;
import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Service notifications: the folders screen as the contacts tab's strip opens it; push messages;
 * the recents service.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Null in tests that never sign in, hence the check in stop().
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        TestApp.stop();
    }

    /**
     * The pager is measured with zero specs, which are UNSPECIFIED, and laid out at 1080x1800 so
     * its RecyclerView binds the current page. The list returned is the one inside that page.
     */
    private static ListView currentList(TalvovanNotificationsActivity activity) {
        ViewPager2 pager = activity.findViewById(R.id.talvovanNotificationsViewPager);
        pager.measure(0, 0);
        pager.layout(0, 0, 1080, 1800);
        ShadowLooper.idleMainLooper();
        androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0);
        return rv.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(R.id.talvovanNotificationsList);
    }

    @Test
    public void importantFolderListsAndOpensNotification() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // The extra picks the starting folder; "Важные" opens at position 0.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TalvovanNotificationsActivity.class)
                .putExtra("talvovan_notification_type", "Важные");
        TalvovanNotificationsActivity activity = Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(0, pager.getCurrentItem());
        ListView list = currentList(activity);
        assertEquals(1, list.getAdapter().getCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1800);
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.talvovanNotificationItemText);
        assertEquals("Сдайте авансовый отчёт до пятницы", text.getText().toString());

        // Tapping the item marks it read on the server (state 1), opens the page of element "2:8",
        // and brings the important-notifications count to 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestApp.waitForConnection();
        assertEquals(1, server.state.notificationsOf(7).get(0).optInt("state"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000040891.OtherUserActivity", opened.getComponent().getClassName());
        assertEquals("2:8", opened.getStringExtra("bundle_param_element"));
        assertEquals(0, BaseActivity.getImportantNotificationsCount());
    }

    @Test
    public void backWalksVisitedFolders() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TalvovanNotificationsActivity.class)
                .putExtra("talvovan_notification_type", "Все");
        ActivityController<TalvovanNotificationsActivity> controller = Robolectric.buildActivity(TalvovanNotificationsActivity.class, intent).setup();
        TalvovanNotificationsActivity activity = controller.get();
        ViewPager2 pager = activity.findViewById(R.id.talvovanNotificationsViewPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, currentList(activity).getAdapter().getCount());
        pager.setCurrentItem(1, false);
        assertEquals(2, currentList(activity).getAdapter().getCount());
        // The first Back returns to the folder visited before, 2. The second Back has no earlier
        // folder left, so the screen finishes.
        activity.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Arguments are key, value, key, value...; an odd count makes data[i + 1] run past the end and
     * throw.
     */
    private static RemoteMessage push(String... data) {
        Bundle b = new Bundle();
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushTokenRegisteredAndMessageShown() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        // The token arrives after sign-in, so it is sent to the server and stored for user 7
        // there.
        PushFcmListenerService service = Robolectric.setupService(PushFcmListenerService.class);
        service.onNewToken("fcm-token-1");
        TestApp.waitForConnection();
        assertEquals("fcm-token-1", server.state.pushTokens.get(7));

        service.onMessageReceived(push("type", "1", "el", "2:8", "title", "Борис Петров", "body", "Привет!"));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Борис Петров", shadowOf(shown).getContentTitle().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent's action begins with a fixed prefix; what follows it is not checked. The
        // extra combines the type and element as "1:2:8".
        assertTrue(tap.getAction().startsWith("ru.talvovan.app_288000040891.NOTIFICATION_RESPONSE_ACTION.true."));
        assertEquals("1:2:8", tap.getStringExtra("nrr_start_notification"));
        // The swipe-away intent carries a flag that tells the receiver the user removed the
        // notification.
        assertTrue(shadowOf(shown.deleteIntent).getSavedIntent().getBooleanExtra("nrr_user_deleted_notification", false));

        // a message without text is only logged
        service.onMessageReceived(push("type", "1", "el", "2:9"));
        assertEquals(1, shadowOf(notifications()).size());

        // within the settings' silent hours (an hour ago to two hours on) a message comes without sound
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        app.animation.AppSettings.putString("silent_mode", "true");
        app.animation.AppSettings.putString("silent_mode_start", String.format("%02d:00", (hour + 23) % 24));
        app.animation.AppSettings.putString("silent_mode_end", String.format("%02d:00", (hour + 2) % 24));
        service.onMessageReceived(push("type", "1", "el", "2:9", "title", "Вера", "body", "Тише"));
        // The silent message is looked up by its tag "push:1:2:9" and id 1.
        Notification quiet = shadowOf(notifications()).getNotification("push:1:2:9", 1);
        // Normal and silent messages are posted on different channels, with high and low
        // importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications().getNotificationChannel(shown.getChannelId()).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications().getNotificationChannel(quiet.getChannelId()).getImportance());
    }

    @Test
    public void tokenClearedWhileNoAccount() {
        app.animation.AppSettings.putString("push_token", "old");
        // Empty credentials mean no account is signed in.
        AuthState.storeCredentials("", "");
        Robolectric.setupService(PushFcmListenerService.class).onNewToken("fcm-token-2");
        // With no account, a new token clears the stored one: the key then reads "", not the "?"
        // default.
        assertEquals("", app.animation.AppSettings.getString("push_token", "?"));
        Robolectric.setupService(PushFcmListenerService.class).onMessageReceived(push("type", "7", "title", "Заметки"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void recentsServiceStartsWithAppAndStopsWhenSwiped() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), started.getComponent().getClassName());
        OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class, started).create().get();
        // The service asks not to be restarted, and removing the app's task makes it stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1));
        service.onTaskRemoved(started);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The intent a tap (or a swipe) on the notification of this push sends. */
    private static Intent tapOf(PushFcmListenerService service, boolean swipe, String... data) throws Exception {
        notifications().cancelAll();
        service.onMessageReceived(push(data));
        TestApp.waitForConnection();
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        return shadowOf(swipe ? shown.deleteIntent : shown.contentIntent).getSavedIntent();
    }

    /**
     * Calls onReceive directly rather than through a broadcast, then reads which activity, if any,
     * the receiver started.
     */
    private static Intent receive(Intent intent) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        new NotificationResponseReceiver().onReceive(app, intent);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapOpensChatSwipeIsOnlyRecorded() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        PushFcmListenerService service = Robolectric.setupService(PushFcmListenerService.class);
        Intent chat = receive(tapOf(service, false, "type", "1", "el", "2:8", "title", "Борис", "body", "Привет!", "date", "1765866300"));
        assertEquals(OtherUserActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2:8", chat.getStringExtra("bundle_param_element"));
        // A chat notification opens the user's page on its conversation tab.
        assertEquals("Переписка", chat.getStringExtra("user_activity"));

        // A swipe starts nothing and records the message's date as the type-1 cutoff.
        assertEquals(null, receive(tapOf(service, true, "type", "1", "el", "2:8", "title", "Борис", "date", "1765866300")));
        assertEquals(1765866300L, app.animation.ListenerRegistry.deletedUntil(1));
        notifications().cancelAll();
        // This message's date is 300 seconds before the recorded cutoff, so it is not shown at
        // all.
        service.onMessageReceived(push("type", "1", "el", "2:8", "title", "Борис", "date", "1765866000"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void eachNotificationTypeOpensItsScreen() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        PushFcmListenerService service = Robolectric.setupService(PushFcmListenerService.class);
        Intent forum = receive(tapOf(service, false, "type", "2", "el", "4:101", "title", "Новости компании"));
        assertEquals(OneElementActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals("4:101", forum.getStringExtra("bundle_param_element"));

        // Type 3 with an element opens that element and asks it to try opening its reminder.
        Intent marks = receive(tapOf(service, false, "type", "3", "el", "2:8", "title", "Напоминание"));
        assertEquals("2:8", marks.getStringExtra("bundle_param_element"));
        assertTrue(marks.getBooleanExtra("marks_try_open_reminder", false));
        Intent mark = receive(tapOf(service, false, "type", "8", "el", "2:8", "title", "Напоминание"));
        assertEquals(MarkEditActivity.class.getName(), mark.getComponent().getClassName());
        // The mark's text is not in the push; it comes from the app's data for element "2:8".
        assertEquals("Обсудить отпуск", mark.getStringExtra("mark_text"));

        // Type 4 opens the notifications screen on the "Важные" folder. The id 501 comes from the
        // second part of "20:501".
        Intent notification = receive(tapOf(service, false, "type", "4", "el", "20:501", "title", "Бухгалтерия"));
        assertEquals(TalvovanNotificationsActivity.class.getName(), notification.getComponent().getClassName());
        assertEquals("Важные", notification.getStringExtra("talvovan_notification_type"));
        assertEquals(501, notification.getIntExtra("talvovan_notification_id", -1));

        Intent about = receive(tapOf(service, false, "type", "5", "el", "21:1", "key", "BIM_VERSION", "title", "Новая версия"));
        assertEquals(AboutApplicationActivity.class.getName(), about.getComponent().getClassName());
        // Type 3 without an element opens the launcher's marks tab with active reminders shown.
        Intent reminders = receive(tapOf(service, false, "type", "3", "title", "Напоминания"));
        assertEquals("all_marks_fragment_code", reminders.getStringExtra("start_tab_activity"));
        assertEquals("true", reminders.getStringExtra("NEED_TO_SHOW_ACTIVE_REMINDERS"));
        assertEquals(NotesActivity.class.getName(), receive(tapOf(service, false, "type", "7", "title", "Заметки")).getComponent().getClassName());

        // The tap intent is captured while signed in. Credentials are cleared only before the
        // receiver runs, so the receiver itself must check for an account.
        Intent tap = tapOf(service, false, "type", "7", "title", "Заметки");
        AuthState.storeCredentials("", "");
        assertEquals(null, receive(tap));
    }
}
