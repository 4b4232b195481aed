package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.animation.Logger;

/**
 * The launcher: the main sections as tabs (contacts, conversations, channels, services, marks,
 * home page). The extra start_tab_activity names the tab to open with.
 */
public class ContactsMainMenuActivity extends BaseActivity {
    public static final String EXTRA_START_TAB = "start_tab_activity";
    public static final String[] TAB_CODES = {"contacts_fragment_code", "messages_history_fragment_code",
            "forums_fragment_code", "services_fragment_code", "all_marks_fragment_code", "startpage_fragment_code"};
    private static final int[] TAB_CAPTIONS = {R.string.main_tab_contacts, R.string.main_tab_messages,
            R.string.main_tab_forums, R.string.main_tab_services, R.string.main_tab_marks, R.string.main_tab_home};

    private ViewPager2 pager;
    private TabLayout tabs;
    private String currentTab = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_main_menu);
        tabs = findViewById(R.id.mainMenuTabLayout);
        pager = findViewById(R.id.mainMenuViewPager);
        pager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return createTabFragment(TAB_CODES[position]);
            }

            @Override
            public int getItemCount() {
                return TAB_CODES.length;
            }
        });
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TAB_CAPTIONS[position])).attach();
        openTab(getIntent().getStringExtra(EXTRA_START_TAB), null, false, false, "cmma:create");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String code = intent.getStringExtra(EXTRA_START_TAB);
        if (code != null) openTab(code, null, false, false, "cmma:new_intent");
    }

    /**
     * The fragment shown in the tab with this code.
     */
    private Fragment createTabFragment(String code) {
        switch (code) {
            // --- tab fragments (each issue joins its fragment here) ---
            case "messages_history_fragment_code":
                return app.marks.DialogsLinks.newInstance();
            case "forums_fragment_code":
                return app.marks.ChannelPage.newInstance();
            default:
                return new Fragment();
        }
    }

    /**
     * Shows the tab with this code; an unknown or null code shows the contacts tab.
     */
    public void openTab(String code, Object args, boolean smooth, boolean fromUser, String logTag) {
        int index = 0;
        for (int i = 0; i < TAB_CODES.length; i++) {
            if (TAB_CODES[i].equals(code)) index = i;
        }
        Logger.debug("CMMA", String.format("openTab %s -> %d (%s)", code, index, logTag));
        pager.setCurrentItem(index, smooth);
    }

    /**
     * The code of the tab currently shown.
     */
    public String getCurrentTabCode() {
        return TAB_CODES[pager.getCurrentItem()];
    }

    /**
     * A tab's fragment reports that it was created, started or resumed: it is the visible
     * section.
     */
    public void onTabEvent(String tabName, String event) {
        currentTab = tabName;
        Logger.debug("CMMA", String.format("tab %s: %s", tabName, event));
    }

    /**
     * The start_tab_activity value that opens the section a "..._last_fragment" name refers to:
     * "messages_last_fragment" opens the conversations, "forums_last_fragment" the channels.
     */
    public static String buildStartTab(String lastFragment) {
        if (lastFragment != null && lastFragment.startsWith("forums")) return "forums_fragment_code";
        if (lastFragment != null && lastFragment.startsWith("messages")) return "messages_history_fragment_code";
        return "contacts_fragment_code";
    }

    // --- issue 4: contacts ---

    // --- issue 5: chat ---

    /**
     * Opens the conversation with a user; fromList (a list in the launcher, not the
     * conversations tab) lets back return to it instead of the conversations tab.
     */
    public void openMessages(int userId, boolean fromList) {
        openUserPage(userId, R.string.action_messages_with_user, fromList);
    }

    /** Opens a user's page on its info tab. */
    public void showUserInfo(int userId, boolean fromList) {
        openUserPage(userId, R.string.action_other_user_info, fromList);
    }

    /** Opens a user's page on the user's feed (parentId: the contact group the user was picked in). */
    public void openUserForum(int userId, int parentId, boolean fromList) {
        openUserPage(userId, R.string.action_forum_with_user, fromList);
    }

    /** Opens a user's page on its marks tab. */
    public void openUserMarks(int userId, boolean fromList) {
        openUserPage(userId, R.string.action_marks_with_user, fromList);
    }

    private void openUserPage(int userId, int tab, boolean fromList) {
        if (userId <= 0) return;
        Intent intent = new Intent().setClassName(this, getPackageName() + ".OtherUserActivity");
        intent.putExtra("bundle_param_element", model.Element.formatParam(model.Element.TYPE_USER, userId));
        intent.putExtra("user_activity", getString(tab));
        intent.putExtra("from_default", fromList);
        launchActivity(this, intent, "cmma:user_page");
    }

    // --- issue 6: channels ---

    // --- issue 9: services ---

    // --- issue 11: settings ---
}
