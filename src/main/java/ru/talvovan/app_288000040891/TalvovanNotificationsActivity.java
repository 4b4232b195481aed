/*
 * Shows notifications in a ViewPager2 with a TabLayout, driven by a
 * BizonNotificationsFoldersPagerController. onCreate reads the notification type and pager history
 * from the start parameters and configures the pager through VerticalViewPager. It then builds the
 * controller with a content container id, a close callback, a lazily cached FragmentManager
 * provider and a screen-width provider, and calls init and start before setting the content view.
 * Later messages, new intents, back presses, configuration changes and state saving go to the
 * controller when it exists. Otherwise the activity falls back to its own fields or logs a
 * warning.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import controller.BizonNotificationsFoldersPagerController;

import app.animation.Logger;

import app.text.StringUtils;

import app.animation.BundleUtils;

import ru.talvovan.app_288000040891.utils.VerticalViewPager;

/**
 * <h1>Активити уведомлений</h1>
 *
 * Уведомления показываются во вкладках пейджера.
 */
public class TalvovanNotificationsActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Public and assigned only in onCreate, so every method here checks it for null.
     */
    public BizonNotificationsFoldersPagerController representationController;

    /**
     * Filled on the first request from the provider handed to the controller, then reused for
     * later requests.
     */
    FragmentManager fragmentManager = null;
    
    @Override
    public void updateTitle() {
        super.updateTitle();
        
        setActionBarTitle(StringUtils.getString(this, R.string.action_talvovan_notifications_name));
        
        refreshOptionsMenu();
    }
    
    /** Обновление страницы */
    @Override
    public void reloadPage() {
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            // Index one step back, clamped so it never drops below 0. For example, current 3 gives
            // 2, while current 1 or 0 both give 0.
            int idx = (currentItem - 1 > 0 ? currentItem - 1 : 0); 
            // Jumping away and back without animation makes the pager show the current page again.
            // On page 0, both calls target the same index.
            viewPager.setCurrentItem(idx, false);
            viewPager.setCurrentItem(currentItem, false);
            // The controller refresh runs only when the detour went to a different page, so it is
            // skipped on page 0.
            if (representationController!=null && idx!=currentItem) 
                representationController.refresh();
        }
    }
    
    /**
     * Перехватчик сообщений
     *
     * @param msg
     *            сообщение
     * @return boolean - для дерайвед
     */
    @Override
    public boolean handleMessage(Message msg) {

        // The base class gets the message first, and only an unhandled message is offered to the
        // controller.
        if (super.handleMessage(msg))
            return true;

        if (representationController != null) {
            return representationController.handleMessage(msg);
        } else {
            Logger.warn("talvovanNotificationsRepresentationController", "handleMessage");
            return false;
        }

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View scrollView = getInflater(this).inflate(
                R.layout.activity_talvovan_notifications_pager, null);
        
        // Извлекаем параметры
        notificationType = "";
        // Empty strings are the defaults when there are no start parameters or a key is absent.
        // Both values are then passed to the controller.
        pagerHistory = "";
        Bundle extras = getStartParams(savedInstanceState);
        if (extras!=null) {
            notificationType = BundleUtils.getString(extras, "talvovan_notification_type", "");
            pagerHistory = BundleUtils.getString(extras, "TALVOVAN_NOTIFICATION_PAGER_HISTORY", "");
        }
        
        viewPager = (ViewPager2)scrollView.findViewById(R.id.talvovanNotificationsViewPager);
        VerticalViewPager.configure(viewPager);
        
        TabLayout tabLayout = (TabLayout)scrollView.findViewById(R.id.talvovanNotificationsTabLayout);
        
        // The lambda forwards close requests to closeElement. The two providers let the controller
        // ask for the fragment manager and the current screen width (x of getScreenSize) when it
        // needs them, instead of receiving fixed values.
        representationController = new BizonNotificationsFoldersPagerController(this, notificationType, pagerHistory, 
                R.id.talvovanNotificationsContent, (element, direction) -> closeElement(element, direction),
                new BizonNotificationsFoldersPagerController.FragmentManagerProvider() {
                    @Override
                    public FragmentManager get() { 
                        if (TalvovanNotificationsActivity.this.fragmentManager == null)
                            TalvovanNotificationsActivity.this.fragmentManager = TalvovanNotificationsActivity.this.getSupportFragmentManager();
                        return TalvovanNotificationsActivity.this.fragmentManager; 
                    }
                },
                new BizonNotificationsFoldersPagerController.ScreenWidthProvider() { @Override public int getWidth() { return getScreenSize().x; } }
            );
        // Only the pager and the tab layout are passed; the first five view slots are null for
        // this screen.
        representationController.init(null, null, null, null, null, viewPager, tabLayout);

        ((BizonNotificationsFoldersPagerController)representationController).start();
        
        // The content view is set last, after the controller has been initialised and started on
        // the inflated views.
        setContentView(scrollView);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if (representationController != null) {
            representationController.onNewIntent(intent);
        } else {
            Logger.warn("talvovanNotificationsRepresentationController", "onNewIntent");
        }
    }
    
    @Override
    public void onClick(View v) {
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /** Сохранение состояния */
    @Override
    public void saveState(Bundle bundle) {
        // A null bundle is ignored. Exceptions thrown while saving are caught and dropped, so they
        // do not reach the caller.
        if (bundle==null)
            return;
        
        try {
            if (representationController != null) {
                representationController.saveState(bundle);
            } else {
                // Without a controller, only the notification type is stored, under the same key
                // onCreate reads, and null is stored as an empty string. The pager history is not
                // saved in this case.
                BundleUtils.putString(bundle, "talvovan_notification_type", StringUtils.orDefault(notificationType, ""));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the base class when there is no controller or when the controller reports
        // that it did not handle the press.
        if (representationController == null ? true : !representationController.handleBackPressed()) {
            super.onBackPressed();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (representationController != null) {
            // Lets the controller re-adapt after a configuration change, for example a new screen
            // width from the width provider.
            representationController.onConfigurationChanged();
        } else {
            Logger.warn("talvovanNotificationsRepresentationController", "onConfigurationChanged");
        }
    }
    
    // notificationType - тип показываемых уведомлений
    private String notificationType = "";
    
    private String pagerHistory = ""; // история пейджера уведомлений
    
    /**
     * Assigned in onCreate; reloadPage does nothing while it is null.
     */
    private ViewPager2 viewPager = null;
    
    /**
     * Обработка пункта меню
     *
     * @return boolean
     */
    @Override
    public boolean processOptionClick(int item) {
        // Item 5 and every other item end in the same base call, so the result matches calling the
        // base class directly.
        switch (item) {
        case 5:
            return super.processOptionClick(item);
        }

        return super.processOptionClick(item);
    }
    
    @Override
    public String getLogTag() {
        // Without a controller this gives "TalvovanNotificationsActivity>no_info". If the controller
        // returns null, "(null)" follows the marker.
        String info = "no_info";
        if (representationController != null)
            info = representationController.getDebugInfo();
        
        return String.format("TalvovanNotificationsActivity>%s", StringUtils.orDefault(info, "(null)"));
    }
}
