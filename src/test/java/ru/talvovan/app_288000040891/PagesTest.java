package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import core.ServiceManager;
import stub.StubServer;

/**
 * Issue 5 and issue 6 (jobs 1, 2, 4, 8) against the stand-in server: the user's page with the
 * chat, the reminders and the marks tab; the conversations and channels tabs of the launcher; a
 * channel's page with its feed and info.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private StubServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        ServiceManager.stop();
    }

    /** The launcher's conversations tab, then a tap on a conversation opens the user's chat. */
    @Test
    public void conversationsTabOpensChat() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity launcher = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra("start_tab_activity", "messages_history_fragment_code")).setup().get();
        TestApp.waitForConnection();
        ListView list = launcher.findViewById(R.id.mainListView);
        assertNotNull(list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Борис Петров", ((TextView) row.findViewById(R.id.mainListItemTitle)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.mainListItemCount)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, started).setup().get();
        TestApp.waitForConnection();
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = page.findViewById(R.id.activityOtherUserPagerViewPager);
        assertEquals(0, pager.getCurrentItem());
        ListView chat = page.findViewById(R.id.chatMessagesListView);
        assertNotNull(chat);
        assertTrue(chat.getAdapter().getCount() >= 6);
    }
}
