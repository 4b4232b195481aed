/*
 * Opens a forum message editor whose logic lives in ForumMessageController. onCreate styles the
 * text views, then reads from the intent the action type, the target element id and, for action
 * types 1 and 2, a message series/number pair. It builds the controller with these ids and a
 * finish callback, then attaches the views. The title and message handling come from the
 * controller after the base class. saveState writes back the action type and only the ids that are
 * positive.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.about.ForumMessageController;

import model.Element;

import app.animation.Logger;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000040891.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity {


    private int actionType;
    private int elementNumber;
    private int elementSeries;

    /**
     * Read only for action types 1 and 2; otherwise they stay 0.
     */
    private int tempModNumId;
    private int tempModSerId;

    /**
     * Draft and parent ids stay 0 in this class and are passed to the controller as they are.
     */
    private int draftNumId;
    private int draftSerId;

    private int parentSerId;
    private int parentNumId;

    private ForumMessageController forumMessageController;


    @Override
    public void updateTitle() {
        super.updateTitle();

        String titleStr;

        // Falls back to an empty title with a warning when the controller is missing.
        if (forumMessageController != null) {
            titleStr = forumMessageController.getTitle();
        } else {
            Logger.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
            titleStr = "";
        }

        setActionBarTitle(titleStr);
        refreshOptionsMenu();
    }

    /**
     * Base class first; unhandled messages go to the controller, or false when there is none.
     */
    public boolean handleMessage(Message msg) {
        boolean retVal = false;
        if (!super.handleMessage(msg)) {

            if (forumMessageController != null) retVal = forumMessageController.handle(msg);
            else Logger.warn("forumMessageRepresentationController", "handleMessage");

        } else retVal = true;
        return retVal;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        LayoutInflater inflater = getInflater(this);


        View view = inflater.inflate(R.layout.activity_one_forum_message, null);
        setContentView(view);

        CheckBox forumMessageImportantCheckBox = (CheckBox) view.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView forumMessageCaption = (TextView) view.findViewById(R.id.oneForumMessageCaption);
        EditText forumMessageSubjectValue = (EditText) view.findViewById(R.id.oneForumMessageSubjectValue);
        EditText forumMessageText = (EditText) view.findViewById(R.id.oneForumMessageText);
        ScrollView forumMessageAttachmentsScrollView = (ScrollView) view.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout forumMessageAttachmentsPanel  = (FlowLayout) view.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView forumMessageSaveBtnTxt = (TextView) view.findViewById(R.id.oneForumMessageSaveBtnTxt);

        ViewUtils.applyTextStyle(forumMessageImportantCheckBox);
        ViewUtils.applyTextStyle(forumMessageCaption);
        ViewUtils.applyTextStyle(forumMessageSubjectValue);
        ViewUtils.applyTextStyle(forumMessageText);
        ViewUtils.applyTextStyle(forumMessageSaveBtnTxt);


        // These defaults remain when there is no intent; action type -1 matches no case of the
        // switch below.
        actionType = -1;
        elementNumber = -2;
        elementSeries = -1;
        tempModSerId = 0;
        tempModNumId = 0;
        draftSerId = 0;
        draftNumId = 0;
        parentSerId = 0;
        parentNumId = 0;

        Intent intent = getIntent();
        if (intent != null) {
            actionType = BundleUtils.getInt(intent, "forum_action_type", -1);
            // The "bundle_param_element" extra is parsed into a number and type; a missing extra
            // passes "" to parseId.
            Logger.ElementId elemId = Element.parseId(BundleUtils.getString(intent, "bundle_param_element", ""));
            elementNumber = elemId.id;
            elementSeries = elemId.type;

            // Types 1 and 2 share one branch; any other type keeps both temp ids at 0.
            switch (actionType) {
                case 1:
                case 2: {
                    tempModSerId = BundleUtils.getInt(intent, "forum_msg_ser_id", 0);
                    tempModNumId = BundleUtils.getInt(intent, "forum_msg_num_id", 0);
                    break;
                }
            }

        }


        // The ids follow action, element number and series as series-then-number pairs for temp,
        // draft and parent; all are ints, so a swapped pair would still compile.
        ForumMessageController controller = new ForumMessageController(this, new ForumMessageController.FinishListener() {
            @Override
            public void onFinish() {
                // The controller closes the screen only through this callback.
                finish();
            }
        }, actionType, elementNumber, elementSeries, tempModSerId, tempModNumId, draftSerId, draftNumId, parentSerId, parentNumId);
        forumMessageController = controller;
        controller.attachViews(forumMessageImportantCheckBox, forumMessageCaption, forumMessageSubjectValue, forumMessageText, forumMessageAttachmentsScrollView, forumMessageAttachmentsPanel, forumMessageSaveBtnTxt);


    }


    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) return;


        try {

            BundleUtils.putInt(bundle, "forum_action_type", actionType);

            // Written only when both parts are positive, so the default -2/-1 pair is left out.
            if (elementNumber > 0 && elementSeries > 0)
                BundleUtils.putString(bundle, "bundle_param_element", Element.formatParam(elementSeries, elementNumber));

            // A zero id is not written, and reading it back yields the same 0 default.
            if (tempModSerId > 0)
                BundleUtils.putInt(bundle, "forum_msg_ser_id", tempModSerId);

            if (tempModNumId > 0)
                BundleUtils.putInt(bundle, "forum_msg_num_id", tempModNumId);

        } catch (Exception e) {
        }
    }

    @Override
    public String getLogTag() {
        // The element appears as series:number.
        return String.format("OneForumMessageActivity\u003eelement=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", elementSeries, elementNumber, actionType,
                tempModSerId, tempModNumId);
    }

}
