/*
 * Hosts a global search screen made of a tab layout and a vertically configured ViewPager2, and
 * hands tab, page-history and back-navigation logic to a GlobalSearchTabs controller. onCreate
 * reads the search type, query, checkbox string, an optional default element reference and a page
 * history from the launching intent. It passes them to the controller together with callbacks for
 * screen width, state changes and the fragment manager. Each controller state change calls
 * updateTitle, which rebuilds the custom action bar and copies the controller's current title into
 * the area label.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.about.FontSettings;
import app.about.GlobalSearchTabs;

import app.animation.ActivityNames;
import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import model.Element;
import app.element.ElementFactory;

import app.animation.Logger;

import java.util.HashMap;

import ru.talvovan.app_288000040891.utils.VerticalViewPager;

public class GlobalSearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set on the first request from the fragment manager provider created in onCreate, then reused
     * for later requests.
     */
    FragmentManager fragmentManager = null;
    /**
     * Secondary label inside the custom action bar; it stays null while the bar is hidden, which
     * skips the title sync in updateTitle.
     */
    private TextView areaNameView = null;
    private GlobalSearchTabs representationController;
    private String checkboxString = "";
    private String pageHistory = "";

    private ViewPager2 pager = null;

    /**
     * Static, so the key can be read without an instance; getPageKey returns the same value.
     */
    public static String getScreenKey() {return "main:globalsearch";}

    @Override
    public String getPageKey() { return getScreenKey(); }

    @Override
    public void updateTitle() {
        super.updateTitle();

        // Заполняем заголовок
        if (!isActionBarHidden()) {
            // The custom bar is built only when all three base views exist; otherwise the default
            // bar is left untouched.
            if (((defaultActionBarView != null) && (actionBarCustomLayout != null) && (actionBarView != null))) {
                defaultActionBarView.setVisibility(View.GONE);

                // Clearing first stops repeated calls, one per controller state change, from
                // stacking copies of the custom bar.
                actionBarCustomLayout.removeAllViews();
                View customActionBar = getInflater(GlobalSearchActivity.this).inflate(R.layout.global_search_action_bar_layout, null);
                ImageButton backImgBtn = customActionBar.findViewById(R.id.globalSearchAppBarBackBtn);
                backImgBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                backImgBtn.setVisibility(View.GONE);
                TextView caption = customActionBar.findViewById(R.id.AppBarGlobalSearchName);
                ViewUtils.applyTextStyle(caption, this);
                ViewUtils.setFont(caption, FontSettings.getTitleFont());
                // Keeps the typeface chosen by setFont and only adds bold to it.
                caption.setTypeface(caption.getTypeface(), Typeface.BOLD);
                caption.setText("Поиск");
                areaNameView = customActionBar.findViewById(R.id.AppBarGlobalSearchAreaName);
                ViewUtils.applyTextStyle(areaNameView, this);
                ViewUtils.setFont(areaNameView, FontSettings.getTextFont());
                int left = ViewUtils.dpToPx(5.0F, this);
                int right = ViewUtils.dpToPx(5.0F, this);
                actionBarView.setPadding(left, 0, right, 0);
                actionBarCustomLayout.addView(customActionBar);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarCustomLayout.setPadding(left, 0, 0, 0);

                setCustomActionBarShown(true);
            }
        }

        // Runs even when the bar was not rebuilt in this call, as long as an earlier call found
        // the label.
        if (areaNameView != null) {
            String fragmentTitle = "";           // Синхронизируем заголовок окна
            if (representationController != null) { //  с контентом
                fragmentTitle = representationController.getCurrentTitle();
            } else {
                Logger.warn("globalSearchRepresentationController", "invalidateActionBarForActivity");
            }
            areaNameView.setText(fragmentTitle);
        }
        refreshOptionsMenu();
    }

    @Override
    public String getActivityName() {
        return ActivityNames.globalSearch();
    }

    @Override
    public void reloadPage() {
        // Forces the current page to re-bind by switching to the previous page and back without
        // animation. Example: current 3 gives prev 2, so the pager goes to 2, then 3.
        if (pager != null) {
            int current = pager.getCurrentItem();
            int prev = (current - 1 >= 0) ? current - 1 : 0;
            pager.setCurrentItem(prev, false);
            pager.setCurrentItem(current, false);
            // On the first page current is 0 and prev is 0, so both calls target the same item and
            // the history is left alone. Otherwise two entries are popped, one for each
            // setCurrentItem call.
            if (representationController != null && prev!= current) {
                representationController.popPageHistory();
                representationController.popPageHistory();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If there is no controller, or goBack returns false, the default activity back handling
        // runs.
        boolean canGoBack = representationController != null && representationController.goBack();
        if (!canGoBack) {
            super.onBackPressed();
        }

    }

    @Override
    public void onClick(View view) {
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            representationController.onConfigurationChanged(newConfig);
        } else {
            Logger.warn("globalSearchRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_global_search_pager);

        Intent intent  = getIntent();
        // Defaults used when there is no intent or an extra is absent: type -1 and empty strings.
        int search_type = -1;
        String search_string = "";
        Element default_element = null;
        checkboxString = "";
        pageHistory = "";
        HashMap<String, String> paramsPageNavigation = new HashMap<>();
        if (intent != null) {
            search_type = BundleUtils.getInt(intent, "global_search_type", -1);
            search_string = BundleUtils.getString(intent, "global_search_string", "");
            checkboxString = BundleUtils.getString(intent, "global_checkbox_string", "");
            String default_element_ref = BundleUtils.getString(intent, "GLOBAL_SEARCH_DEFAULT_ELEMENT", "");
            Element.MessageRef ref = Element.parseRef(default_element_ref);
            // An element is created only when the parsed reference passes isValid; otherwise
            // default_element stays null.
            if (Element.isValid(ref)) {
                default_element = ElementFactory.create(ref.elementId, ref.elementType);
            }
            pageHistory = BundleUtils.getString(intent, "GLOBAL_SEARCH_PAGE_HISTORY", "");
        }

        pager = null;
        TabLayout tabLayout = findViewById(R.id.globalSearchTabLayout);

        pager = findViewById(R.id.globalSearchViewPager);
        VerticalViewPager.configure(pager);

        representationController = new GlobalSearchTabs(GlobalSearchActivity.this,
                new GlobalSearchTabs.WidthProvider() {
                    @Override
                    public int getWidth() {
                        // The width is read again on every call, so it follows the current screen
                        // size.
                        return GlobalSearchActivity.this.getScreenSize().x;
                    }
                },
                new GlobalSearchTabs.SearchStateListener() {
                    @Override
                    public void onStateChanged() {
                        // Обновим Action Bar
                        GlobalSearchActivity.this.updateTitle();
                    }
                },
                new GlobalSearchTabs.FragmentManagerProvider() {
                    @Override
                    public FragmentManager provide() {
                        if (fragmentManager == null) {
                            fragmentManager = getSupportFragmentManager();
                        }
                        return fragmentManager;
                    }
                },
                R.id.globalSearchContent,
            search_type, search_string, checkboxString, default_element, pageHistory
        );
        // Only the tab layout and the pager are passed; the first three view slots are null.
        representationController.attachViews(null, null, null, tabLayout, pager);
    }

    @Override
    public void saveState(Bundle bundle) {
        // Saving is skipped for a null bundle or a missing controller, and any exception from the
        // controller's saveState is swallowed, so saving never interrupts the caller.
        if (bundle == null) return;
        try {
            if (representationController == null) return;
            representationController.saveState(bundle);
        } catch (Exception error) {
        }
    }

    @Override
    public String getLogTag() {
        // Example: a controller title "Results" gives the tag "GlobalSearchActivity>Results"; with
        // no controller the tag is "GlobalSearchActivity>no_info".
        String fragmentName = representationController != null ? representationController.getFragmentTitle() : "no_info";
        return String.format("GlobalSearchActivity>%s", fragmentName);
    }
}
