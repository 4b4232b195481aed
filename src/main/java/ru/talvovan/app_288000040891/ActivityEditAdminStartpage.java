/*
 * Hosts the settings screen for the start page. onCreate resolves the layout's views for the info
 * text, page name, platform availability, home page type, start tab, background image, font color
 * and link list, and passes them with the activity to EditAdminStartpageController.bindViews. Back
 * presses, the back icon, resume, messages, activity results, permission results and configuration
 * changes are forwarded to that controller, each with a Logger.warn fallback when it is null.
 * updateTitle replaces the system action bar with an inflated section that shows fixed settings
 * and home page texts.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import about.EditAdminStartpageController;
import app.about.FontSettings;

import app.animation.Logger;

import app.animation.ViewUtils;
import app.animation.ResourceUtils;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {


  /**
   * Static so the key can be used without an instance; getPageKey returns the same value.
   */
  public static String getScreenKey() {
    // Экран настроек домашней страницы.
    return "main:editadminstartpage";
  }

  @Override
  public String getPageKey() {
    return getScreenKey();
  }

  /**
   * Created in onCreate and never reassigned in this class; the null checks in the forwarding
   * methods cover the case where it is still null.
   */
  private EditAdminStartpageController controller;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_admin_startpage);

    // Each lookup is cast to the type the controller expects. A view of another class under the
    // same id throws ClassCastException here, and a missing id yields null, which is passed on
    // unchecked.
    ScrollView scrollView = (ScrollView) findViewById(R.id.activityEditAdminStartpageScrollView);
    LinearLayout totalLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageTotalLayout);
    LinearLayout editLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLayout);
    ImageView editIcon = (ImageView) findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
    TextView infoCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
    LinearLayout infoLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
    EditText infoText = (EditText) findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
    LinearLayout pageLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
    TextView pageNameCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
    LinearLayout pageNameLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
    EditText pageNameEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
    LinearLayout availableLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
    CheckBox availableForAndroid = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
    CheckBox availableForIos = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
    CheckBox availableForUseHomeState = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
    LinearLayout homepageTypeLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageType);
    TextView homepageTypeLayoutCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
    RadioGroup radioGroup = (RadioGroup) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
    RadioButton radioButtonTemplate = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
    RadioButton radioButtonBrowser = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
    LinearLayout browserEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
    TextView browserEditCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
    LinearLayout browserText = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
    EditText browserEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
    RadioButton radioButtonApp = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
    LinearLayout appLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
    TextView appLayoutCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
    LinearLayout appSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
    Spinner appSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
    ImageView appSpinnerImage = (ImageView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
    LinearLayout startTabLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTab);
    TextView startTabLayoutCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
    LinearLayout startTabSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
    Spinner startTabSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
    ImageView startTabSpinnerImage_ = (ImageView) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);      
    LinearLayout backgroundImageLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
    TextView backgroundImageLayoutCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
    LinearLayout backgroundImageLayoutBtn = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);            
    TextView backgroundImageLayoutBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
    LinearLayout backgroundImageCancelLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
    ImageView backgroundImageCancelImage = (ImageView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
    LinearLayout fontColorLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
    TextView fontColorLayoutCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
    LinearLayout fontColorLayoutBtn = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
    TextView fontColorLayoutBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
    LinearLayout linksManagerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
    LinearLayout addLinkLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
    LinearLayout addLinkBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
    TextView addLinkBtntext = (TextView) findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

    // The controller gets the activity first, then the views in a fixed order that must match the
    // bindViews parameter list; many arguments share types, so a swapped pair would still compile.
    controller = new EditAdminStartpageController();
    controller.bindViews(
        this,
        scrollView, totalLay, editLayout, editIcon, infoCaption, infoLayout, infoText, pageLayout, pageNameCaption, pageNameLayout,
        pageNameEdit, availableLayout, availableForAndroid, availableForIos, availableForUseHomeState,
        homepageTypeLayout, homepageTypeLayoutCaption, radioGroup, radioButtonTemplate, radioButtonBrowser, browserEditLayout, 
        browserEditCaption, browserText, browserEdit, radioButtonApp, appLayout, appLayoutCaption, appSpinnerLayout, appSpinner, appSpinnerImage, 
        startTabLayout, startTabLayoutCaption, startTabSpinnerLayout, startTabSpinner, startTabSpinnerImage_, backgroundImageLayout, backgroundImageLayoutCaption, 
        backgroundImageLayoutBtn, backgroundImageLayoutBtnText, backgroundImageCancelLayout, backgroundImageCancelImage, fontColorLayout, fontColorLayoutCaption, 
        fontColorLayoutBtn, fontColorLayoutBtnText, linksManagerLayout, addLinkLayout, addLinkBtnLayout, addLinkBtntext

        );   
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  public void updateTitle() {
    // The base update runs first. The custom section below is built only when the action bar is
    // not hidden and the default bar view, the custom container and the bar view all exist. The
    // container is emptied before each fill, so repeated calls replace the section instead of
    // stacking copies.
    super.updateTitle();
    // Если используется не кастомная тулбарка, то заполняем свою.
    if (!isActionBarHidden()) {
      // Тулбарка, которая отрисовывается Android.
      View tb = defaultActionBarView;
      // Контейнер кастомной тулбарки, в котором мы рисуем секции своей тулбарки.
      if (tb != null && actionBarCustomLayout != null && actionBarView != null) {
        // Прячем тулбарку, которая отрисовывается Android.
        tb.setVisibility(View.GONE);
        // Очищаем контейнер своей тулбарки.
        actionBarCustomLayout.removeAllViews();

        // Получаем секцию с заголовком и заполняем.
        View ai = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
        // The inflated section's back button is hidden but still gets the dots icon, looked up by
        // the string key passed to ResourceUtils.getDrawable.
        ImageButton ivAppBarBackBtn = (ImageButton) ai.findViewById(R.id.AppBarBackBtn);
        ivAppBarBackBtn.setVisibility(View.GONE);
        ivAppBarBackBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
        ImageView ivuserPhoto = (ImageView) ai.findViewById(R.id.AppBarUserPhoto);
        if (ivuserPhoto != null) {
          // The photo's parent container is hidden, not just the image, so its whole slot
          // collapses; the instanceof check is needed because a ViewParent is not always a View.
          ViewParent parent = ivuserPhoto.getParent();
          if (parent != null && parent instanceof View) {
            ((View) parent).setVisibility(View.GONE);
          }
        }
        TextView userName = (TextView) ai.findViewById(R.id.AppBarUserName);
        // The title text gets the shared text style, then the title font, then bold. Passing the
        // current typeface to setTypeface keeps the family set by setFont and only adds the bold
        // style.
        ViewUtils.applyTextStyle(userName, this);
        ViewUtils.setFont(userName, FontSettings.getTitleFont());
        userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
        userName.setText("Настройки");
        TextView userStatus = (TextView) ai.findViewById(R.id.AppBarUserExStatus);
        // The subtitle gets the same text style with the text font and keeps its regular weight.
        ViewUtils.applyTextStyle(userStatus, this);
        ViewUtils.setFont(userStatus, FontSettings.getTextFont());
        // Both paddings are 5 dp in pixels. For example, if dpToPx(5) returns 15 on a given
        // screen, the bar view gets 15 px on each side and the custom container gets 30 px on the
        // left, twice the base value.
        final int PADDING_LEFT = ViewUtils.dpToPx(5, this);
        final int PADDING_RIGHT = ViewUtils.dpToPx(5, this);
        userStatus.setText("Домашняя страница");
        actionBarView.setPadding(PADDING_LEFT, 0, PADDING_RIGHT, 0);
        // The section goes into the emptied container, which is then made visible, with its
        // children centered vertically.
        actionBarCustomLayout.addView(ai);
        actionBarCustomLayout.setVisibility(View.VISIBLE);
        actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
        actionBarCustomLayout.setPadding(PADDING_LEFT * 2, 0, 0, 0);
      }
      // Called whenever the action bar is not hidden, even when the section was not built because
      // one of the three views was null.
      setCustomActionBarShown(true);
    }
    // Layout and redraw are requested whenever the container exists, including when the action bar
    // is hidden and nothing was rebuilt.
    if (actionBarCustomLayout != null) {
      actionBarCustomLayout.requestLayout();
      actionBarCustomLayout.invalidate();      
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onBackIconClick() {
    // The controller handles the back icon entirely; with no controller, the tap only logs a
    // warning.
    if (controller != null) {
      controller.onBackIconClick();
    } else {
      Logger.warn("editAdminStartpageController", "onBackIconClick");
    }
  }

  @Override
  public void onResume() {
    // super.onResume runs before the controller's onResume.
    super.onResume();
    if (controller != null) {
      controller.onResume();
    } else {
      // Warnings from this screen use the controller's tag and a message made of
      // "editadminstartpage." followed by the callback name.
      Logger.warn("editAdminStartpageController", "editadminstartpage." + "onResume");
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The base class sees each message first. The controller gets it only when the base returns
    // false, and without a controller the message is reported as unhandled.
    if (super.handleMessage(msg)) {
      return true;
    } else if (controller != null) {
      return controller.handleMessage(msg);
    } else {
      Logger.warn("editAdminStartpageController", "editadminstartpage." + "handleMessage");
      return false;
    }
  }

  @Override
  public void onBackPressed() {
    // The controller may consume the press by returning true; otherwise, or when there is no
    // controller, the default back handling runs.
    if (controller != null) {
      if (controller.handleBackPressed()) {
        return;
      }
    } else {
      Logger.warn("editAdminStartpageController", "editadminstartpage." + "handleBackPressed");
    }

    super.onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results go straight to the controller; this override does not invoke the base class
    // implementation.
    if (controller != null) {
      controller.handleActivityResult(requestCode, resultCode, data);
    } else {
      Logger.warn("editAdminStartpageController", "editadminstartpage." + "onActivityResult");
    }
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    // Permission results are passed on with the original arrays; this override does not invoke the
    // base implementation.
    if (controller != null) {
      controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
    } else {
      Logger.warn("editAdminStartpageController", "editadminstartpage." + "onRequestPermissionsResult");
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // The base class updates first; the controller is only told that the configuration changed and
    // does not receive newConfig.
    super.onConfigurationChanged(newConfig);
    if (controller != null) {
      controller.onConfigurationChanged();
    } else {
      Logger.warn("editAdminStartpageController", "editadminstartpage." + "onConfigurationChanged");
    }
  }

  @Override
  public String getActivityName() {
    // A fixed name for this activity, separate from the page key.
    return "ActivityEditAdminStartpage";
  }
}
