/*
 * Reads a category id and an element id from the launching intent and resolves them to an Element.
 * It then inflates the form layout, finds and styles every form view, and hands those views, the
 * element and a storage-permission callback to one controller built at the end of onCreate. Later,
 * queued messages, activity results and permission results reach the activity and are passed on to
 * that controller; the base class gets the first chance to handle messages. updateTitle replaces
 * the default action bar with an inflated custom bar and binds its views to the same controller.
 * The controller field is the only state these methods share, and until onCreate assigns it, each
 * forwarding method logs the null instead of forwarding.
 */
package ru.talvovan.app_288000040891;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.about.AddTalvovanMaterialController;
import app.about.FontSettings;

import app.animation.BundleUtils;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

import model.Element;
import app.element.ElementFactory;

import app.animation.Logger;

/**
 * Screen for composing a material for one element. The activity only wires layout views and
 * lifecycle callbacks to AddTalvovanMaterialController, which owns the form behaviour. It needs the
 * ELEMENT_TO_POST_CAT_ID and ELEMENT_TO_POST_EL_ID intent extras.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Assigned once, near the end of onCreate, after super.onCreate and every view lookup have
     * run. It is null before that, so each override that uses it checks for null first and logs
     * instead. getLogTag also reads it to build the tag's state text.
     */
    private AddTalvovanMaterialController controller;

    /**
     * Rebuilds the custom action bar on every call, as long as the bar is not hidden and the three
     * inherited bar views exist, then asks the controller to refresh it. Everything here runs
     * after the base implementation and builds on whatever that call set up.
     */
    @Override
    public void updateTitle()
    {
        super.updateTitle();
        // When the bar is hidden, nothing is inflated and setCustomActionBarShown is skipped, but
        // the controller is still invalidated further down.
        if (!isActionBarHidden())
        {
            // All three inherited views must be non-null. If any is missing, the default bar is
            // left as it is, but setCustomActionBarShown(true) below still runs.
            if (defaultActionBarView != null && actionBarCustomLayout != null && actionBarView != null) //remove (hide) default Action Bar
            {
                // The default bar is set to GONE rather than removed, so it takes no space while
                // the custom bar stands in for it.
                defaultActionBarView.setVisibility(View.GONE);
                // Clearing first matters because a freshly inflated bar is added on every pass;
                // without this, repeated calls would stack bars on top of each other.
                actionBarCustomLayout.removeAllViews();

                //Get LayoutInflater
                LayoutInflater li = BaseActivity.getInflater(this);
                // The inflate on the next line uses a null root, so the layout_ attributes on the
                // inflated root are not applied; addView further down gives it the parent's
                // default layout parameters instead.
                int actionBarLayoutId = R.layout.msg_form_action_bar_layout;

                //Start add custom Action Bar
                View userInfoLayoutView = li.inflate(actionBarLayoutId, null);
                // Only the left and right layouts are null-checked below. The back button, name
                // and status text views are used directly, so the bar layout must contain those
                // ids.
                LinearLayout appBarUserClickableLayout = userInfoLayoutView.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout appBarUserLeftLayout = userInfoLayoutView.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout appBarUserRightLayout = userInfoLayoutView.findViewById(R.id.AppBarUserRightLayout);
                ImageButton appBarUserBackButton = userInfoLayoutView.findViewById(R.id.AppBarBackBtn);
                // The back button stays hidden on this screen. The icon set next is visible only
                // if other code later shows the button again.
                appBarUserBackButton.setVisibility(View.GONE);
                appBarUserBackButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView appBarUserPhoto = userInfoLayoutView.findViewById(R.id.AppBarUserPhoto);
                ImageView appBarUserStatus = userInfoLayoutView.findViewById(R.id.AppBarUserStatus);
                ImageView appBarUserAlarmAnimation = userInfoLayoutView.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView appBarUserTypingAnimation = userInfoLayoutView.findViewById(R.id.AppBarUserTypingAnimation);
                TextView appBarUserName = userInfoLayoutView.findViewById(R.id.AppBarUserName);
                ViewUtils.applyTextStyle(appBarUserName, this);
                ViewUtils.setTextSize(appBarUserName, FontSettings.getTitleTextSize());
                // The typeface is read back after applyTextStyle, so the family that call set is
                // kept and only the bold style is added. The title and subtitle sizes come from
                // FontSettings.
                appBarUserName.setTypeface(appBarUserName.getTypeface(), Typeface.BOLD);
                // Clears any click listener on the name, so tapping it triggers nothing from this
                // screen.
                appBarUserName.setOnClickListener(null);
                TextView appBarUserExStatus = userInfoLayoutView.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyTextStyle(appBarUserExStatus, this);
                ViewUtils.setTextSize(appBarUserExStatus, FontSettings.getSubtitleTextSize());
                // Both paddings are the same 5 dp converted to pixels for this context. The bar
                // view gets them on both sides, and the custom layout below reuses only the left
                // value.
                int leftPadding = ViewUtils.dpToPx(5.0F, this);
                int rightPadding = ViewUtils.dpToPx(5.0F, this);
                actionBarView.setPadding(leftPadding, 0, rightPadding, 0);
                // The null checks make both side layouts optional in the inflated layout. When
                // present, each loses any listener and is set to GONE, so it takes no space.
                if (appBarUserLeftLayout != null)
                {
                    appBarUserLeftLayout.setOnClickListener(null);
                    appBarUserLeftLayout.setVisibility(View.GONE);
                }

                if (appBarUserRightLayout != null)
                {
                    appBarUserRightLayout.setOnClickListener(null);
                    appBarUserRightLayout.setVisibility(View.GONE);
                }

                // The bar is added, made visible and centred vertically only after all of its
                // child views are configured.
                actionBarCustomLayout.addView(userInfoLayoutView);
                actionBarCustomLayout.setVisibility(View.VISIBLE);
                actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
                actionBarCustomLayout.setPadding(leftPadding, 0, 0, 0);

                // Without a controller, the new bar views are shown but bound to nothing. Only a
                // later call, which clears and re-inflates the bar, can bind them.
                if (controller != null)
                {
                    // The first argument is null. The rest are positional and include four
                    // ImageViews, three LinearLayouts and two TextViews, so swapping two of the
                    // same type would still compile but bind the wrong view.
                    controller.bindActionBarViews(null, appBarUserPhoto, appBarUserStatus, appBarUserAlarmAnimation,
                            appBarUserTypingAnimation, appBarUserClickableLayout, appBarUserLeftLayout, appBarUserRightLayout, appBarUserName, appBarUserExStatus);
                    // Attached is set before the first invalidate. Because the controller is
                    // invalidated again after this if-block, a freshly rebuilt bar is refreshed
                    // twice in one call.
                    controller.setActionBarAttached(true);
                    controller.invalidateActionBar();
                }
                else
                {
                    // The second string tells the two null checks in this method apart: "init"
                    // here and "invalidate" below.
                    Logger.logNull("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
                }
            }

            // This runs whenever the bar is not hidden, even if the three-view check above failed
            // and nothing was inflated.
            setCustomActionBarShown(true);
        }

        // Runs on every call, whether the bar is hidden or not, and after any rebuild above.
        if (controller != null)
        {
            controller.invalidateActionBar();
        }
        else
        {
            Logger.logNull("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        }

        // Requests a layout pass and a redraw once the children have been swapped and the
        // controller refreshed, so the new bar is measured and drawn.
        if (actionBarCustomLayout != null)
        {
            actionBarCustomLayout.requestLayout();
            actionBarCustomLayout.invalidate();
        }
    }

    /**
     * Returns true only if the base class or the controller handled the message. The base class
     * always goes first, so a message it handles never reaches the controller.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        if (super.handleMessage(msg))
        {
            return true;
        }
        else if (controller != null)
        {
            // The controller's boolean answer is returned unchanged as this method's result.
            boolean result = controller.handleMessage(msg);
            return result;
        }
        else
        {
            // Without a controller, the message is only logged and reported as unhandled by the
            // false below.
            Logger.logNull("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
        }

        return false;
    }

    /**
     * The base class sees the result first. Every request code and result code is then passed on
     * unchanged, because this method does no filtering of its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
    {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        if (controller != null)
        {
            // The data intent is passed through as is, including when it is null.
            controller.onActivityResult(requestCode, resultCode, dataIntent);
        }
        else
        {
            Logger.logNull("addTalvovanMaterialRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onClick(View view)
    {
    }

    /**
     * Checks the target element, inflates and styles the form, then creates the controller and
     * binds every view to it. The controller is assigned only near the end, so any overridden
     * callback that runs earlier in this method finds it null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays null unless the intent exists, both ids are positive, and the factory returns an
        // element for them.
        Element elementToPost = null;
        Intent activityIntent = getIntent();
        if (activityIntent != null)
        {
            // -1 is passed as the default value, and the check below rejects it, along with 0 and
            // any other value below 1.
            int catId = BundleUtils.getInt(activityIntent, "ELEMENT_TO_POST_CAT_ID", -1);
            int elId = BundleUtils.getInt(activityIntent, "ELEMENT_TO_POST_EL_ID", -1);
            // Example: catId 3 and elId 17 pass the check and call getElement(17, 3), with the
            // element id first. catId 3 with elId -1 skips the lookup, and the toast below
            // follows.
            if (catId > 0 && elId > 0)
            {
                // Note the argument order: the element id comes first and the category id second,
                // the reverse of the order the extras are read in.
                elementToPost = ElementFactory.getElement(elId, catId);
            }
        }

        // Reached when there is no intent, when either id is not positive, or when getElement
        // returned null.
        if (elementToPost == null)
        {
            // A long toast asks for a channel to be set, and finish() then closes the screen.
            Toast.makeText(this, "Необходимо задать канал", Toast.LENGTH_LONG).show();
            finish();
        }

        // The content view must be set before any findViewById below, or those lookups would find
        // nothing.
        setContentView(R.layout.activity_add_talvovan_material);
        // Most sections follow one pattern: an outer layout, a caption layout with its caption
        // text, then the input views. Every TextView-based view, including edit texts, check boxes
        // and radio buttons, gets applyTextStyle right after it is found.
        ScrollView activityAddTalvovanMaterialScrollView = this.findViewById(R.id.activityAddTalvovanMaterialScrollView);
        LinearLayout activityAddTalvovanMaterialTotalLayout = this.findViewById(R.id.activityAddTalvovanMaterialTotalLayout);
        LinearLayout activityAddTalvovanMaterialTypeLayout = this.findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        LinearLayout activityAddTalvovanMaterialTypeCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        TextView activityAddTalvovanMaterialTypeCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        // These calls use the one-argument applyTextStyle, unlike the two-argument form with a
        // context used for the action bar.
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialTypeCaptionTextView);
        RadioGroup activityAddTalvovanMaterialTypeRadioGroup = this.findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        RadioButton activityAddTalvovanMaterialTypeNews = this.findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialTypeNews);
        RadioButton activityAddTalvovanMaterialTypePressRelease = this.findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialTypePressRelease);
        RadioButton activityAddTalvovanMaterialTypeArticle = this.findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialTypeArticle);
        LinearLayout activityAddTalvovanMaterialTitleLayout = this.findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        LinearLayout activityAddTalvovanMaterialTitleCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        TextView activityAddTalvovanMaterialTitleCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialTitleCaptionTextView);
        LinearLayout activityAddTalvovanMaterialTitleEditTextLayout = this.findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText activityAddTalvovanMaterialTitleEditText = this.findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialTitleEditText);
        LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialCustomOptionsLayout = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);
        LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialCustomOptionTopCheckBox);
        TextView activityAddTalvovanMaterialCustomOptionTopHintText = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialCustomOptionTopHintText);
        LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox = this.findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        LinearLayout activityAddTalvovanMaterialAuthorLayout = this.findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        TextView activityAddTalvovanMaterialAuthorCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialAuthorCaptionTextView);
        LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout = this.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout = this.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        Spinner activityAddTalvovanMaterialAuthorSpinner = this.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView activityAddTalvovanMaterialAuthorSpinnerImg = this.findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);
        LinearLayout activityAddTalvovanMaterialMainPhotoLayout = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        TextView activityAddTalvovanMaterialMainPhotoCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialMainPhotoCaptionTextView);
        LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout = this.findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText = this.findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage = this.findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);
        LinearLayout activityAddTalvovanMaterialMessageLayout = this.findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        LinearLayout activityAddTalvovanMaterialMessageCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        TextView activityAddTalvovanMaterialMessageCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialMessageCaptionTextView);
        LinearLayout activityAddTalvovanMaterialMessageEditTextLayout = this.findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText activityAddTalvovanMaterialMessageEditText = this.findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialMessageEditText);
        LinearLayout activityAddTalvovanMaterialClearTagsLayout = this.findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout = this.findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialClearTagsCheckBox = this.findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialClearTagsCheckBox);
        LinearLayout activityAddTalvovanMaterialSourceLinkLayout = this.findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        TextView activityAddTalvovanMaterialSourceLinkCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialSourceLinkCaptionTextView);
        LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout = this.findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText activityAddTalvovanMaterialSourceLinkEditText = this.findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialSourceLinkEditText);
        LinearLayout activityAddTalvovanMaterialSourceNameLayout = this.findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        TextView activityAddTalvovanMaterialSourceNameCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialSourceNameCaptionTextView);
        LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout = this.findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText activityAddTalvovanMaterialSourceNameEditText = this.findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialSourceNameEditText);
        LinearLayout activityAddTalvovanMaterialCloseCommentsLayout = this.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout = this.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox = this.findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialCloseCommentsCheckBox);
        LinearLayout activityAddTalvovanMaterialPostTimeLayout = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        TextView activityAddTalvovanMaterialPostTimeCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialPostTimeCaptionTextView);
        LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView activityAddTalvovanMaterialPostTimeValuesDateTextView = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialPostTimeValuesDateTextView);
        TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        LinearLayout activityAddTalvovanMaterialPostTimeHintLayout = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText = this.findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        LinearLayout activityAddTalvovanMaterialAttachmentsLayout = this.findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout = this.findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        TextView activityAddTalvovanMaterialAttachmentsCaptionTextView = this.findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialAttachmentsCaptionTextView);
        LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout = this.findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout = this.findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText = this.findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout = this.findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);
        LinearLayout activityAddTalvovanMaterialCreateBtnLayout = this.findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddBtnLayout = this.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView activityAddTalvovanMaterialAddBtnLayoutText = this.findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        ViewUtils.applyTextStyle(activityAddTalvovanMaterialAddBtnLayoutText);
        // The constructor receives this activity, the element resolved above and a permission
        // callback. bindViews is called right after construction, so the constructor runs before
        // the controller holds any form view.
        this.controller = new AddTalvovanMaterialController(this, elementToPost,
                new AddTalvovanMaterialController.PermissionRequester() {
                    @Override
                    public void requestPermission(int requestCode) {
                        // Requests READ_EXTERNAL_STORAGE with the request code the controller
                        // supplies. The answer comes back through onRequestPermissionsResult
                        // below, which returns that same code to the controller.
                        ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, requestCode);
                    }
                });
        // The arguments are positional and many share a type, mostly LinearLayout, so a swapped
        // pair would still compile but bind the wrong view. The order must match the bindViews
        // parameter list, section by section from the type radio group through to the add button.
        controller.bindViews(activityAddTalvovanMaterialScrollView,
                activityAddTalvovanMaterialTotalLayout,
                activityAddTalvovanMaterialTypeLayout,
                activityAddTalvovanMaterialTypeCaptionLayout,
                activityAddTalvovanMaterialTypeCaptionTextView,
                activityAddTalvovanMaterialTypeRadioGroup,
                activityAddTalvovanMaterialTypeNews,
                activityAddTalvovanMaterialTypePressRelease,
                activityAddTalvovanMaterialTypeArticle,
                activityAddTalvovanMaterialTitleLayout,
                activityAddTalvovanMaterialTitleCaptionLayout,
                activityAddTalvovanMaterialTitleCaptionTextView,
                activityAddTalvovanMaterialTitleEditTextLayout,
                activityAddTalvovanMaterialTitleEditText,
                activityAddTalvovanMaterialCustomOptionsTotalLayout,
                activityAddTalvovanMaterialCustomOptionsCaptionLayout,
                activityAddTalvovanMaterialCustomOptionsLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionTopCheckBox,
                activityAddTalvovanMaterialCustomOptionTopHintText,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout,
                activityAddTalvovanMaterialCustomOptionVisibilityCheckBox,
                activityAddTalvovanMaterialAuthorLayout,
                activityAddTalvovanMaterialAuthorCaptionLayout,
                activityAddTalvovanMaterialAuthorCaptionTextView,
                activityAddTalvovanMaterialAuthorSpinnerOuterLayout,
                activityAddTalvovanMaterialAuthorSpinnerInnerLayout,
                activityAddTalvovanMaterialAuthorSpinner,
                activityAddTalvovanMaterialAuthorSpinnerImg,
                activityAddTalvovanMaterialMainPhotoLayout,
                activityAddTalvovanMaterialMainPhotoCaptionLayout,
                activityAddTalvovanMaterialMainPhotoCaptionTextView,
                activityAddTalvovanMaterialMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnLayout,
                activityAddTalvovanMaterialAddMainPhotoBtnLayoutText,
                activityAddTalvovanMaterialMainPhotoPreviewLayout,
                activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageLayout,
                activityAddTalvovanMaterialMainPhotoPreviewImageView,
                activityAddTalvovanMaterialMainPhotoPreviewDeleteImage,
                activityAddTalvovanMaterialMessageLayout,
                activityAddTalvovanMaterialMessageCaptionLayout,
                activityAddTalvovanMaterialMessageCaptionTextView,
                activityAddTalvovanMaterialMessageEditTextLayout,
                activityAddTalvovanMaterialMessageEditText,
                activityAddTalvovanMaterialClearTagsLayout,
                activityAddTalvovanMaterialClearTagsCaptionLayout,
                activityAddTalvovanMaterialClearTagsCheckBoxLayout,
                activityAddTalvovanMaterialClearTagsCheckBox,
                activityAddTalvovanMaterialSourceLinkLayout,
                activityAddTalvovanMaterialSourceLinkCaptionLayout,
                activityAddTalvovanMaterialSourceLinkCaptionTextView,
                activityAddTalvovanMaterialSourceLinkEditTextLayout,
                activityAddTalvovanMaterialSourceLinkEditText,
                activityAddTalvovanMaterialSourceNameLayout,
                activityAddTalvovanMaterialSourceNameCaptionLayout,
                activityAddTalvovanMaterialSourceNameCaptionTextView,
                activityAddTalvovanMaterialSourceNameEditTextLayout,
                activityAddTalvovanMaterialSourceNameEditText,
                activityAddTalvovanMaterialCloseCommentsLayout,
                activityAddTalvovanMaterialCloseCommentsCaptionLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBoxLayout,
                activityAddTalvovanMaterialCloseCommentsCheckBox,
                activityAddTalvovanMaterialPostTimeLayout,
                activityAddTalvovanMaterialPostTimeCaptionLayout,
                activityAddTalvovanMaterialPostTimeCaptionTextView,
                activityAddTalvovanMaterialPostTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeDateTimeValuesLayout,
                activityAddTalvovanMaterialPostTimeValuesDateTextView,
                activityAddTalvovanMaterialPostTimeValuesTimeTextView,
                activityAddTalvovanMaterialPostTimeValuesRemoveImageView,
                activityAddTalvovanMaterialPostTimeHintLayout,
                activityAddTalvovanMaterialPostTimeHintCaptionLayout,
                activityAddTalvovanMaterialPostTimeHintValueLayout,
                activityAddTalvovanMaterialPostTimeValuesTimeHintText,
                activityAddTalvovanMaterialAttachmentsLayout,
                activityAddTalvovanMaterialAttachmentsCaptionLayout,
                activityAddTalvovanMaterialAttachmentsCaptionTextView,
                activityAddTalvovanMaterialAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnLayout,
                activityAddTalvovanMaterialAddAttachmentsBtnLayoutText,
                activityAddTalvovanMaterialAttachmentsNamesLayout,
                activityAddTalvovanMaterialCreateBtnLayout,
                activityAddTalvovanMaterialAddBtnLayout,
                activityAddTalvovanMaterialAddBtnLayoutText);

    }

    /**
     * Passes the system's answer, including the request code the controller chose for its storage
     * request, through unchanged. Without a controller, the result is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (controller != null)
        {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else
        {
            Logger.logNull("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume()
    {
        // Only calls the base class; nothing specific to this screen happens on resume.
        super.onResume();
    }

    @Override
    public void onStart()
    {
        // Only calls the base class; nothing specific to this screen happens on start.
        super.onStart();
    }

    /**
     * Once the controller exists, the text after '>' is whatever getStateDescription returns. For
     * example, a description of "idle" gives "AddTalvovanMaterialActivity>idle".
     */
    @Override
    public String getLogTag()
    {
        // Before the controller exists, for example during super.onCreate, this yields
        // "AddTalvovanMaterialActivity>no_info".
        return String.format("AddTalvovanMaterialActivity>%s", controller != null ? controller.getStateDescription() : "no_info");
    }
}
