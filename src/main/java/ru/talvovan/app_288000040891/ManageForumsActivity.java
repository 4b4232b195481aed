/*
 * Inflates the forum management layout, looks up its views and hands them all to a CalendarPicker
 * controller. The controller is kept in a field, and focus changes and messages are forwarded to
 * it. The activity supplies the title, the log tag and the add-new action. That action opens
 * WebAddTalvovanOrgCommunityActivity at the new-channel URL with a fixed set of web-screen extras.
 * onClick has an empty body.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.CalendarPicker;

import app.animation.Logger;

import app.animation.ApiEndpoints;
import app.animation.BundleUtils;
import app.animation.ViewUtils;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate; onFocusChanged and handleMessage check for null before using it.
     */
    private CalendarPicker controller;

    @Override
    public void updateTitle()
    {
        super.updateTitle();

        setActionBarTitle("Добавить канал");refreshOptionsMenu();
    }

    @Override
    public String getLogTag()
    {
        return "ManageForumsActivity";
    }

    @Override
    public void onFocusChanged(boolean hasFocus)
    {
        if (controller!=null) controller.setFocused(hasFocus);
    }

    /**
     * The base class gets the message first, and a message it consumes never reaches the
     * controller. Without a controller the null is logged and false is returned.
     */
    @Override
    public boolean handleMessage(Message aMessage)
    {
        if (super.handleMessage(aMessage)) return true;

        if (controller!=null) return controller.handleMessage(aMessage);
        else Logger.logNull("manageForumsRepresentationController", "handleMessage");

        return false;
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);

        View verticalView= inflater.inflate(R.layout.activity_manage_forums, null);

        // verticalView becomes the content view, so findViewById on the activity and on
        // verticalView search the same view tree.
        setContentView(verticalView);

        LinearLayout addBtnLayout=(LinearLayout)findViewById(R.id.manageForumsAddBtnLayout);

        TextView addBtnPlusText=(TextView)findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addBtnCaptionText=(TextView)findViewById(R.id.manageForumsAddBtnCaptionText);

        ListView availableForumsListView=(ListView)findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentSearchListView=(ListView)findViewById(R.id.manageForumsCurrentSearchListView);

        LinearLayout nothingAvailableLayout=(LinearLayout)verticalView.findViewById(R.id.manageForumsNothingAvailableLayout);

        LinearLayout nothingAvailableCaptionLayout=(LinearLayout)verticalView.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);

        TextView nothingAvailableCaption=(TextView)verticalView.findViewById(R.id.manageForumsNothingAvailableCaption);

        LinearLayout btnSearch=(LinearLayout)verticalView.findViewById(R.id.manageForumsBtnSearch);
        ImageView imgSearch=(ImageView)verticalView.findViewById(R.id.manageForumsImgSearch);
        EditText searchText=(EditText)verticalView.findViewById(R.id.manageForumsSearchText);
        ImageView searchTextClearImage=(ImageView)verticalView.findViewById(R.id.manageForumsSearchTextClearImage);

        LinearLayout preloaderLayout=(LinearLayout)verticalView.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImageView=(ImageView)verticalView.findViewById(R.id.manageForumsActivityPreloaderImageView);

        ViewUtils.applyTextStyle(addBtnPlusText);
        ViewUtils.applyTextStyle(addBtnCaptionText);

        ViewUtils.applyTextStyle(nothingAvailableCaption);

        ViewUtils.applyTextStyle(searchText);

        // Runs when the controller reports an add-new request.
        controller=new CalendarPicker(this, new CalendarPicker.OnAddNewListener() {
            @Override
            public void onAddNew() {
                // The new-channel endpoint passes through completeUrl before being used as the
                // start URL.
                String url= app.text.StringUtils.completeUrl(ApiEndpoints.getNewChannelUrl());
                Intent intent=new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);

                BundleUtils.putString(intent,"web_app_title_param","Создать новый канал");
                BundleUtils.putString(intent,"web_app_start_url_param",url);
                BundleUtils.putString(intent,"web_app_tag_for_log_param","WEBNEWCHANNEL");
                BundleUtils.putString(intent,"web_app_own_urls_param","");
                BundleUtils.putBoolean(intent,"web_app_need_token_param",false);
                BundleUtils.putBoolean(intent, "web_app_show_error_as_dialog_param", false);
                // This flag is passed as the string "true", unlike the boolean extras above it.
                BundleUtils.putString(intent,"web_app_back_is_arrow_param","true");
                launchActivity(ManageForumsActivity.this,intent,"mfa:onAddNewClick>createNewChannel");
            }
        });

        // Arguments must follow bindViews' parameter order; note that nothingAvailableCaption
        // comes before nothingAvailableCaptionLayout here, the reverse of the lookup order above.
        controller.bindViews(addBtnLayout,addBtnPlusText,addBtnCaptionText,availableForumsListView,currentSearchListView,searchText,searchTextClearImage,nothingAvailableLayout,nothingAvailableCaption,nothingAvailableCaptionLayout,btnSearch,imgSearch,preloaderLayout,preloaderImageView);
    }
}
