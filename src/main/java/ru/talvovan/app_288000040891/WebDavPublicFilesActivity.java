/*
 * Shows a browsable list of WebDAV files by handing its views and navigation state to a controller
 * that does the listing work. onCreate reads a start URL, a current URL, a page-history stack and
 * a setting index from the start bundle. It resolves the URLs against that index and finishes at
 * once when connectivity is off, the index is negative or the start URL does not resolve.
 * Messages, back presses, activity results, configuration changes and lifecycle calls are
 * forwarded to the controller. saveState writes the controller's navigation state back under the
 * same keys onCreate reads, so the two must change together.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.about.WebDavPublicFilesController;

import app.animation.Logger;

import app.text.StringUtils;

import java.util.Stack;

import app.animation.ConnectivityUtils;
import app.animation.BundleUtils;
import app.animation.ActivityResultDispatcher;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener {

  @Override
  public void updateTitle() {
    super.updateTitle();

    setActionBarTitle(StringUtils.getString(this, R.string.web_dav_public_files_caption));
    refreshOptionsMenu();
  }
  
  /**
   * Stays null when onCreate finishes early, which is why most callbacks below test it before use.
   */
  private WebDavPublicFilesController webDavPublicFilesController = null;

  @Override
  public boolean handleMessage(Message msg)
  {
    // The base class gets the first chance at each message; only messages it does not consume
    // reach the controller, and with no controller the message is reported as unhandled.
    if (super.handleMessage(msg) == true)
      return true;

    if (webDavPublicFilesController != null)
      return webDavPublicFilesController.handleMessage(msg);
    else
      return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are routed only while connectivity is available, and the controller is passed on
    // even when it is null.
    if (ConnectivityUtils.isAvailable())
      ActivityResultDispatcher.dispatch(requestCode, resultCode, data, webDavPublicFilesController);
  }

  @Override
  public void onBackPressed() {
    if (webDavPublicFilesController != null) {
      // When the controller consumes the back press the activity stays open; only when it returns
      // false, or is missing (which is logged), does the default back handling run.
      if (webDavPublicFilesController.onBackPressed() == true)
        return;
    } else {
      Logger.logNull("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
    }
    super.onBackPressed();
  }

  /**
   * Required by View.OnClickListener; clicks on this activity do nothing.
   */
  @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (webDavPublicFilesController != null)
            webDavPublicFilesController.onConfigurationChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);

        // The layout must be set before the findViewById lookups below, or they return null.
        setContentView(inflater.inflate(R.layout.activity_webdav_public_files_layout, null));

        // All four values below come from this bundle and keep their defaults when it is null.
        Bundle bundle = getStartParams(savedInstanceState);

        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null;
        int webDavSettingIndex = -1;
        if (bundle != null) {
            startUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_START_URL", null);
            // Without a saved current URL, browsing starts at the start URL.
            currentUrl = BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
            // The history is stored as one string; the empty default gives whatever stringToStack
            // builds from an empty string.
            pagesHistory = StringUtils.stringToStack(BundleUtils.getString(bundle, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", ""));
            // The -1 default, used when the key or the whole bundle is missing, makes the index
            // check below finish the activity.
            webDavSettingIndex = BundleUtils.getInt(bundle, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }

        // These checks run before any view is bound, so an early finish leaves the controller null
        // for the later callbacks.
        if (!ConnectivityUtils.isAvailable())
        {
            this.finish();
            return;
        }

        if (webDavSettingIndex < 0) {
            this.finish();
            return;
        }

        // The start URL must resolve against the chosen setting; a null result ends the activity.
        startUrl = ConnectivityUtils.resolveUrl(startUrl, webDavSettingIndex);
        if (startUrl == null) {
            this.finish();
            return;
        }

        // Unlike the start URL, a null result here is not checked and goes to the controller as
        // is.
        currentUrl = ConnectivityUtils.resolveUrl(currentUrl, webDavSettingIndex);

        // Each id must exist in the layout inflated above; every view found here is handed to the
        // controller in bindViews.
        LinearLayout webDavPublicFilesListTotalLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout webDavPublicFilesListViewLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout webDavPublicFilesListViewUpFolderLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout webDavPublicFilesListViewCopyMoveLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView webDavPublicFilesListView = (ListView)findViewById(R.id.webdavPublicFilesListView);
        LinearLayout webDavPublicFilesNoItemsLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout webDavPublicFilesNoItemsCaptionLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView webDavPublicFilesNoItemsCaptionText = (TextView)findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView webDavPublicFilesCurrentTabCaptionText = (TextView)findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView webDavPublicFilesMenuBtn = (ImageView)findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout webDavPublicFilesNoFilesLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout webDavPublicFilesNoFilesCaptionTextLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView webDavPublicFilesNoFilesCaptionText = (TextView)findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout webDavPublicFilesUploadFileImgLayout = (RelativeLayout)findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView webDavPublicFilesUploadFileImg = (ImageView)findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout webDavPublicFilesPreloaderLayout = (LinearLayout)findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView webDavPublicFilesPreloaderImageView = (ImageView)findViewById(R.id.webdavPublicFilesPreloaderImageView);

        String appInfo = ConnectivityUtils.getAppInfo();
        // The trailing null and -1 arguments are fixed values; this screen passes nothing of its
        // own for them.
        webDavPublicFilesController = new WebDavPublicFilesController(this, appInfo, startUrl, currentUrl, pagesHistory, null, null, -1, -1, -1);
        // Views are bound only after construction, and the argument order must match the
        // controller's parameter order, since many arguments share a type.
        webDavPublicFilesController.bindViews(webDavPublicFilesListTotalLayout,
                webDavPublicFilesListViewLayout,
                webDavPublicFilesListViewUpFolderLayout,
                webDavPublicFilesListViewCopyMoveLayout,
                webDavPublicFilesListView,

                webDavPublicFilesNoItemsLayout,
                webDavPublicFilesNoItemsCaptionLayout,
                webDavPublicFilesNoItemsCaptionText,
                webDavPublicFilesCurrentTabCaptionText,
                webDavPublicFilesMenuBtn,

                webDavPublicFilesNoFilesLayout,
                webDavPublicFilesNoFilesCaptionTextLayout,
                webDavPublicFilesNoFilesCaptionText,
                webDavPublicFilesUploadFileImgLayout,
                webDavPublicFilesUploadFileImg,

                webDavPublicFilesPreloaderLayout,
                webDavPublicFilesPreloaderImageView);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (webDavPublicFilesController != null)
            webDavPublicFilesController.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (ConnectivityUtils.isAvailable()) {
            // The dispatcher gets the activity itself; when it handles the result the base call is
            // skipped, otherwise (or when offline) the base class handles it.
            if (ActivityResultDispatcher.dispatchPermissionsResult(requestCode, permissions, grantResults, this))
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (webDavPublicFilesController != null)
            webDavPublicFilesController.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (webDavPublicFilesController != null)
            webDavPublicFilesController.onStart();
    }

    @Override
    public void saveState(Bundle state)
    {
        // The four keys written here are exactly those onCreate reads, so a restore rebuilds the
        // same controller state.
        if (state == null)
            return;

        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null;
        int webDavSettingIndex = -1;

        if (webDavPublicFilesController != null) {
            startUrl = webDavPublicFilesController.startUrl;
            currentUrl = webDavPublicFilesController.currentUrl;
            pagesHistory = webDavPublicFilesController.pagesHistory;

            // The index stays -1 unless the controller reports it has one, so restoring such state
            // finishes the activity in onCreate.
            if (webDavPublicFilesController.hasWebDavSettingIndex == true)
            webDavSettingIndex = webDavPublicFilesController.webDavSettingIndex;
        }

        // Any failure while writing is swallowed, so the bundle may be left only partly filled.
        try {
            // Null URLs are saved as empty strings rather than left out.
            BundleUtils.putString(state, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(state, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            // stackToString must stay the inverse of the stringToStack call in onCreate, or the
            // history is lost on restore.
            BundleUtils.putString(state, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", StringUtils.stackToString(pagesHistory));

            BundleUtils.putInt(state, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", webDavSettingIndex);
        } catch (Exception e) {
        }
    }

    @Override
    public String getLogTag() {
        String startUrl = null;
        String currentUrl = null;

        if (webDavPublicFilesController != null) {
            startUrl = webDavPublicFilesController.startUrl;
            currentUrl = webDavPublicFilesController.currentUrl;
        }
        // With no controller this yields
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);".
        return String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;", StringUtils.orDefault(startUrl, "(null)"), StringUtils.orDefault(currentUrl, "(null)"));
    }
}
