/*
 * Robolectric tests of GlobalSearchActivity, reached once from the launcher (an in-app link and
 * the options menu) and once from an intent that already carries a query and picks the marks page.
 * The page helper switches the ViewPager2, lays it out and idles the main looper so that the
 * page's fragment exists, then fetches it by tag. The search helper types into that fragment, taps
 * its button and waits on TestApp, and row reads a result's second text line. Each test signs in
 * through TestApp and keeps the StubServer so the @After method can stop it.
 */
package ru.talvovan.app_288000040891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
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

import app.marks.SearchFragment;
import core.ServiceManager;
import stub.StubServer;

/**
 * The global search: from the launcher's option and an in-app link, its four pages against the stand-in server and
 * the local marks.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Set by each test once it signs in; it stays null if sign-in throws, so stop() must check it.
     */
    private StubServer server;

    @After
    public void stop() throws Exception {
        // The server is stopped before TestApp.stop(), and only when a test got as far as creating
        // it.
        if (server != null) server.stop();
        TestApp.stop();
    }

    /**
     * The tests use position 1 for messages, 3 for marks, 2 for posts and 0 for elements, so the
     * position must match the page an assertion expects.
     */
    private static SearchFragment page(GlobalSearchActivity activity, int position) {
        ViewPager2 pager = activity.findViewById(R.id.globalSearchViewPager);
        // Passing false skips the smooth scroll, so the current item changes at once rather than
        // over later frames.
        pager.setCurrentItem(position, false);
        // ViewPager2 binds, and so creates, the page's fragment only after a measure and layout
        // pass, and idling the main looper lets the fragment transaction run; without these steps
        // the lookup below returns null.
        pager.measure(0, 0);
        pager.layout(0, 0, 1080, 1800);
        ShadowLooper.idleMainLooper();
        // FragmentStateAdapter tags each fragment "f" plus its item id, and by default the item id
        // equals the position, so page 2 is found under "f2".
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /**
     * A blank query is still submitted, so callers can check the empty-state hint; the list is
     * returned without checking its count.
     */
    private static ListView search(SearchFragment page, String text) throws Exception {
        View view = page.getView();
        ((EditText) view.findViewById(R.id.searchFragmentText)).setText(text);
        view.findViewById(R.id.searchFragmentBtn).performClick();
        // The click starts a request, so the list is only read after TestApp reports the
        // connection idle.
        TestApp.waitForConnection();
        return view.findViewById(R.id.searchFragmentList);
    }

    /**
     * Each call inflates a fresh row (convertView null) at index i and reads text2; the element
     * rows' name is in text1 instead.
     */
    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void launcherOptionSearchesMessagesOnServer() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // The link route is only checked for the class it starts, and getNextStartedActivity
        // consumes that intent, so the next read returns the one started by the menu item.
        app.animation.InnerLinkRouter.processUrl(app.animation.ApiEndpoints.getServerRoot() + "/app/search", main, false);
        assertEquals(GlobalSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(main).clickMenuItem(ContactsMainMenuActivity.OPTION_GLOBAL_SEARCH));
        GlobalSearchActivity activity = Robolectric.buildActivity(GlobalSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Switching to page 1 also updates the app bar's area caption, which is checked right
        // after.
        SearchFragment messages = page(activity, 1);
        assertEquals("В переписках", ((TextView) activity.findViewById(R.id.AppBarGlobalSearchAreaName)).getText().toString());

        // Two spaces count as no text: the list stays empty and the empty view shows the prompt
        // instead of results.
        ListView list = search(messages, "  ");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Введите текст для поиска", ((TextView) messages.getView().findViewById(R.id.searchFragmentEmpty)).getText().toString());

        // The upper-case query finds a message written in lower case, so matching ignores case.
        list = search(messages, "ОТЧЁТ");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Анна, добрый день! Вы посмотрели отчёт?", row(list, 0));
        // Tapping the row starts the chat screen for element "2:8" and passes the query exactly as
        // typed, upper case included.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals("2:8", chat.getStringExtra("bundle_param_element"));
        assertEquals("ОТЧЁТ", chat.getStringExtra("messages_start_search_string"));

        // The first back press returns the pager to page 0 without finishing, and only a second
        // press on page 0 closes the screen.
        activity.onBackPressed();
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.globalSearchViewPager)).getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesSearchElementsPostsAndMarks() throws Exception {
        server = TestApp.signIn("anna@example.org", "anna-pass");
        // Type 3 and a query in the intent open the marks page with its search already run, which
        // is why page 3 is read below without calling search.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GlobalSearchActivity.class)
                .putExtra("global_search_type", 3).putExtra("global_search_string", "план");
        ActivityController<GlobalSearchActivity> controller = Robolectric.buildActivity(GlobalSearchActivity.class, intent).setup();
        GlobalSearchActivity activity = controller.get();
        ListView marks = page(activity, 3).getView().findViewById(R.id.searchFragmentList);
        assertEquals(1, marks.getAdapter().getCount());
        assertEquals("План на квартал", row(marks, 0));
        marks.performItemClick(marks.getAdapter().getView(0, null, marks), 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals("ru.talvovan.app_288000040891.MarkEditActivity", edit.getComponent().getClassName());
        // The mark's numeric id, 3, travels in the edit intent; -1 is returned only if the extra
        // is missing.
        assertEquals(3, edit.getIntExtra("mark_num_id", -1));

        ListView posts = search(page(activity, 2), "план");
        assertEquals(1, posts.getAdapter().getCount());
        assertEquals("План на июнь: Встреча команды в пятницу в 10:00.", row(posts, 0));

        SearchFragment elements = page(activity, 0);
        // The three-letter fragment matches the start of a name, and the first element row's text1
        // is read for it.
        ListView found = search(elements, "бор");
        assertEquals("Борис Петров", ((TextView) found.getAdapter().getView(0, null, found).findViewById(android.R.id.text1)).getText());
        ((CheckBox) elements.getView().findViewById(R.id.searchFragmentCheckBox)).setChecked(true);
        assertEquals(0, search(elements, "дарья").getAdapter().getCount());

        Bundle saved = new Bundle();
        // The saved state holds the current page (0, elements), the last query, the checkbox
        // choice and the page history, a newline-separated list of earlier positions: the visits
        // 3, then 2, then 0 leave a history ending in "3\n2".
        controller.saveInstanceState(saved);
        assertEquals(0, saved.getInt("global_search_type"));
        assertEquals("дарья", saved.getString("global_search_string"));
        assertEquals("contacts", saved.getString("global_checkbox_string"));
        assertTrue(saved.getString("GLOBAL_SEARCH_PAGE_HISTORY").endsWith("3\n2"));
    }
}
