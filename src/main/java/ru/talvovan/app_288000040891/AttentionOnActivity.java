/*
 * Screen showing the list of marks, driven by an AttentionOnController. onCreate reads the
 * "marks_try_open_reminder" flag from the launching intent, looks up the list, empty-state,
 * filter, search and preloader views, and hides the search button. It then creates the controller
 * with a close listener and that flag, and binds all views to it. Every lifecycle step from start
 * to stop, plus new intents, activity results and handler messages, is forwarded to the controller
 * afterwards. Where the controller is null, each forwarding method reports that with the
 * callback's name through ServiceManager, except onFocusChanged, which skips it silently.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;

import controllers.AttentionOnController;

import core.ServiceManager;

import app.text.StringUtils;

import listener.CloseListener;

import model.Element;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {

    private AttentionOnController controller;

    /**
     * Static so the page id is available without an instance; getPageKey reuses it.
     */
    public static String getAllMarksPageId() {
        return "all_marks";
    }

    @Override
    public String getPageKey() {
        return getAllMarksPageId();
    }

    @Override
    public String getLogTag() {
        return "AttentionOnActivity";
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        setActionBarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
        refreshOptionsMenu();
    }

    @Override
    public int getNavigationIndex() {
        // A fixed navigation position reported to the base activity.
        return 3;
    }

    @Override
    public void onFocusChanged(boolean isVisible) {
        // Visibility changes reach the controller only once it exists; earlier calls are dropped
        // without a report.
        if (controller != null) {
            controller.setUserVisible(isVisible);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById lookups so they find the inflated views.
        setContentView(R.layout.other_user_marks_fragment_layout);
        Intent intent = this.getIntent();
        // Stays false when there is no intent, and false is passed as the default when the extra
        // is absent.
        boolean necessaryTryOpenReminder = false;
        if (intent != null) {
            // Read only here, at creation; a later intent arriving through onNewIntent does not
            // update this value.
            necessaryTryOpenReminder = BundleUtils.getBoolean(intent, "marks_try_open_reminder", false);
        }
        LinearLayout otherUserMarksBaseLayout = (LinearLayout) findViewById(R.id.otherUserMarksBaseLayout);

        LinearLayout otherUserMarksListViewLayout = (LinearLayout) findViewById(R.id.otherUserMarksListViewLayout);
        ListView otherUserMarksListView = (ListView) findViewById(R.id.otherUserMarksListView);

        ScrollView otherUserMarksNoMarksScrollView = (ScrollView) findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView otherUserMarkNoMarksReminderMessage = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView otherUserMarkNoMarksReminderButtonHide = (TextView) findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView otherUserMarksNoMarksCaptionText = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);

        LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout otherUserMarkNoMarksDummyBottomLayout = (LinearLayout) findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);

        LinearLayout otherUserMarksFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksFilterLayout);
        ImageView addMarkImg = (ImageView) findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout sendMarksPanel = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);

        LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = (Spinner) findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImage = (ImageView) findViewById(R.id.otherUserMarksColorFilterImage);

        LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = (Spinner) findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = (ImageView) findViewById(R.id.otherUserMarksReminderFilterImage);

        LinearLayout otherUserMarksSearchLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchNavigationLayout);
        LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView otherUserMarksSearchClose = (ImageView) findViewById(R.id.otherUserMarksSearchClose);

        LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText otherUserMarksSearchText = (EditText) findViewById(R.id.otherUserMarksSearchText);
        ImageView otherUserMarksSearchBtn = (ImageView) findViewById(R.id.otherUserMarksSearchBtn);
        ImageView otherUserMarksSearchProgress = (ImageView) findViewById(R.id.otherUserMarksSearchProgress);
        ImageView otherUserMarksSearchBtnDefault = (ImageView) findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView otherUserMarksSearchResultBtn = (ImageView) findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView otherUserMarksSearchNavigationText = (TextView) findViewById(R.id.otherUserMarksSearchNavigationText);

        LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) findViewById(R.id.oneElementMarksFragmentPreloaderImageView);


        // Null-checked because the lookup returns null if the layout lacks that id. The button is
        // hidden before binding, so the controller receives it already gone.
        if (otherUserMarksSearchBtn != null) {
            otherUserMarksSearchBtn.setVisibility(View.GONE);
        }

        // The close listener only forwards to closeElement with the element and document id, so
        // the controller can close an item without handling navigation itself.
        controller = new AttentionOnController(
                this,
                new CloseListener() {
                    @Override
                    public void onClose(Element element, int docId) {
                        closeElement(element, docId);
                    }
                },
                necessaryTryOpenReminder
        );
        // Arguments are matched by position, and many share a type, so a reordered call would
        // still compile but bind the wrong views. The slot after addMarkImg is passed as null, so
        // keep it in place when editing this list.
        controller.bind(otherUserMarksBaseLayout,
                otherUserMarksListViewLayout,
                otherUserMarksListView,
                otherUserMarksNoMarksScrollView,
                otherUserMarksNoMarksReminderLayout,
                otherUserMarkNoMarksReminderMessage,
                otherUserMarkNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText,
                otherUserMarksNoMarksCaptionTextInvisible,
                otherUserMarksNoMarksAddMarkLayout,
                otherUserMarksNoMarksTotalLayout,
                otherUserMarkNoMarksDummyBottomLayout,
                otherUserMarksFilterLayout,
                addMarkImg,
                null,
                sendMarksPanel,
                otherUserMarksSearchLayout,
                otherUserMarksSearchNavigationLayout,
                otherUserMarksSearchCloseLay,
                otherUserMarksSearchClose,
                otherUserMarksSearchEditLayout,
                otherUserMarksSearchText,
                otherUserMarksSearchBtn,
                otherUserMarksSearchProgress,
                otherUserMarksSearchBtnDefault,
                otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchNavigationNextBtn,
                otherUserMarksSearchNavigationText,
                otherUserMarksColorFilterLayout,
                colorFilter,
                colorFilterImage,
                otherUserMarksSearchBtnLay,
                otherUserMarksSearchResultBtn,
                otherUserMarksReminderFilterLayout,
                reminderFilter,
                reminderFilterImage,
                oneElementMarksFragmentPreloaderLayout,
                oneElementMarksFragmentPreloaderImageView);
    }


    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; the controller only sees messages the base did not
        // consume.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            ServiceManager.reportMissingController("attentionOnRepresentationController", "handleMessage");
            // With no controller, the message is reported and returned as unhandled.
            return false;
        }
    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent intent) {
        // Base handling runs before the controller receives the result.
        super.onActivityResult(requestCode, resultCode,
                intent);

        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, intent);
        } else {
            ServiceManager.reportMissingController("attentionOnRepresentationController", "onActivityResult");
        }
    }


    @Override
    public void onPause() {
        // Here super.onPause runs before the controller pauses, unlike the settings screen, which
        // pauses its controller first.
        super.onPause();
        if (controller != null) {
            controller.pause();
        } else {
            ServiceManager.reportMissingController("attentionOnRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        // Super runs first, so the controller resumes on an already resumed activity.
        super.onResume();
        if (controller != null) {
            controller.resume();
        } else {
            ServiceManager.reportMissingController("attentionOnRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            // Start and stop are forwarded here, after the base calls, unlike the settings screen,
            // which does not forward them.
            controller.start();
        } else {
            ServiceManager.reportMissingController("attentionOnRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.stop();
        } else {
            ServiceManager.reportMissingController("attentionOnRepresentationController", "onStop");
        }
    }

    @Override
    public void onClick(View v) {
        //noop
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // onNewIntent does not replace what getIntent returns, so the controller receives the new
        // intent directly here instead of through the flag read in onCreate.
        super.onNewIntent(intent);
        if (controller != null) {
            controller.onNewIntent(intent);
        } else {
            ServiceManager.reportMissingController("attentionOnRepresentationController", "onNewIntent");
        }
    }
}
