/*
 * Hosts the application info screen. onCreate inflates the layout, looks up its info, upgrade and
 * technology views, and hands them to an AboutView, which does the work. The activity routes
 * resume, message and activity-result callbacks to that controller; when the controller is null,
 * it records a warning with Logger.warn instead. Its title comes from a string resource, and its
 * page key is "about_application".
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.AboutView;

import model.Element;

import listener.CloseListener;

import app.animation.Logger;

import app.text.StringUtils;

import ru.talvovan.app_288000040891.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Static so the key can be read without an instance; getPageKey returns the same value.
   */
  public static String getScreenKey() {
    // Экран "О приложении".
    return "about_application";
  }

  @Override
  public String getPageKey() {
    return getScreenKey();
  }

  /**
   * Null until onCreate builds it; each forwarding method checks it and falls back to a warning.
   */
  private AboutView representationController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about_application);
    // Вью с информацией о приложении.
    TextViewWithCustomDraw tvAinfoName = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
    ImageView ivAicon = (ImageView) findViewById(R.id.aboutAppIcon);
    TextViewWithCustomDraw tvAinfoDesc = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
    TextViewWithCustomDraw tvAinfoVersion = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
    ImageView ivUImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);      
    TextView tvAinfoUpgrade = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
    LinearLayout llAuinfo = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
    // Вью с информацией об апгрейде из Play Market.
    ImageView ivAmImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
    ImageView ivAmUImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
    TextView tvAinfoPmUpgrade = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
    LinearLayout llAmuinfo = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
    // Вью с информацией о технологиях.
    ScrollView svAboutInfo = (ScrollView) findViewById(R.id.aboutAppScrollView);
    ImageView ivTechImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
    LinearLayout llAtinfo = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
    // The technology block starts hidden; the check skips this when the id is not found in the
    // inflated layout.
    if (llAtinfo != null) {
      llAtinfo.setVisibility(View.GONE);
    }
    
    TextView tvAinfoTech = (TextView) findViewById(R.id.aboutAppInfoTechText);
    // Clicks on elements go to the inherited closeElement with the element and option unchanged;
    // the AboutCallback is an anonymous implementation that overrides nothing.
    representationController = new AboutView(this, new CloseListener() {
      // Обработчик кликов по элементам.
      @Override
      public void onClose(Element element, int option) {
        closeElement(element, option);
      }
    }, new AboutView.AboutCallback() {});
    
    // These arguments must follow the order of the bindViews parameter list; many share the same
    // view types, so a swapped pair would still compile.
    representationController.bindViews(tvAinfoName, ivAicon, tvAinfoDesc, tvAinfoVersion, ivUImg, tvAinfoUpgrade, llAuinfo,
        svAboutInfo, ivTechImg, tvAinfoTech, ivAmImg, ivAmUImg, tvAinfoPmUpgrade, llAmuinfo);
    
    // dismiss is called before refresh on the freshly bound controller.
    representationController.dismiss();
    representationController.refresh();
  }

  @Override
  public void onClick(View v) {
  }

  @Override
  public void updateTitle() {
    // The base title update runs first, then the action bar title is set to the about string and
    // refreshOptionsMenu is called.
    super.updateTitle();
    // Выводим заголовок в actionBar-e.
    setActionBarTitle(StringUtils.getString(this, R.string.action_about_application));
    refreshOptionsMenu();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (representationController != null) {
      representationController.onShow();
    } else {
      Logger.warn("aboutApplicationRepresentationController", "onResume");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The base class gets each message first. The controller sees it only when the base returns
    // false, and with no controller the message counts as unhandled.
    if (super.handleMessage(msg)) {
      return true;
    } else if (representationController != null) {
      return representationController.handleMessage(msg);
    } else {
      Logger.warn("aboutApplicationRepresentationController", "handleMessage");
      return false;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The base class sees the result before the controller does.
    super.onActivityResult(requestCode, resultCode, data);
    if (representationController != null) {
      representationController.handleActivityResult(requestCode, resultCode, data);
    } else {
      Logger.warn("aboutApplicationRepresentationController", "onActivityResult");
    }
  }

  @Override
  public String getActivityName() {
    // A fixed name, separate from the page key.
    return "AboutApplicationActivity";
  }
}
