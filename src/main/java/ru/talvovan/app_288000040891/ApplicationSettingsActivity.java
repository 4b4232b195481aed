/*
 * Settings screen that builds its views and hands them to a SettingsController. onCreate inflates
 * the layout and looks up every view. It then creates the controller with three anonymous
 * listeners that call back into openAboutApplication, openTechInfo and showPendingCountDialog, and
 * passes all views to bind. After that, messages, activity results, pause and resume are forwarded
 * to the controller. Where the controller is null, most forwarding methods report the missing
 * controller through ServiceManager with the callback's name, but onResume skips it without a
 * report.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.ActivityNames;

import controllers.SettingsController;

import app.config.AppConfig;
import core.ServiceManager;

import app.text.StringUtils;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener{

    private SettingsController controller;

    /**
     * Static so the page id can be read without an instance; getPageKey returns the same value.
     */
    public static String getSettingsPageId() {
        return "main:settings";
    }

    @Override
    public String getPageKey() {
        return getSettingsPageId();
    }

    @Override
    public String getLogTag() {
        // A fixed tag string rather than one derived from the class.
        return "ApplicationSettingsActivity";
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        // The title comes from a string resource, and the options menu is then rebuilt so it
        // matches the new title.
        setActionBarTitle(StringUtils.getString(this, R.string.action_application_settings));
        refreshOptionsMenu();
    }

    @Override
    public String getActivityName() {
        // The section name comes from ActivityNames, separate from the page key.
        return ActivityNames.settingsSection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below; without the inflated layout they would
        // find no views.
        setContentView(R.layout.activity_application_settings);

        LinearLayout totalLayout = (LinearLayout)findViewById(R.id.appSettingTotalLayout);
        TextView myInformationCaption = (TextView)findViewById(R.id.appSettingsMyInformationCaption);
        TextView appElementSettingsLinkCaption = (TextView)findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner startPageSpinner = (Spinner)findViewById(R.id.appSettingsStartPageSpinner);
        TextView startPageCaption = (TextView)findViewById(R.id.appSettingsStartPageCaption);

        LinearLayout homePageTotalLayout = (LinearLayout)findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox homePageCheckBox = (CheckBox)findViewById(R.id.appSettingsHomePageCheckBox);
        TextView homePageCaption = (TextView)findViewById(R.id.appSettingsHomePageCaption);

        CheckBox silentModeCheckBox = (CheckBox)findViewById(R.id.appSettingSilentModeCheckBox);
        TextView silentModeCaption = (TextView)findViewById(R.id.appSettingsSilentModeCaption);
        TextView silentModeTextAbout = (TextView)findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView silentModeTextBefore = (TextView)findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView silentModeStart = (TextView)findViewById(R.id.appSettingsSilentModeStart);
        TextView silentModeTextBetween = (TextView)findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView silentModeEnd = (TextView)findViewById(R.id.appSettingsSilentModeEnd);

        TextView startTimeText = (TextView)findViewById(R.id.appSettingsStartTimeText);
        Spinner startTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView startTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);

        LinearLayout accountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
        LinearLayout techLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
        ImageView accountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
        ImageView techImg = (ImageView) findViewById(R.id.appSettingsTechImg);
        ImageView aboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
        TextView accountText = (TextView) findViewById(R.id.appSettingsAccountText);
        TextView techText = (TextView) findViewById(R.id.appSettingsTechText);
        TextView aboutText = (TextView) findViewById(R.id.appSettingsAboutText);

        LinearLayout blackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
        ImageView blackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
        TextView blackListText = (TextView) findViewById(R.id.appSettingsBlackListText);

        ImageView startPageSpinnerImg = (ImageView)findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout startPageSpinnerLayout = (LinearLayout)findViewById(R.id.appSettingsStartPageSpinnerLayout);

        CheckBox showReportDialogCheckBox = (CheckBox)findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView showReportDialogText = (TextView)findViewById(R.id.appSettingsShowReportDialogText);
        ScrollView scrollView = (ScrollView)findViewById(R.id.appSettingScrollView);

        Spinner homePageSpinner = (Spinner)findViewById(R.id.appSettingsHomePageSpinner);
        ImageView homePageSpinnerImg = (ImageView)findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout homePageSpinnerLayout = (LinearLayout)findViewById(R.id.appSettingsHomePageSpinnerLayout);




        SettingsController settings;
        // The field and the local name point to the same object. The listeners only forward into
        // this activity's own methods, so the controller can trigger navigation and dialogs
        // without knowing which activities they open.
        controller = settings = new SettingsController(
                this,
                new SettingsController.OpenAboutListener() {
                    @Override
                    public void onOpenAbout() {
                        openAboutApplication();
                    }
                },
                new SettingsController.OpenTechInfoListener() {
                    @Override
                    public void onOpenTechInfo() {
                        openTechInfo();
                    }
                },
                new SettingsController.PendingCountListener() {
                    @Override
                    public void onShowPendingCount() {
                        showPendingCountDialog();
                    }
                }
        );
        // Arguments are matched by position only. Many of them share a type such as TextView or
        // ImageView, so a reordered list would still compile but hand the controller the wrong
        // views.
        settings.bind(
                totalLayout,
                myInformationCaption,
                appElementSettingsLinkCaption,
                startPageSpinner,
                startPageCaption,
                homePageTotalLayout,
                homePageCheckBox,
                homePageCaption,
                silentModeCheckBox,
                silentModeCaption,
                silentModeTextAbout,
                silentModeTextBefore,
                silentModeStart,
                silentModeTextBetween,
                silentModeEnd,
                startTimeText,
                startTimeSpinner,
                startTimeSpinnerImg,
                accountLayout,
                techLayout,
                accountImg,
                techImg,
                aboutImg,
                accountText,
                techText,
                aboutText,
                startPageSpinnerImg,
                startPageSpinnerLayout,
                showReportDialogCheckBox,
                showReportDialogText,
                scrollView,
                homePageSpinner,
                homePageSpinnerImg,
                homePageSpinnerLayout,
                blackListLayout,
                blackListImg,
                blackListText
        );
    }

    /**
     * Opens the about screen through the shared BaseActivity launcher, tagged with a fixed string.
     */
    public void openAboutApplication() {
        BaseActivity.launchActivity(this,
                new Intent(this, AboutApplicationActivity.class),
                "asa:about_act");
    }

    public void showPendingCountDialog() {
        // Example: a pending count of 0 opens nothing, while a count of 3 opens the count dialog
        // showing 3.
        int cnt= AppConfig.getPendingCount();
        if(cnt>0){
            BaseActivity.openCountDialog(this, cnt, 2);
        }
    }

    public void openTechInfo() {
        BaseActivity.launchActivity(this,
                new Intent(this, TechInfoActivity.class),
                "asa:tech_info");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; the controller only sees messages the base did not
        // consume.
        if(super.handleMessage(msg)){
            return true;
        }
        if (controller != null) {
            return controller.onMessage(msg);
        } else {
            // With no controller, the message is reported and returned as unhandled.
            ServiceManager.reportMissingController("applicationSettingsRepresentationController", "handleMessage");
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
            ServiceManager.reportMissingController("applicationSettingsRepresentationController", "onActivityResult");
        }
	}




    @Override
    public void onPause() {
        if (controller != null) {
            // The controller pauses before super.onPause, the reverse of onResume, where super
            // runs first.
            controller.pause();
        } else {
            ServiceManager.reportMissingController("applicationSettingsRepresentationController", "onPause");
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the other forwarding callbacks, a missing controller here is skipped without a
        // report.
        if (controller != null) {
            controller.resume();
        }
    }

    @Override
    public void onStart() {
        // Only base behaviour runs; the controller is not told about start or stop on this screen.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }







    /**
     * Required by the implemented View.OnClickListener interface; it does nothing.
     */
    @Override
    public void onClick(View v) {
        //noop
    }
}
