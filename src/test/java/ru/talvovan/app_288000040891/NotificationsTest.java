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

import core.ServiceManager;
import stub.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Service notifications: the folders screen as the contacts tab's strip opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        ServiceManager.stop();
    }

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
        activity.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
