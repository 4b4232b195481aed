/*
 * An activity that shows one of three font adjustment screens (contacts, messages or marks),
 * chosen by an integer in the launching intent. onCreate inflates the layout for that choice and
 * looks up only that layout's captions, preview views, decrease/increase buttons, value fields and
 * save button. It then hands every reference to a FontSettings controller, with null for each view
 * the chosen layout lacks. From then on the activity defers to the controller: it starts the
 * controller in onStart, takes the action bar title from it, and lets it handle back presses
 * first. The controller also gets a listener that finishes the activity.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.about.FontSettings;

import app.animation.Logger;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the inflated layout; every findViewById in onCreate searches it, so it must be set
     * before any view lookup.
     */
    private View                mRootView = null;
    /**
     * Created once in onCreate; the lifecycle methods below still check it for null and report
     * through Logger.logNull rather than throwing.
     */
    private FontSettings controller;

    @Override
    public String getLogTag() {
        return "ForumOneMsgChangesActivity";
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts at 0 so that a missing intent leaves the contacts screen selected.
        int    nAdjType = 0;

        Intent curIntent = getIntent();
        if (curIntent != null) {
            // The last argument is the fallback, so an intent without this extra also yields 0.
            nAdjType = BundleUtils.getInt(curIntent, "font_adjustment_type", 0);
        }
        // The layout is picked from the same value that later selects which views to look up, so
        // the two must stay in step.
        int    nLayout = getLayoutIdForType(nAdjType);

        // Inflated with no parent and then set as the whole content view.
        mRootView = BaseActivity.getInflater(this).inflate(nLayout, null);
        setContentView(mRootView);

        // The controller exists before any views are bound to it; its finish callback simply
        // closes this activity.
        controller = new FontSettings(this, nAdjType, new FontSettings.OnFinishListener() {
            @Override
            public void onFinish() {
                FontAdjustmentActivity.this.finish();
            }
        });

        // Every reference starts as null; only the branch for the chosen type fills in its own
        // views, and the rest reach bindViews as null.
        LinearLayout         contactsMainLayout = null;
        TextView             contactUserName = null;
        TextView             contactOrgName = null;
        TextView             contactGroupName = null;
        ImageView            contactGroupIcon = null;
        Button               contactsUserSizeDecBtn = null;
        Button               contactsUserSizeIncBtn = null;
        Button               contactsOrgSizeDecBtn = null;
        Button               contactsOrgSizeIncBtn = null;
        Button               contactsGroupSizeDecBtn = null;
        Button               contactsGroupSizeIncBtn = null;

        // message and marks screens share the message layout, text size and line spacing controls
        LinearLayout         msgLayout = null;
        Button               textSizeDecBtn = null;
        Button               textSizeIncBtn = null;
        Button               lineSpacingDecBtn = null;
        Button               lineSpacingIncBtn = null;

        LinearLayout         messagesMainLayout = null;
        TextView             messagesText = null;
        TextView             messagesDate = null;
        Button               messagesDateSizeDecBtn = null;
        Button               messagesDateSizeIncBtn = null;

        LinearLayout         marksMainLayout = null;
        TextView             marksText = null;

        Button               saveBtn = null;

        EditText             contactsUserSizeValueText = null;
        EditText             contactsOrgSizeValueText = null;
        EditText             contactsGroupSizeValueText = null;

        EditText             messagesTextSizeValueText = null;
        EditText             messagesDateSizeValueText = null;
        EditText             messagesLineSpacingValueText = null;

        EditText             marksTextSizeValueText = null;
        EditText             marksLineSpacingValueText = null;

        // Contacts screen: style the three size captions, then fetch the preview rows plus a
        // decrease button, increase button and value field for each of user, organisation and
        // group size.
        if (nAdjType == 0) {
            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.fontAdjustContactGroupSizeCaption));

            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.fontAdjustContactUserSizeCaption));

            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.fontAdjustContactOrgSizeCaption));

            contactsMainLayout = (LinearLayout) mRootView.findViewById(R.id.fontAdjustContactsMainLayout);

            contactUserName = (TextView) mRootView.findViewById(R.id.fontAdjustContactUserName);

            contactOrgName = (TextView) mRootView.findViewById(R.id.fontAdjustContactOrgName);

            contactGroupName = (TextView) mRootView.findViewById(R.id.fontAdjustContactGroupName);

            contactGroupIcon = (ImageView) mRootView.findViewById(R.id.fontAdjustContactGroupImg);

            contactsUserSizeDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);

            contactsUserSizeIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);

            contactsUserSizeValueText = (EditText) mRootView.findViewById(R.id.fontAdjustContactUserSizeValue);

            contactsOrgSizeDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);

            contactsOrgSizeIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);

            contactsOrgSizeValueText = (EditText) mRootView.findViewById(R.id.fontAdjustContactOrgSizeValue);

            contactsGroupSizeDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);

            contactsGroupSizeIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);

            contactsGroupSizeValueText = (EditText) mRootView.findViewById(R.id.fontAdjustContactGroupSizeValue);

            saveBtn = (Button) mRootView.findViewById(R.id.fontAdjustContactSave);
        } else if (nAdjType == 1) {
            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));

            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));

            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));

            messagesMainLayout = (LinearLayout) mRootView.findViewById(R.id.fontAdjustMessagesMainLayout);

            msgLayout = (LinearLayout) mRootView.findViewById(R.id.fontAdjustMessagesMsgLayout);

            messagesText = (TextView) mRootView.findViewById(R.id.fontAdjustMessagesText);
            // Only the message body preview receives the shared text style here; the date preview
            // is left as inflated.
            ViewUtils.applyTextStyle(messagesText);

            messagesDate = (TextView) mRootView.findViewById(R.id.fontAdjustMessagesDate);

            textSizeDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);

            textSizeIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);

            messagesTextSizeValueText = (EditText) mRootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);

            messagesDateSizeDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);

            messagesDateSizeIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);

            messagesDateSizeValueText = (EditText) mRootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);

            lineSpacingDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);

            lineSpacingIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);

            messagesLineSpacingValueText = (EditText) mRootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);

            saveBtn = (Button) mRootView.findViewById(R.id.fontAdjustMessagesSave);
        } else if (nAdjType == 2) {
            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.marksTextSizeCaptionText));

            ViewUtils.applyTextStyle(mRootView.findViewById(R.id.marksLineSpacingCaptionText));

            marksMainLayout = (LinearLayout) mRootView.findViewById(R.id.fontAdjustMarksMainLayout);

            msgLayout = (LinearLayout) mRootView.findViewById(R.id.fontAdjustMarksMsgLayout);

            marksText = (TextView) mRootView.findViewById(R.id.fontAdjustMarksText);

            textSizeDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);

            textSizeIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);

            marksTextSizeValueText = (EditText) mRootView.findViewById(R.id.fontAdjustMarksTextSizeValue);

            lineSpacingDecBtn = (Button) mRootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);

            lineSpacingIncBtn = (Button) mRootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);

            marksLineSpacingValueText = (EditText) mRootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);

            saveBtn = (Button) mRootView.findViewById(R.id.fontAdjustMarksSave);
        }

        // Arguments are positional and many share a type, so their order must match the
        // FontSettings signature exactly; a swap would compile and silently wire the wrong views.
        // One slot is always passed a literal null.
        controller.bindViews(contactsMainLayout, contactUserName, contactOrgName, contactGroupName, contactGroupIcon,
                contactsUserSizeDecBtn, contactsUserSizeIncBtn, contactsOrgSizeDecBtn,
                contactsOrgSizeIncBtn, contactsGroupSizeDecBtn, contactsGroupSizeIncBtn,
                messagesMainLayout, msgLayout, messagesText, messagesDate,
                textSizeDecBtn, textSizeIncBtn, messagesDateSizeDecBtn,
                messagesDateSizeIncBtn, lineSpacingDecBtn, lineSpacingIncBtn,
                marksMainLayout, marksText, saveBtn, null, contactsUserSizeValueText,
                contactsOrgSizeValueText, contactsGroupSizeValueText, messagesTextSizeValueText,
                messagesDateSizeValueText, messagesLineSpacingValueText, marksTextSizeValueText,
                marksLineSpacingValueText);
    }

    /**
     * Maps the type to a layout: 1 gives messages and 2 gives marks. Any other value, such as 0, 7
     * or -1, falls through the switch and keeps the contacts layout.
     */
    private int getLayoutIdForType(int nAdjType) {
        int    nLayoutId = R.layout.font_adjustment_contacts;
        switch (nAdjType) {
            case 1:
                nLayoutId = R.layout.font_adjustment_messages;
                break;
            case 2:
                nLayoutId = R.layout.font_adjustment_marks;
                break;
        }
        return nLayoutId;
    }

    @Override
    public void onStart() {
        // The base class runs first; the controller is then started each time the activity becomes
        // visible, after onCreate has bound the views.
        super.onStart();
        if (controller != null) {
            controller.start();
        } else {
            Logger.logNull("fontAdjustmentRepresentationController", "onStart");
        }
    }

    @Override
    public void updateTitle() {
        super.updateTitle();
        // Stays empty when no controller exists, so the title is cleared rather than left stale.
        String actionBarTitle = "";
        if (controller != null) {
            actionBarTitle = controller.getActionBarTitle();
        } else {
            Logger.logNull("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
        }
        setActionBarTitle(actionBarTitle);
        // The options menu is refreshed after the title changes so the action bar redraws with
        // both.
        refreshOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (controller != null) {
            // A true result means the controller consumed the press, for example by handling
            // unsaved changes itself, and the default back behaviour that would close the screen
            // is skipped.
            if (controller.handleBackPressed())
                return;
        } else {
            Logger.logNull("fontAdjustmentRepresentationController", "onBackPressed");
        }
        // Reached when the controller returns false or is missing, so back then behaves as in any
        // other activity.
        super.onBackPressed();
    }
}
