/*
 * Shows the blacklist screen. onCreate inflates activity_blacklist, finds the main, clear-list,
 * users-list and no-users views in it, and hands them to a BlacklistController created with this
 * activity. After that the activity mostly forwards work to the controller: messages the base
 * class does not consume, and the start, resume, pause and stop lifecycle calls. Each forwarding
 * method logs a warning instead of forwarding while the controller field is still null. The
 * controller is assigned only in onCreate, so onCreate must run before any forwarded call can
 * reach it.
 */
package ru.talvovan.app_288000040891;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.BlacklistController;

import app.animation.Logger;

/**
 * Активити черных списков
 */
public class BlacklistActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Set once in onCreate and null before that, which is why every forwarding method checks it.
     */
    private BlacklistController representationController;
    
    @Override
    public void updateTitle() {
        super.updateTitle();
        
        setActionBarTitle("Черный список");
        
        refreshOptionsMenu();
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
        // The base class sees the message first. Only messages it leaves unhandled reach the
        // controller, and false tells the caller that nobody handled the message.
        if (super.handleMessage(msg))
            return true;        

        if (representationController != null) {
            return representationController.handleMessage(msg);
        } else {
            Logger.warn("blacklistRepresentationController", "handleMessage");
            return false;
        }       
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View scrollView = getInflater(this).inflate(
                R.layout.activity_blacklist, null);
        // The inflated root becomes the content view before the lookups, and every view below is
        // found on that root.
        setContentView(scrollView);
        
        LinearLayout mainLayout = (LinearLayout)scrollView.findViewById(R.id.activityBlacklistMainLayout);
        LinearLayout mainClearListLayout = (LinearLayout)scrollView.findViewById(R.id.activityBlacklistMainClearListLayout);
        TextView mainClearListTextView = (TextView)scrollView.findViewById(R.id.activityBlacklistMainClearListCaptionText);
        ListView usersListView = (ListView)scrollView.findViewById(R.id.activityBlacklistUsersListView);
        LinearLayout noUsersTotalLayout = (LinearLayout)scrollView.findViewById(R.id.activityBlacklistNoUsersTotalLayout);
        LinearLayout noUsersCaptionLayout = (LinearLayout)scrollView.findViewById(R.id.activityBlacklistNoUsersCaptionLayout);
        TextView noUsersCaptionTextView = (TextView)scrollView.findViewById(R.id.activityBlacklistNoUsersCaptionText);
        
        // The controller is created only after all views are found. init takes them in this order:
        // main layout, clear-list row and caption, users list, then the three no-users views.
        representationController = new BlacklistController(this);
        representationController.init(mainLayout, mainClearListLayout, mainClearListTextView, 
                usersListView,
                noUsersTotalLayout, noUsersCaptionLayout, noUsersCaptionTextView
            );
    }
    
    @Override
    public void onClick(View v) {
    }
    
    @Override
    public void onPause() {
        // The base onPause runs before the controller's onPause, and the same order holds in the
        // other lifecycle methods.
        super.onPause();
        
        if (representationController != null) {
            representationController.onPause();
        } else {
            Logger.warn("blacklistRepresentationController", "onPause");
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        if (representationController != null) {
            representationController.onStart();
        } else {
            Logger.warn("blacklistRepresentationController", "onStart");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if (representationController != null) {
            representationController.onResume();
        } else {
            Logger.warn("blacklistRepresentationController", "onResume");
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        if (representationController != null) {
            representationController.onStop();
        } else {
            Logger.warn("blacklistRepresentationController", "onStop");
        }
    }
    
    /** Сохранение состояния */
    @Override
    public void saveState(Bundle bundle) {
    }
    
    @Override
    public String getLogTag() {
        return "BlacklistActivity";
    }
    
}
