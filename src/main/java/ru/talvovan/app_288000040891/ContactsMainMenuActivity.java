package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.animation.AppSettings;
import app.animation.Logger;
import controllers.SettingsController;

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

            /** The home tab, the last one, shows while the settings' home page is on. */
            @Override
            public int getItemCount() {
                return TAB_CODES.length - (SettingsController.isHomePageEnabled() ? 0 : 1);
            }
        });
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(TAB_CAPTIONS[position])).attach();
        openTab(getStartTab(getIntent()), null, false, false, "cmma:create");
        startService(new Intent(this, ru.talvovan.app_288000040891.utils.OnClearFromRecentService.class));
    }

    /** Back from the settings: the home tab comes or goes with the home page setting. */
    @Override
    protected void onResume() {
        super.onResume();
        if (tabs.getTabCount() != pager.getAdapter().getItemCount()) pager.getAdapter().notifyDataSetChanged();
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
            case "contacts_fragment_code":
                return app.marks.ContactListFragment.newInstance(getString(R.string.main_tab_contacts));
            case "messages_history_fragment_code":
                return app.marks.DialogsLinks.newInstance();
            case "forums_fragment_code":
                return app.marks.ChannelPage.newInstance();
            case "all_marks_fragment_code":
                return app.marks.AllMarksFragment.newInstance(getString(R.string.main_tab_marks),
                        "true".equals(getIntent().getStringExtra("NEED_TO_SHOW_ACTIVE_REMINDERS")));
            case "services_fragment_code":
                return ServicesFragment.newInstance(ServicesFragment.getTabName());
            case "startpage_fragment_code":
                return app.marks.TalvovanHomepageFragment.newInstance(app.marks.TalvovanHomepageFragment.getTabId());
            default:
                return new Fragment();
        }
    }

    /**
     * Shows the tab with this code; an unknown or null code, or a tab not shown, shows the contacts tab.
     */
    public void openTab(String code, Object args, boolean smooth, boolean fromUser, String logTag) {
        int index = 0;
        for (int i = 0; i < pager.getAdapter().getItemCount(); i++) {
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
        invalidateOptionsMenu();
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

    /**
     * Opens the users catalog to add users to the contact group (newGroup: to a new group, none
     * chosen beforehand).
     */
    public void showAddContactsToGroup(boolean newGroup, model.Element group) {
        Intent intent = new Intent(this, UsersCatalogActivity.class);
        if (!newGroup && group != null) {
            intent.putExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", model.Element.formatParam(group.getType(), group.getId()));
        }
        launchActivity(this, intent, "cmma:addContactsToGroup");
    }

    /** The contacts tab's "hide offline" option is checked while offline contacts are hidden. */
    @Override
    public MenuItemState getOptionState(int optionId) {
        if (optionId == R.id.action_hide_offline) {
            boolean hidden = app.animation.PreferencesStore.getBoolean("contact_list_settings", "hide_offline_contacts", false, true);
            return createMenuItemState(optionId, true, false, false, null, null, hidden, false, false);
        }
        return super.getOptionState(optionId);
    }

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

    /** The launcher's options: the channels to subscribe to, a new community with its channel. */
    public static final int OPTION_MANAGE_FORUMS = 10040;
    public static final int OPTION_CREATE_COMMUNITY = 10041;

    @Override
    public void fillOptionIds(java.util.ArrayList<Integer> ids) {
        super.fillOptionIds(ids);
        ids.add(R.id.action_hide_offline);
        ids.add(OPTION_MANAGE_FORUMS);
        ids.add(OPTION_CREATE_COMMUNITY);
        ids.add(R.id.action_notes);
        ids.add(R.id.action_attention_on);
        ids.add(OPTION_EDIT_HOMEPAGE);
        ids.add(OPTION_ADD_SERVICE);
        ids.add(OPTION_REGISTER);
        ids.add(OPTION_GLOBAL_SEARCH);
    }

    @Override
    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case R.id.action_hide_offline:
                return "contacts_fragment_code".equals(getCurrentTabCode());
            case OPTION_MANAGE_FORUMS:
            case OPTION_CREATE_COMMUNITY:
            case R.id.action_notes:
            case R.id.action_attention_on:
                return true;
            case OPTION_EDIT_HOMEPAGE:
                return "1".equals(AppSettings.getString("home_can_edit", "0"));
            case OPTION_ADD_SERVICE:
                return "services_fragment_code".equals(getCurrentTabCode());
            case OPTION_REGISTER:
                return !app.animation.AuthState.hasCredentials();
            case OPTION_GLOBAL_SEARCH:
                return true;
            default:
                return super.isOptionVisible(optionId);
        }
    }

    @Override
    public String getOptionCaptionById(int optionId) {
        switch (optionId) {
            case R.id.action_hide_offline:
                return getString(R.string.action_hide_offline_caption);
            case OPTION_MANAGE_FORUMS:
                return "Добавить канал";
            case OPTION_CREATE_COMMUNITY:
                return "Создать новый канал";
            case R.id.action_notes:
                return getString(R.string.action_notes_name);
            case R.id.action_attention_on:
                return getString(R.string.action_attention_on_name);
            case OPTION_EDIT_HOMEPAGE:
                return "Настроить домашнюю страницу";
            case OPTION_ADD_SERVICE:
                return "Добавить сервис";
            case OPTION_REGISTER:
                return "Регистрация";
            case OPTION_GLOBAL_SEARCH:
                return "Поиск";
            default:
                return super.getOptionCaptionById(optionId);
        }
    }

    @Override
    public boolean processOptionClick(int optionId) {
        switch (optionId) {
            case OPTION_MANAGE_FORUMS:
                return launchActivity(this, new Intent(this, ManageForumsActivity.class), "cmma:option>manage_forums");
            case OPTION_CREATE_COMMUNITY:
                return launchActivity(this, new Intent(this, CreateTalvovanCommunityActivity.class), "cmma:option>create_community");
            case R.id.action_notes:
                return launchActivity(this, new Intent(this, NotesActivity.class), "cmma:option>notes");
            case R.id.action_attention_on:
                return launchActivity(this, new Intent(this, AttentionOnActivity.class), "cmma:option>attention_on");
            case OPTION_EDIT_HOMEPAGE:
                return launchActivity(this, new Intent(this, ActivityEditAdminStartpage.class), "cmma:option>edit_homepage");
            case OPTION_ADD_SERVICE:
                showAddService();
                return true;
            case OPTION_REGISTER:
                return showRegistration();
            case OPTION_GLOBAL_SEARCH:
                return launchActivity(this, new Intent(this, GlobalSearchActivity.class), "cmma:option>global_search");
            default:
                return super.processOptionClick(optionId);
        }
    }

    // The notes desktop is the launcher option R.id.action_notes, in the option hooks above.

    /** The launcher's options: the home page's settings (for its admins), registration (without an account). */
    public static final int OPTION_EDIT_HOMEPAGE = 10043;
    public static final int OPTION_REGISTER = 10044;
    /** The launcher's option on the services tab: adding a service. */
    public static final int OPTION_ADD_SERVICE = 10042;

    /**
     * Opens the server's registration page; the page's answer stores the new account, which the
     * app then signs in with.
     */
    public boolean showRegistration() {
        Intent intent = new Intent().setClassName(this, getPackageName() + ".WebRegisterUserActivity");
        intent.putExtra("web_app_title_param", "Регистрация");
        intent.putExtra("web_app_start_url_param", "/web/register");
        intent.putExtra("web_app_need_token_param", false);
        intent.putExtra("web_app_register_user_param", true);
        intent.putExtra("web_app_tag_for_log_param", "register");
        return launchActivity(this, intent, "cmma:option>register");
    }

    /**
     * Opens the screen that adds a service to the account's services tab.
     */
    public void showAddService() {
        BaseActivity.launchActivity(this, new Intent().setClassName(this, getPackageName() + ".AddApplicationActivity"),
                "cmma:add_service");
    }

    /**
     * Back goes to the shown tab first (the home tab's web page goes back within itself).
     */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        if (shown instanceof app.marks.BaseFragment && ((app.marks.BaseFragment) shown).canHandleBack()) return;
        super.onBackPressed();
    }

    /** The launcher's option: the global search. */
    public static final int OPTION_GLOBAL_SEARCH = 10045;

    /**
     * The tab the launcher opens with: the start_tab_activity extra, else the start page chosen
     * in the settings.
     */
    public static String getStartTab(Intent intent) {
        String code = intent != null ? intent.getStringExtra(EXTRA_START_TAB) : null;
        return code != null ? code : SettingsController.getStartPage();
    }

    /**
     * The launcher's menu: the settings and About.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String screen = null;
        switch (item.getItemId()) {
            case R.id.action_application_settings:
                screen = ".ApplicationSettingsActivity";
                break;
            case R.id.action_about_application:
                screen = ".AboutApplicationActivity";
                break;
        }
        if (screen != null) {
            launchActivity(this, new Intent().setClassName(this, getPackageName() + screen), "cmma:menu" + screen);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
