package ru.talvovan.app_288000040891;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.about.AddApplicationsRepresentationController;

import app.animation.Logger;

import app.animation.ViewUtils;

/**
 * Screen that inflates its layout, finds the search, list, empty-state and preloader views, and
 * hands them all to a representation controller that then handles loading state and messages.
 */
public class AddApplicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate runs; the overrides below check for null so calls that arrive earlier
     * are dropped or logged instead of throwing.
     */
    private AddApplicationsRepresentationController representationController;

    @Override
    public void updateTitle() {
        // The base title setup runs first, then the action bar title is overwritten and the
        // options menu is asked to refresh.
        super.updateTitle();
        setActionBarTitle("Добавить сервис");
        refreshOptionsMenu();
    }

    @Override
    public void setLoadingState(boolean isLoading) {
        // Before onCreate the loading flag is simply discarded; nothing is stored to apply once
        // the controller exists.
        if (representationController != null)		{
            representationController.setLoadingState(isLoading);
        }
    }



    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the first chance; only messages it does not consume reach the
        // controller.
        if (super.handleMessage(message)) {
            return true;
        }
        if (representationController != null) {
            return representationController.handleMessage(message);
        } else {
            // With no controller the miss is logged and false tells the caller the message was not
            // handled.
            Logger.logNull("addApplicationsRepresentationController", "handleMessage");
            return false;
        }
    }

    /**
     * Required by View.OnClickListener; the body is empty, so any click routed here has no effect.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating by hand keeps a reference to the root view, which the empty-state and
        // preloader lookups below search.
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View contentView = inflater.inflate(R.layout.activity_add_application, null);
        setContentView(contentView);



        ListView applicationsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
        ListView applicationsCurrentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);

        LinearLayout searchLayout = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);
        ImageView searchImage = (ImageView) findViewById(R.id.addApplicationImgSearch);
        EditText searchText = (EditText) findViewById(R.id.addApplicationSearchText);
        ImageView searchClearImage = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);

        ViewUtils.applyTextStyle(searchText);

        LinearLayout nothingAvailableLayout = (LinearLayout) contentView.findViewById(R.id.addApplicationNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = (LinearLayout)contentView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView) contentView.findViewById(R.id.addApplicationNothingAvailableCaption);
        LinearLayout preloaderLayout = (LinearLayout) contentView.findViewById(R.id.addApplicationActivityPreloaderLayout);
        ImageView preloaderImageView = (ImageView) contentView.findViewById(R.id.addApplicationActivityPreloaderImageView);

        ViewUtils.applyTextStyle(nothingAvailableCaption);

        representationController = new AddApplicationsRepresentationController(this);
        // Several arguments share a type (LinearLayout, ImageView), so a wrong order here would
        // still compile but bind the wrong views.
        representationController.bindViews(applicationsListView, applicationsCurrentSearchListView,
                nothingAvailableLayout, nothingAvailableCaption, searchText,
                searchClearImage, searchLayout, searchImage,
                nothingAvailableCaptionLayout,
                preloaderLayout, preloaderImageView);

    }

    @Override
    public String getLogTag() {
        // Fixed tag that identifies this screen in log output.
        return "AddApplicationActivity";
    }

}
