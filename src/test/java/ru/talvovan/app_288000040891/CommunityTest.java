/*
 * Robolectric tests that drive the community screens through their real intents and views. Most
 * tests sign in through TestApp, which returns the StubServer whose state the assertions read
 * back. Each following screen is built from the intent the previous one started, after next()
 * checks its target class, so a wrong navigation fails at that step. Tests type into fields,
 * click, then wait for the network work to finish with TestApp.waitForConnection or waitFor.
 * stop() tears down the server and the app after every test so no state carries over.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import core.ServiceManager;
import stub.State;
import stub.StubServer;

/**
 * The community: channels to subscribe to, a new community, forum messages and
 * materials, each from the launcher against the stand-in server (signed in as Anna, user 7).
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * Set by launcher(); the join-dialog test never signs in and leaves it null, hence the check
     * in stop().
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.stop();
        TestApp.stop();
    }

    // ---- helpers ----

    private ContactsMainMenuActivity launcher() throws Exception {
        // The returned server serves the app's requests for the rest of the test and is shut down
        // in stop().
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // Uses the package manager's launch intent, so the launcher screen gets the same intent a
        // home-screen tap would give.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.talvovan.app_288000040891");
        // setup() runs create, start and resume, so the options menu is ready to click.
        return (ContactsMainMenuActivity) Robolectric.buildActivity(ContactsMainMenuActivity.class, launch).setup().get();
    }

    /** The screen the activity started last, started the way Android would (its class from the intent). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // getNextStartedActivity removes the intent from the queue, so a second next() for the
        // same start fails with "no screen started".
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        // Matches the class name, so starting any other screen fails here instead of later.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
        // pass so callbacks posted from background work run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the loop, so running out of tries fails the test instead of
        // passing silently.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The texts of a list's rows, as the adapter shows them (one line per row). */
    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a fresh row each time; the trailing newline makes
            // split("\n") give one entry per row.
            b.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return b.toString();
    }

    private static String texts(View v) {
        // Any TextView, subclasses such as buttons included, adds its text and a space; views of
        // other kinds add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private String http(String url, String form) throws Exception {
        // With no form this is a GET; setDoOutput plus a body makes HttpURLConnection send a POST
        // with the raw form bytes.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // An error status makes getInputStream throw, which fails the test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ---- manage channels ----

    /**
     * Launcher menu "Добавить канал": the open channels with Anna's subscriptions; searching finds
     * "Объявления", a tap subscribes her on the server; "+" opens the server's new-channel page, and
     * a channel made there shows up when the screen is back in focus.
     */
    @Test
    public void manageChannelsSubscribeAndNewChannelPage() throws Exception {
        ContactsMainMenuActivity main = launcher();
        assertTrue(shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_MANAGE_FORUMS));
        ManageForumsActivity manage = next(main, ManageForumsActivity.class);
        // Lets the list request finish before the rows are read.
        TestApp.waitForConnection();
        ListView all = manage.findViewById(R.id.manageForumsAvailableForumsListView);
        String shown = rows(all);
        // The row text is used as the assertion message, so a failure prints what was shown.
        assertTrue(shown, shown.contains("Новости компании") && shown.contains("Подписан"));
        // One row joins name, alias, counts and the button label, each followed by a space.
        assertTrue(shown, shown.contains("Объявления @ads · участников: 1 · сообщений: 0 Подписаться"));

        EditText search = manage.findViewById(R.id.manageForumsSearchText);
        // A query with no match must swap in the "nothing found" layout.
        search.setText("нет такого");
        TestApp.waitForConnection();
        TextView nothing = manage.findViewById(R.id.manageForumsNothingAvailableCaption);
        assertEquals(View.VISIBLE, manage.findViewById(R.id.manageForumsNothingAvailableLayout).getVisibility());
        assertEquals("Каналы не найдены", nothing.getText().toString());

        search.setText("объяв");
        TestApp.waitForConnection();
        ListView found = manage.findViewById(R.id.manageForumsCurrentSearchListView);
        assertEquals(1, found.getAdapter().getCount());
        // Position 0 with id 103, the channel id the server expects for this row.
        found.performItemClick(null, 0, 103);
        TestApp.waitForConnection();
        // Subscribing must reach both the subscriber list and the channel's members on the server.
        assertTrue(server.state.subscribers.get(103).contains(7));
        assertTrue(server.state.channels.get(103).members.contains(7));
        assertTrue(rows(found), rows(found).contains("Подписан"));

        manage.findViewById(R.id.manageForumsAddBtnLayout).performClick();
        WebAddTalvovanOrgCommunityActivity page = next(manage, WebAddTalvovanOrgCommunityActivity.class);
        // The page's WebView is the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "&action=new_channel_page", url);
        assertEquals("Создать новый канал", page.getTitle().toString());
        // the page itself (the web view does not run here): an empty title is refused, a title creates
        assertTrue(http(url, null).contains("<input name=\"title\">"));
        // An empty title is posted to check the server's refusal text.
        assertTrue(http(url, "title=").contains("Не задано название"));
        assertTrue(http(url, "title=Vacancies").contains("Канал «Vacancies» создан: vacancies"));

        // Clearing the query returns to the full list, and regaining focus makes the screen reload
        // it.
        search.setText("");
        manage.onWindowFocusChanged(true);
        TestApp.waitForConnection();
        assertTrue(rows(all), rows(all).contains("Vacancies"));
    }

    // ---- forum message and its history ----

    private OneForumMessageActivity messageScreen(int action, int channel, int num) {
        // the intent the channel feed makes ("Написать сообщение", a message's "Ответить" / "Редактировать")
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneForumMessageActivity.class)
                .putExtra("forum_action_type", action).putExtra("bundle_param_element", "4:" + channel);
        // Only edit and answer name an existing message, by server id 1 and number num; a new
        // message gets no ids.
        if (num > 0) intent.putExtra("forum_msg_ser_id", 1).putExtra("forum_msg_num_id", num);
        return Robolectric.buildActivity(OneForumMessageActivity.class, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * A new message in "Новости компании" (an empty one is refused first), an edit of Anna's own
     * message, whose history then lists the earlier versions, and an answer to Boris.
     */
    @Test
    public void writeEditAnswerAndHistoryOfForumMessage() throws Exception {
        launcher();
        OneForumMessageActivity write = messageScreen(0, 101, 0);
        assertEquals("Новое сообщение", write.getTitle().toString());
        // Saving with subject and text empty is refused before any request is made.
        write.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        assertEquals("Введите тему или текст сообщения", ShadowToast.getTextOfLatestToast());
        type(write, R.id.oneForumMessageSubjectValue, "Отпуск");
        type(write, R.id.oneForumMessageText, "Кто в июле?");
        ((CheckBox) write.findViewById(R.id.oneForumMessageImportantCheckBox)).setChecked(true);
        write.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        TestApp.waitForConnection();
        // The screen closes only after the server accepts the post.
        assertTrue(write.isFinishing());
        // The newest post is the last in the server's list.
        State.Post posted = server.state.posts.get(server.state.posts.size() - 1);
        assertEquals(101, posted.channel);
        assertEquals(7, posted.author);
        assertEquals("Отпуск", posted.subject);
        assertTrue(posted.important);

        // Message 3 is the signed-in user's own; its subject is loaded from the server before
        // editing.
        OneForumMessageActivity edit = messageScreen(1, 101, 3);
        TestApp.waitForConnection();
        assertEquals("План на июнь", ((EditText) edit.findViewById(R.id.oneForumMessageSubjectValue)).getText().toString());
        type(edit, R.id.oneForumMessageText, "Встреча команды в пятницу в 11:00.");
        edit.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        TestApp.waitForConnection();
        assertTrue(edit.isFinishing());
        // The server now keeps two earlier versions of that message.
        assertEquals(2, server.state.findPost(1, 3).changes.size());

        Intent history = new Intent(RuntimeEnvironment.getApplication(), ForumOneMsgChangesActivity.class)
                .putExtra("bundle_param_element", "4:101").putExtra("forum_msg_ser_id", 1).putExtra("forum_msg_num_id", 3);
        ForumOneMsgChangesActivity changes = Robolectric.buildActivity(ForumOneMsgChangesActivity.class, history).setup().get();
        TestApp.waitForConnection();
        String versions = rows(changes.findViewById(R.id.forumMsgChangesListView));
        assertEquals("История изменений: План на июнь", changes.getTitle().toString());
        // Three rows: the current version plus the two earlier ones the server keeps.
        assertEquals(3, versions.split("\n").length);
        assertTrue(versions, versions.startsWith("Текущая версия"));
        // Both fragments come from earlier versions, since the current text has neither; this
        // checks their relative order in the list.
        assertTrue(versions, versions.indexOf("в 10:00") < versions.indexOf("в пятницу. "));

        // Message 1 is by another author; answering prefixes its subject with "Re: ".
        OneForumMessageActivity answer = messageScreen(2, 101, 1);
        TestApp.waitForConnection();
        assertEquals("Re: Переезд офиса", ((EditText) answer.findViewById(R.id.oneForumMessageSubjectValue)).getText().toString());
        String caption = ((TextView) answer.findViewById(R.id.oneForumMessageCaption)).getText().toString();
        assertTrue(caption, caption.endsWith("Ответ на: Борис Петров — Переезд офиса"));
        type(answer, R.id.oneForumMessageText, "Спасибо!");
        answer.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        TestApp.waitForConnection();
        State.Post reply = server.state.posts.get(server.state.posts.size() - 1);
        // The reply is linked to message 1 through parentNum.
        assertEquals(1, reply.parentNum);
        assertEquals("Спасибо!", reply.text);
    }

    /** Only the author edits a message: the server's refusal is shown and the screen stays open. */
    @Test
    public void editingSomeoneElsesMessageIsRefused() throws Exception {
        launcher();
        // Message 1 belongs to another user, so the server refuses the edit.
        OneForumMessageActivity edit = messageScreen(1, 101, 1);
        TestApp.waitForConnection();
        type(edit, R.id.oneForumMessageText, "Переписано");
        edit.findViewById(R.id.oneForumMessageSaveBtnTxt).performClick();
        TestApp.waitForConnection();
        // The server's reason is appended to the screen's own failure text.
        assertEquals("Не удалось сохранить сообщение: изменять можно только свои сообщения", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The server still holds the original text.
        assertEquals("С понедельника работаем на новом месте.", server.state.findPost(1, 1).text);
    }

    // ---- a material for a channel ----

    private AddTalvovanMaterialActivity materialScreen(Integer channel) {
        // the intent of the channel page's "Добавить материал"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddTalvovanMaterialActivity.class);
        // Category 4 and the channel id travel together; with null neither is sent.
        if (channel != null) intent.putExtra("ELEMENT_TO_POST_CAT_ID", 4).putExtra("ELEMENT_TO_POST_EL_ID", channel);
        return Robolectric.buildActivity(AddTalvovanMaterialActivity.class, intent).setup().get();
    }

    /**
     * The channels screen makes the channels known; then an article for "Новости компании" on the
     * channel's behalf, with a photo: first refused for its empty title, then published.
     */
    @Test
    public void addMaterialToChannel() throws Exception {
        ContactsMainMenuActivity main = launcher();
        // Opening the channels screen first loads the channels, so the form can show the channel's
        // name.
        shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_MANAGE_FORUMS);
        next(main, ManageForumsActivity.class);
        TestApp.waitForConnection();

        AddTalvovanMaterialActivity form = materialScreen(101);
        assertFalse(form.isFinishing());
        ((android.widget.RadioButton) form.findViewById(R.id.activityAddTalvovanMaterialTypeArticle)).setChecked(true);
        assertEquals("Новости компании", ((TextView) form.findViewById(R.id.AppBarUserName)).getText().toString());
        assertEquals("Новый материал: статья", ((TextView) form.findViewById(R.id.AppBarUserExStatus)).getText().toString());
        form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        assertEquals("Не задан заголовок", ShadowToast.getTextOfLatestToast());

        type(form, R.id.activityAddTalvovanMaterialTitleEditText, "Итоги квартала");
        type(form, R.id.activityAddTalvovanMaterialMessageEditText, "Выручка выросла.");
        type(form, R.id.activityAddTalvovanMaterialSourceLinkEditText, "https://example.org/q2");
        ((CheckBox) form.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox)).setChecked(true);
        ((android.widget.Spinner) form.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner)).setSelection(1);
        java.io.File png = new java.io.File(form.getCacheDir(), "q2.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker is skipped: the file URI is handed straight to the result callback with the
        // form's photo request code.
        form.onActivityResult(app.about.AddTalvovanMaterialController.REQUEST_PHOTO, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(png)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout).getVisibility());
        form.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout).performClick();
        TestApp.waitForConnection();
        assertEquals("Материал опубликован", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        State.Post article = server.state.posts.get(server.state.posts.size() - 1);
        // The article type chosen above must arrive as kind 3.
        assertEquals(3, article.kind);
        assertEquals("Итоги квартала", article.subject);
        assertEquals("https://example.org/q2", article.sourceLink);
        assertEquals(101, article.onBehalf);
        assertTrue(article.top);
        // The server saves the upload as "photo.jpg", whatever the local file name.
        assertEquals("photo.jpg", article.photo);
    }

    /** Without the channel extras the form says so and closes. */
    @Test
    public void materialWithoutChannelCloses() throws Exception {
        launcher();
        AddTalvovanMaterialActivity form = materialScreen(null);
        // The form shows this toast and finishes when the channel extras are missing.
        assertEquals("Необходимо задать канал", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
    }

    // ---- a new community, its name, invitations ----

    /**
     * Launcher menu "Создать новый канал": a new community (an empty name is refused first) with a
     * logo; the link screen; another unique name (a taken one is refused); invitations marked from
     * the server's answer; "finish" opens the new channel's page.
     */
    @Test
    public void createRenameInviteCommunity() throws Exception {
        ContactsMainMenuActivity main = launcher();
        assertTrue(shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_CREATE_COMMUNITY));
        CreateTalvovanCommunityActivity create = next(main, CreateTalvovanCommunityActivity.class);
        assertEquals(View.VISIBLE, create.findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView).getVisibility());
        // The first step only chooses the type; picking the new type shows the form.
        create.findViewById(R.id.talvovanCreateCommnunityNewTypeText).performClick();
        assertEquals(View.VISIBLE, create.findViewById(R.id.talvovanCreateCommunityScrollView).getVisibility());
        create.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        // This check's toast is not shown at once, so the test waits for it.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Не задано название", ShadowToast.getTextOfLatestToast());

        type(create, R.id.talvovanCreateCommunityNameEditText, "Клуб бегунов");
        type(create, R.id.talvovanCreateCommunityDescriptionEditText, "Бегаем по субботам");
        type(create, R.id.talvovanCreateCommunityEmailEditText, "run@example.org");
        ((CheckBox) create.findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox)).setChecked(true);
        java.io.File png = new java.io.File(create.getCacheDir(), "logo.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Request code 50 is the one the logo picker result is delivered with.
        create.onActivityResult(50, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
        assertEquals(View.VISIBLE, create.findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout).getVisibility());
        create.findViewById(R.id.talvovanCreateCommunityOkText).performClick();
        View done = create.findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        // The done panel appears only after the server has answered the create request.
        waitFor(() -> done.getVisibility() == View.VISIBLE);
        // 105 is the id the server gives the next new channel.
        assertEquals(105, create.communityId);
        String link = ((TextView) create.findViewById(R.id.bizonbizonCreateCommunityDoneUrlText)).getText().toString();
        assertTrue(link, link.endsWith("community.example/channel105"));
        State.Channel club = server.state.channels.get(105);
        assertEquals("Клуб бегунов", club.name);
        assertTrue(club.members.contains(7));
        // The ticked "closed" box reaches the server as "1", and the logo is stored as avatar.png.
        assertEquals("1", server.state.channelInfo.get(105).get("closed_community"));
        assertEquals("avatar.png", server.state.channelInfo.get(105).get("photo"));

        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange).performClick();
        // The for-result intent is peeked before next() consumes it, so the rename result can be
        // delivered back below.
        Intent renameIntent = shadowOf(create).peekNextStartedActivityForResult().intent;
        ChangeTalvovanCommunityNameActivity rename = next(create, ChangeTalvovanCommunityNameActivity.class);
        // "news" is already taken, so the server refuses it and the error appears on the screen.
        type(rename, R.id.changeCommunityNameEdit, "news");
        rename.findViewById(R.id.changeCommunityNameBtnOk).performClick();
        TestApp.waitForConnection();
        assertEquals("Это имя уже занято", ((TextView) rename.findViewById(R.id.changeCommunityNameError)).getText().toString());
        type(rename, R.id.changeCommunityNameEdit, "runners");
        rename.findViewById(R.id.changeCommunityNameBtnOk).performClick();
        TestApp.waitForConnection();
        assertTrue(rename.isFinishing());
        // club is the server's own object, so the rename shows here without a fresh lookup.
        assertEquals("runners", club.uniqname);
        // Delivers the rename screen's result by hand, as the system would on return.
        shadowOf(create).receiveResult(renameIntent, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        String caption = ((TextView) create.findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption)).getText().toString();
        assertTrue(caption, caption.contains("вместо runners"));

        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite).performClick();
        InviteUsersToTalvovanCommunityActivity invite = next(create, InviteUsersToTalvovanCommunityActivity.class);
        // One known user and one unknown address, to get one success and one failure.
        for (String user : new String[]{"boris@example.org", "nobody@example.org"}) {
            type(invite, R.id.talvovanInviteUsersUserInfo, user);
            invite.findViewById(R.id.talvovanInviteUsersBtnAdd).performClick();
            // Runs the posted list update after each add, so both rows exist before sending.
            ShadowLooper.idleMainLooper();
        }
        ListView users = invite.findViewById(R.id.talvovanInviteUsersListView);
        assertEquals(2, users.getAdapter().getCount());
        invite.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        // Each row's result is read from its content description, which stays null until the
        // server has answered.
        waitFor(() -> mark(users, 0) != null);
        assertEquals("Приглашение отправлено", mark(users, 0));
        assertEquals("Не удалось пригласить", mark(users, 1));
        // User 8 is the invitee who became a member.
        assertTrue(club.members.contains(8));

        create.findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd).performClick();
        Intent page = shadowOf(create).getNextStartedActivity();
        // The next screen is checked by class name as a string.
        assertEquals(create.getPackageName() + ".OneElementActivity", page.getComponent().getClassName());
        assertEquals("4:105", page.getStringExtra("bundle_param_element"));
        assertTrue(create.isFinishing());
        OneElementActivity channel = Robolectric.buildActivity(OneElementActivity.class, page).setup().get();
        TestApp.waitForConnection();
        assertFalse(channel.isFinishing());
        assertEquals("Клуб бегунов", ((TextView) channel.findViewById(R.id.infoTitle)).getText().toString());
        // The new channel's page shows four tabs.
        assertEquals(4, ((com.google.android.material.tabs.TabLayout) channel.findViewById(R.id.activityOneElementPagerTabLayout)).getTabCount());
    }

    /** An answer that is not the server's JSON (here a web page) is reported, not taken for success. */
    @Test
    public void createAnswerInAnotherFormatIsReported() throws Exception {
        ContactsMainMenuActivity main = launcher();
        shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_CREATE_COMMUNITY);
        CreateTalvovanCommunityActivity create = next(main, CreateTalvovanCommunityActivity.class);
        java.util.HashMap<String, String> fields = new java.util.HashMap<>();
        fields.put("title", "Клуб");
        // The new-channel page returns HTML instead of JSON, so the task must report the unknown
        // format.
        new CreateTalvovanCommunityActivity.CreateCommunityTask(create, server.baseUrl() + "&action=new_channel_page", null,
                null, fields, "", "create community").execute();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Неизвестный формат ответа", ShadowToast.getTextOfLatestToast());
        // The id keeps its unset value, -1, when the answer cannot be read.
        assertEquals(-1, create.communityId);
    }

    private static String mark(ListView list, int row) {
        // Reads the result marker view inside a freshly built row for the given position.
        CharSequence d = list.getAdapter().getView(row, null, list).findViewById(R.id.talvovanInviteUserItemResult)
                .getContentDescription();
        return d == null ? null : d.toString();
    }

    /** An invitation needs at least one user; without one nothing is sent. */
    @Test
    public void inviteWithoutUsersIsNotSent() throws Exception {
        launcher();
        // A valid community but an empty user list: the send is refused at once, with no wait.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteUsersToTalvovanCommunityActivity.class)
                .putExtra("community_id_param", 101);
        InviteUsersToTalvovanCommunityActivity invite = Robolectric.buildActivity(InviteUsersToTalvovanCommunityActivity.class, intent).setup().get();
        invite.findViewById(R.id.talvovanInviteUsersBtnSend).performClick();
        assertEquals("Не хватает параметров", ShadowToast.getTextOfLatestToast());
    }

    // ---- the join / leave dialog the channel page uses ----

    /**
     * The subscription choice shows only when joining unsubscribed or leaving subscribed; OK reports
     * the choice, cancel reports nothing, and no address means no dialog.
     */
    @Test
    public void entityJoinDialogReportsSubscriptionChoice() throws Exception {
        // Built without signing in, so no server runs and server stays null.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        java.util.List<Boolean> chosen = new java.util.ArrayList<>();
        // Join mode for an unsubscribed user, so the subscription box is shown; chosen collects
        // every reported choice.
        app.animation.EntityJoinDialog.show(main, "community.example/news", true, false, chosen::add);
        android.app.Dialog join = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Вступить", ((TextView) join.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
        assertEquals(View.VISIBLE, join.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout).getVisibility());
        CheckBox subscribe = join.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
        assertEquals("Подписаться на канал", subscribe.getText().toString());
        subscribe.setChecked(true);
        join.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk).performClick();
        // OK reports the ticked box as true, once, and closes the dialog.
        assertEquals(java.util.Arrays.asList(true), chosen);
        assertFalse(join.isShowing());

        app.animation.EntityJoinDialog.show(main, "community.example/news", false, false, chosen::add);
        android.app.Dialog leave = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Покинуть", ((TextView) leave.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText)).getText().toString());
        // Leaving from this state hides the subscription box.
        assertEquals(View.GONE, leave.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout).getVisibility());
        leave.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel).performClick();
        assertFalse(leave.isShowing());
        // Cancel closed the dialog without adding to chosen.
        assertEquals(1, chosen.size());

        app.animation.EntityJoinDialog.show(main, "", true, false, chosen::add);
        // An empty address opens no dialog, so the latest one is still the leave dialog.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == leave);
    }
}
