/*
 * Tests for the user's page (OtherUserActivity), the launcher's conversation and channel tabs, and
 * a channel's page (OneElementActivity), all against a local StubServer. The launcher is built,
 * optionally on a given tab through the start_tab_activity extra. next() then takes the intent it
 * started and sends it to the background, and the target screen is built from that intent. Menus
 * are read and driven through BaseActivity's option methods by numeric id, not through an inflated
 * menu. What another user sees is checked with raw HTTP requests that sign in as that user.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import core.ServiceManager;
import stub.StubServer;

/**
 * Against the stand-in server: the user's page with the
 * chat, the reminders and the marks tab; the conversations and channels tabs of the launcher; a
 * channel's page with its feed and info.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * Set at the start of every test and stopped in stop().
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        TestApp.stop();
    }

    /** The launcher's conversations tab, then a tap on a conversation opens the user's chat. */
    @Test
    public void conversationsTabOpensChat() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ActivityController<ContactsMainMenuActivity> lc = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra("start_tab_activity", "messages_history_fragment_code")).setup();
        ContactsMainMenuActivity launcher = lc.get();
        TestApp.waitForConnection();
        ListView list = launcher.findViewById(R.id.mainListView);
        assertNotNull(list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Борис Петров", ((TextView) row.findViewById(R.id.mainListItemTitle)).getText().toString());
        // The first conversation shows two unread messages.
        assertEquals("2", ((TextView) row.findViewById(R.id.mainListItemCount)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent started = next(lc);
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, started).setup().get();
        TestApp.waitForConnection();
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = page.findViewById(R.id.activityOtherUserPagerViewPager);
        assertEquals(0, pager.getCurrentItem());
        ListView chat = page.findViewById(R.id.chatMessagesListView);
        assertNotNull(chat);
        assertTrue(chat.getAdapter().getCount() >= 6);
    }

    /** The screen the launcher started; the launcher then goes to the background. */
    private static Intent next(ActivityController<ContactsMainMenuActivity> lc) {
        Intent started = Shadows.shadowOf(lc.get()).getNextStartedActivity();
        // The launcher is paused and stopped before the next screen is built, as when a real
        // screen comes to the front.
        lc.pause().stop();
        return started;
    }

    /** Opens a user's page the way the contacts list does (CMMA.showUserInfo / openMessages). */
    private OtherUserActivity openUser(int userId, boolean info) throws Exception {
        ActivityController<ContactsMainMenuActivity> lc = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        ContactsMainMenuActivity launcher = lc.get();
        TestApp.waitForConnection();
        // true opens the user's page on its info tab; false opens it on the chat.
        if (info) launcher.showUserInfo(userId, true);
        else launcher.openMessages(userId, true);
        Intent started = next(lc);
        OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, started).setup().get();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        return page;
    }

    private static String text(android.app.Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The captions of the visible options, in menu order (what onCreateOptionsMenu shows). */
    private static java.util.List<String> menuTitles(BaseActivity a) {
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
        a.fillOptionIds(ids);
        java.util.ArrayList<String> titles = new java.util.ArrayList<>();
        // An option counts only when it is visible and has a non-null state. Order follows
        // fillOptionIds.
        for (int id : ids) if (a.isOptionVisible(id) && a.getOptionState(id) != null) titles.add(a.getOptionCaptionById(id));
        return titles;
    }

    /** The user page from the contacts list: header, tabs, the menu (blacklist after the confirm), back through the tabs. */
    @Test
    public void userPageHeaderTabsAndMenu() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        OtherUserActivity page = openUser(8, true);
        assertEquals("Борис Петров", text(page, R.id.AppBarUserName));
        assertEquals("В отпуске", text(page, R.id.AppBarUserExStatus));
        com.google.android.material.tabs.TabLayout tabs = page.findViewById(R.id.activityOtherUserPagerTabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Переписка", tabs.getTabAt(0).getCustomView().getContentDescription());
        ViewPager2 pager = page.findViewById(R.id.activityOtherUserPagerViewPager);
        // Opened from the contacts list, the page starts on tab 2.
        assertEquals(2, pager.getCurrentItem());
        // The selected-tab indicator has zero height.
        assertEquals(0, tabs.getTabSelectedIndicator().getBounds().height());
        java.util.List<String> menu = menuTitles(page);
        assertTrue(menu.toString(), menu.containsAll(java.util.Arrays.asList("Удалить из контактов", "Пожаловаться", "Добавить в черный список")));
        // Option 10021 asks for confirmation first; only after the dialog is confirmed does the
        // server's blacklist for user 7 contain 8.
        page.processOptionClick(10021);
        ShadowLooper.idleMainLooper();
        ContactsTest.confirm(2);
        TestApp.waitForConnection();
        assertTrue(server.state.blacklists.get(7).contains(8));
        tabs.getTabAt(0).getCustomView().performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        // Back returns to the tab shown before, 2, instead of leaving the page.
        page.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
    }

    /** One request to the stand-in as another user (signs in with its credentials). */
    private org.json.JSONObject asUser(String email, String pwd, String action, String... params) throws Exception {
        // Signs in separately with that user's password, so its token is independent of the app's
        // session.
        String token = post(null, "login", "email", email, "pwd", pwd).getString("token");
        return post(token, action, params);
    }

    private org.json.JSONObject post(String token, String action, String... params) throws Exception {
        // The action is appended with "&", so baseUrl() must already end inside a query string.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "&action=" + action).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        StringBuilder body = new StringBuilder();
        // Keys are written as they stand and values URL-encoded in UTF-8. An unpaired last key is
        // dropped because the loop needs i + 1 in range.
        for (int i = 0; i + 1 < params.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // HttpURLConnection throws an IOException from getInputStream on an error status, so a
        // refused request fails the test here.
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    private static java.util.List<app.ui.adapter.ForumMessage> chatItems(OtherUserActivity page) {
        ListView chat = page.findViewById(R.id.chatMessagesListView);
        java.util.ArrayList<app.ui.adapter.ForumMessage> list = new java.util.ArrayList<>();
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            // Each row's view is built before its item is read, so items are taken as they stand
            // after binding.
            chat.getAdapter().getView(i, null, chat);
            list.add((app.ui.adapter.ForumMessage) chat.getAdapter().getItem(i));
        }
        return list;
    }

    /**
     * The chat: incoming/outgoing bubbles with quote, file, forwarded author and a collapsed long
     * text; an empty message is refused; a sent one reaches the other user and shows delivered.
     */
    @Test
    public void chatShowsConversationAndSends() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        OtherUserActivity page = openUser(8, false);
        java.util.List<app.ui.adapter.ForumMessage> items = chatItems(page);
        assertEquals(6, items.size());
        // Incoming and outgoing messages alternate at the start, and the outgoing one at index 1
        // is already delivered.
        assertTrue(!items.get(0).isOutgoing && items.get(1).isOutgoing && items.get(1).isDelivered());
        assertEquals("Анна Смирнова", items.get(2).quoteAuthor.displayName());
        assertEquals("otchet.xlsx", items.get(2).attachments.get(0).name);
        assertTrue(items.get(3).expandable);
        assertEquals("Вера Иванова", items.get(4).originalAuthor.displayName());

        EditText input = page.findViewById(R.id.chatInputText);
        // A text of spaces only is refused with a toast and nothing is added.
        input.setText("   ");
        page.findViewById(R.id.chatSendBtn).performClick();
        assertEquals("Введите текст сообщения", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        input.setText("Созвонимся в пять");
        page.findViewById(R.id.chatSendBtn).performClick();
        // The new message is appended at index 6 and shows as sending until the server answers.
        // After that it is neither sending nor delivered.
        app.ui.adapter.ForumMessage sent = chatItems(page).get(6);
        assertTrue(sent.isSending());
        TestApp.waitForConnection();
        sent = chatItems(page).get(6);
        assertFalse(sent.isSending() || sent.isDelivered());
        // Reads the conversation as user 8 through a separate sign-in to confirm the message
        // reached them.
        org.json.JSONArray boris = asUser("boris@example.org", "boris-pass", "messages", "user", "7").getJSONArray("messages");
        assertEquals("Созвонимся в пять", boris.getJSONObject(boris.length() - 1).getString("text"));
        // Only after that read and a reload of the conversation does the message show as
        // delivered.
        ServiceManager.post(() -> ServiceManager.loadMessages(8));
        TestApp.waitForConnection();
        assertTrue(chatItems(page).get(6).isDelivered());
    }

    /** The search in the conversation; the pinned message's star opens its menu, and unpinning asks first. */
    @Test
    public void chatSearchAndFavouriteMenu() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        OtherUserActivity page = openUser(9, false);
        ((EditText) page.findViewById(R.id.chatSearchText)).setText("обед");
        // The search counts one matching message for "обед".
        assertEquals("Найдено: 1", text(page, R.id.chatSearchCount));
        app.ui.adapter.ForumMessage pinned = chatItems(page).get(0);
        assertTrue(pinned.isFavorite() && pinned.isAttention());
        LinearLayout favorites = page.findViewById(R.id.chatFavoritesLayout);
        assertEquals(1, favorites.getChildCount());
        // Tapping the single pinned entry opens a popup whose entries are found by text.
        favorites.getChildAt(0).performClick();
        for (String entry : new String[]{"К пометке", "Установить флажок", "Установить напоминание"}) {
            assertNotNull(entry, ContactsTest.findText(Shadows.shadowOf(RuntimeEnvironment.getApplication())
                    .getLatestPopupWindow().getContentView(), entry));
        }
        // Removing from favourites asks for confirmation first. Afterwards the repository no
        // longer holds the entry and the strip is empty.
        ContactsTest.clickMenuEntry("Удалить из избранного");
        ContactsTest.confirm(2);
        TestApp.waitForConnection();
        assertFalse(app.favorites.FavoritesRepository.contains(123, 500, 12));
        assertEquals(0, favorites.getChildCount());
    }

    /**
     * The reminders panel: "Создать пометку" opens OneAttOnActivity (an important mark with a
     * comment), the reminder caption OneReminderActivity (text, save; then delete); both are
     * stored on the server and listed in the history. A text with '&' and ';' reads back as typed.
     */
    @Test
    public void remindersAttentionAndReminder() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        OtherUserActivity page = openUser(8, false);
        // Opens the marks and reminders panel, whose attention line starts as its "create"
        // caption.
        page.findViewById(R.id.chatMarksToggle).performClick();
        assertEquals("Создать пометку", text(page, R.id.otherUserRemindersAttentionOnText));
        page.findViewById(R.id.otherUserAttentionOnLayoutCaption).performClick();
        OneAttOnActivity att = Robolectric.buildActivity(OneAttOnActivity.class, Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        ((android.widget.RadioButton) att.findViewById(R.id.oneAttOnActRadioBtnImportant)).setChecked(true);
        ((EditText) att.findViewById(R.id.oneAttOnActText)).setText("Вернуть книгу");
        att.findViewById(R.id.oneAttOnActBtnSet).performClick();
        assertTrue(att.isFinishing());
        TestApp.waitForConnection();
        // The "important" choice is stored on the server as flag 2, and the panel shows the
        // comment in place of the caption.
        assertEquals(2, server.state.attention.get(7).get(8).getInt("flag"));
        assertEquals("Вернуть книгу", text(page, R.id.otherUserRemindersAttentionOnText));

        page.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        OneReminderActivity rem = Robolectric.buildActivity(OneReminderActivity.class, Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        TestApp.waitForConnection();
        ((EditText) rem.findViewById(R.id.oneReminderText)).setText("Позвонить Борису");
        rem.findViewById(R.id.oneReminderBtnSave).performClick();
        assertTrue(rem.isFinishing());
        TestApp.waitForConnection();
        assertEquals("Позвонить Борису", server.state.reminders.get(7).get(8).getString("text"));
        assertEquals("Позвонить Борису", text(page, R.id.otherUserReminderLayoutRealReminderText));

        page.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        rem = Robolectric.buildActivity(OneReminderActivity.class, Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        // Deleting the reminder adds a third history entry, read back below.
        rem.findViewById(R.id.oneReminderBtnDelete).performClick();
        TestApp.waitForConnection();
        ListView history = page.findViewById(R.id.otherUserRemindersHistoryListView);
        java.util.ArrayList<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < history.getAdapter().getCount(); i++) rows.add(((app.ui.adapter.JsonUtils) history.getAdapter().getItem(i)).text);
        // History is newest first: removal, then setting the reminder, then the flag.
        assertEquals("Снято напоминание", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("Установлено напоминание на "));
        assertEquals("Установлен флаг", rows.get(2));

        page.findViewById(R.id.otherUserReminderLayoutCaption).performClick();
        rem = Robolectric.buildActivity(OneReminderActivity.class, Shadows.shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) rem.findViewById(R.id.oneReminderText)).setText("Книги & журналы; вернуть");
        rem.findViewById(R.id.oneReminderBtnSave).performClick();
        TestApp.waitForConnection();
        assertEquals("Книги & журналы; вернуть", text(page, R.id.otherUserReminderLayoutRealReminderText));
    }

    /** The user's info tab shows the header's name and status and the user's details; the marks tab lists the marks on the user. */
    @Test
    public void userInfoAndMarksTabs() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        OtherUserActivity page = openUser(8, true);
        assertEquals("Борис Петров", text(page, R.id.infoTitle));
        assertEquals("В отпуске", text(page, R.id.infoStatus));
        assertNotNull(ContactsTest.findText(page.findViewById(R.id.infoRows), "E-mail: boris@example.org"));
        ActivityController<ContactsMainMenuActivity> lc = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        ContactsMainMenuActivity launcher = lc.get();
        // openUserMarks starts the user's page on tab 1, where the marks on that user are listed.
        launcher.openUserMarks(8, true);
        OtherUserActivity marks = Robolectric.buildActivity(OtherUserActivity.class,
                next(lc)).setup().get();
        TestApp.waitForConnection();
        assertEquals(1, ((ViewPager2) marks.findViewById(R.id.activityOtherUserPagerViewPager)).getCurrentItem());
        assertNotNull(ContactsTest.findText(marks.getWindow().getDecorView(), "Обсудить отпуск"));
    }

    /**
     * The launcher's channels tab lists the followed channels with their unread counts; a tap opens
     * the channel's page on its feed: authors, quote, unread tint, a thread on tap; opening reads it.
     */
    @Test
    public void channelsTabOpensFeed() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ActivityController<ContactsMainMenuActivity> lc = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra("start_tab_activity", "forums_fragment_code")).setup();
        ContactsMainMenuActivity launcher = lc.get();
        TestApp.waitForConnection();
        ListView list = launcher.findViewById(R.id.mainListView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Новости компании", ((TextView) row.findViewById(R.id.mainListItemTitle)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.mainListItemCount)).getText().toString());
        list.performItemClick(row, 0, 0);
        OneElementActivity page = Robolectric.buildActivity(OneElementActivity.class,
                next(lc)).setup().get();
        TestApp.waitForConnection();
        assertEquals("Новости компании", text(page, R.id.AppBarUserName));
        ListView feed = page.findViewById(R.id.forumMessagesListView);
        // The feed has three messages: row 1 is an answer with a quote and unread tint, and row 0
        // carries a date header.
        assertEquals(3, feed.getAdapter().getCount());
        app.ui.adapter.ForumMessage answer = (app.ui.adapter.ForumMessage) feed.getAdapter().getItem(1);
        View answerRow = feed.getAdapter().getView(1, null, feed);
        assertEquals("Вера Иванова", ((TextView) answerRow.findViewById(R.id.oneForumMsgContentSenderName)).getText().toString());
        assertEquals(View.VISIBLE, answerRow.findViewById(R.id.oneForumMsgContentQuoteView).getVisibility());
        assertTrue(answer.isUnread() && ((app.ui.adapter.ForumMessage) feed.getAdapter().getItem(0)).showDate);
        TestApp.waitForConnection();
        // Opening the feed marks all three messages read on the server under key "7:101".
        assertEquals(Integer.valueOf(3), server.state.feedRead.get("7:101"));
        // Tapping the first message replaces the feed with its thread of two messages. The
        // thread's back button restores the three-message feed.
        feed.performItemClick(feed.getAdapter().getView(0, null, feed), 0, 0);
        TestApp.waitForConnection();
        assertEquals(2, feed.getAdapter().getCount());
        assertEquals("Обсуждение", text(page, R.id.forumTitleText));
        page.findViewById(R.id.forumThreadBack).performClick();
        TestApp.waitForConnection();
        assertEquals(3, feed.getAdapter().getCount());
    }

    /**
     * A channel's page opened on its info (as the contacts group menu does): info rows, the tabs,
     * the menu jumping to the feed, unsubscribing there, the marks tab's list, back through the tabs.
     */
    @Test
    public void channelPageInfoMenuAndMarks() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ActivityController<ContactsMainMenuActivity> lc = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        ContactsMainMenuActivity launcher = lc.get();
        // Channels are synced first so that ElementFactory can return channel 101.
        ServiceManager.post(ServiceManager::syncChannels);
        TestApp.waitForConnection();
        // Opens the channel's page on its info tab (position 2), the way the contacts group menu
        // does.
        BaseActivity.openElementInfo(launcher, app.element.ElementFactory.getElement(101, 4), false);
        OneElementActivity page = Robolectric.buildActivity(OneElementActivity.class,
                next(lc)).setup().get();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertEquals("Новости компании", text(page, R.id.infoTitle));
        assertNotNull(ContactsTest.findText(page.findViewById(R.id.infoRows), "Участников: 3"));
        com.google.android.material.tabs.TabLayout tabs = page.findViewById(R.id.activityOneElementPagerTabLayout);
        assertEquals(4, tabs.getTabCount());
        ViewPager2 pager = page.findViewById(R.id.activityOneElementPagerViewPager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, tabs.getTabSelectedIndicator().getBounds().height()); // only the tab's colour marks the page
        // Option 10028 jumps to the feed tab, position 0, where the unsubscribe option appears.
        page.processOptionClick(10028);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(menuTitles(page).contains("Отписаться от канала"));
        // Option 10023 toggles the subscription after its dialog is confirmed. Two waits let the
        // request and the reload after it finish.
        page.processOptionClick(10023);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertFalse(server.state.subscribers.get(101).contains(7));
        assertTrue(menuTitles(page).toString(), menuTitles(page).contains("Подписаться на канал"));
        // the bar's menu and the info tab show the new state at once
        android.view.Menu bar = ((androidx.appcompat.widget.Toolbar) page.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Подписаться на канал", bar.findItem(10023).getTitle().toString());
        // Tab 3 is the info tab, whose subscription row now shows the user as unsubscribed.
        tabs.getTabAt(3).getCustomView().performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(ContactsTest.findText(page.findViewById(R.id.infoRows), "Подписка: вы не подписаны"));
        page.processOptionClick(10028);
        ShadowLooper.idleMainLooper();
        page.processOptionClick(10023);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        TestApp.waitForConnection();
        TestApp.waitForConnection();
        assertTrue(server.state.subscribers.get(101).contains(7));
        // Subscribing again also adds the user to the server's muted set for channel 101.
        assertTrue(server.state.muted.get(101).contains(7));
        assertTrue(menuTitles(page).toString(), menuTitles(page).contains("Отписаться от канала"));
        // Option 10030 moves to the marks tab, position 1, which lists the existing mark.
        page.processOptionClick(10030);
        ShadowLooper.idleMainLooper();
        TestApp.waitForConnection();
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(ContactsTest.findText(page.getWindow().getDecorView(), "Проверить новости"));
        ShadowLooper.idleMainLooper();
        assertNotNull(bar.findItem(10026)); // the bar's menu follows the selected tab
        // Option 10026 creates a mark folder; TestApp.nameFolder enters its name, and the server
        // then holds a mark on element 101 with that text.
        page.processOptionClick(10026);
        TestApp.nameFolder("Архив");
        TestApp.waitForConnection();
        assertNotNull(ContactsTest.findText(page.getWindow().getDecorView(), "Архив"));
        assertTrue(server.state.marksOf(7).stream().anyMatch(m -> m.optInt("el_id") == 101 && "Архив".equals(m.optString("text"))));
        // Tabs were visited in the order 2, 0, 3, 0, 1, so Back from 1 goes to 0.
        page.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
    }

    /**
     * Rules the chat rests on: the unread count on the messages tab, a message to a user who
     * blacklisted the sender comes back blocked, a reminder time that has passed is refused here.
     */
    @Test
    public void chatRulesBlockedMessageAndPastReminder() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // User 8 has blacklisted user 7 on the server, so messages from 7 to 8 are refused.
        server.state.blacklists.put(8, new java.util.ArrayList<>(java.util.Arrays.asList(7)));
        OtherUserActivity page = openUser(8, true);
        com.google.android.material.tabs.TabLayout tabs = page.findViewById(R.id.activityOtherUserPagerTabLayout);
        assertEquals("2", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tabWithNumberCountText)).getText().toString());
        tabs.getTabAt(0).getCustomView().performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) page.findViewById(R.id.chatInputText)).setText("Ответьте, пожалуйста");
        page.findViewById(R.id.chatSendBtn).performClick();
        TestApp.waitForConnection();
        java.util.List<app.ui.adapter.ForumMessage> items = chatItems(page);
        assertTrue(items.get(items.size() - 1).isServerBlocked());
        // Only the six messages already in the conversation involve user 8, so the refused one was
        // not stored.
        assertEquals(6, server.state.messages.stream().filter(m -> m.to == 8 || m.from == 8).count());

        OneReminderActivity rem = Robolectric.buildActivity(OneReminderActivity.class,
                new Intent().putExtra("objectCatID", 2).putExtra("objectID", 8)).setup().get();
        rem.findViewById(R.id.oneReminderSetDateBtn).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.Calendar yesterday = java.util.Calendar.getInstance();
        yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
        // Picks yesterday's date in the date dialog. Saving is then refused with a toast, and the
        // screen stays open.
        date.updateDate(yesterday.get(java.util.Calendar.YEAR), yesterday.get(java.util.Calendar.MONTH), yesterday.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        rem.findViewById(R.id.oneReminderBtnSave).performClick();
        assertEquals("Время напоминания уже прошло", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(rem.isFinishing());
    }
}
