/*
 * Edits one reminder for an object identified by the "objectCatID" and "objectID" intent extras.
 * onCreate looks up and styles the views, binds them to a ReminderController and loads the
 * reminder through refreshReminderView. Save closes the screen only when the controller reports
 * success, while delete always closes it. A message with what 66 whose arg1 matches the
 * controller's current request id reloads the view.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import util.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener
{
    private TextView captionView     = null;
    private TextView timeTextView    = null;
    private TextView dateTextView    = null;
    
    private TextView setDefaultTextView    = null;
    private ImageButton setDefaultButton   = null;
    private ImageButton setTimeButton      = null;
    private ImageButton setDateButton      = null;
    private EditText textEditor		 	   = null;
    
    private Button saveButton        = null;
    private Button deleteButton		 = null;
    
    /**
     * Both ids default to 0 and are replaced by the extras when an intent is present; loadReminder
     * receives them as (objectId, objectCatId).
     */
    private int objectCatId = 0;
    private int objectId = 0;
    
    /**
     * Created in onCreate before refreshReminderView, which is the first method to call it.
     */
    private ReminderController reminderController = null;
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater (this);
        // All lookups here go through the inflated view, because setContentView only runs at the
        // end of onCreate and the activity's own findViewById cannot see these views before then.
        View view = inflater.inflate (R.layout.activity_one_reminder, null);
        
        captionView    = (TextView) view.findViewById (R.id.oneReminderCaption);
        timeTextView   = (TextView) view.findViewById (R.id.oneReminderTimeText);
        dateTextView   = (TextView) view.findViewById (R.id.oneReminderDateText);
        textEditor     = (EditText) view.findViewById (R.id.oneReminderText);
        ViewUtils.applyTextStyle (textEditor);
        
        saveButton  = (Button) view.findViewById (R.id.oneReminderBtnSave);
        deleteButton  = (Button) view.findViewById (R.id.oneReminderBtnDelete);
        
        // The cast requires msg_bg_in to be a nine-patch drawable; any other drawable type throws
        // ClassCastException here.
        final NinePatchDrawable drawableLeftEditText  = (NinePatchDrawable) ResourceUtils.getDrawable (this, R.drawable.msg_bg_in);
        DrawableHelper.setBackground (textEditor, drawableLeftEditText);
        
        setTimeButton = (ImageButton) view.findViewById (R.id.oneReminderSetTimeBtn);
        setTimeButton.setImageDrawable (ResourceUtils.getDrawable (android.R.drawable.ic_menu_recent_history));
        setDateButton = (ImageButton) view.findViewById (R.id.oneReminderSetDateBtn);
        setDateButton.setImageDrawable (ResourceUtils.getDrawable (android.R.drawable.ic_menu_today));
        setDefaultButton = (ImageButton) view.findViewById (R.id.oneReminderSetDefaultBtn);
        setDefaultButton.setImageDrawable (ResourceUtils.getDrawable (android.R.drawable.ic_menu_more));
        
        setDefaultTextView = (TextView) view.findViewById (R.id.oneReminderSetDefault);
        ViewUtils.applyTextStyle(captionView);
        ViewUtils.applyTextStyle(setDefaultTextView);
        ViewUtils.applyTextStyle(dateTextView);
        ViewUtils.applyTextStyle(timeTextView);

        // The controller is bound before the ids are read, but it only loads once
        // refreshReminderView runs below, after both ids are set.
        reminderController = new ReminderController (this);
        reminderController.bindViews (
                captionView, timeTextView, setTimeButton,
                dateTextView, setDateButton,  
                setDefaultTextView, setDefaultButton, textEditor);
        
        objectCatId = 0;
        objectId = 0;
        Intent intent = getIntent ();
        if (intent != null) {
        	objectCatId = BundleUtils.getInt (intent, "objectCatID", 0);
            objectId = BundleUtils.getInt (intent, "objectID", 0);
        }
        
        saveButton.setOnClickListener (this);
        deleteButton.setOnClickListener (this);

        refreshReminderView ();
    
        setContentView (view);
    }
    
    /**
     * Reloads the reminder for the current ids, then updates the title, and shows the delete
     * button only when the controller says the reminder can be deleted.
     */
    private void refreshReminderView() {
    	reminderController.loadReminder (objectId, objectCatId);
        updateTitle ();
        if(reminderController.canDelete()) {
            deleteButton.setVisibility(View.VISIBLE);
        }
        else {
            deleteButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void updateTitle () {
        super.updateTitle ();
        // The title is fixed and does not depend on the loaded reminder.
        setActionBarTitle ("Напоминание");
        refreshOptionsMenu ();
    }

    @Override
    public boolean handleMessage (Message msg)
    {
    	if (super.handleMessage (msg)) {
            return true;
        }

        // Only what 66 is handled here; any other message that the base class leaves unhandled
        // falls through to false.
        switch (msg.what) {
            case 66: 
            {
                final int requestId = msg.arg1;

                // A reply for an older or unrelated request, such as arg1 5 when getRequestId
                // returns 6, is ignored.
                if (requestId == reminderController.getRequestId ()) {
                    refreshReminderView ();
                }
                break;
            }
        }
        // Reached even after a refresh, so a handled 66 still returns false.
        return false;
    }

    @Override
    public void onClick (View v)
    {
        switch (v.getId ())
        {
            case R.id.oneReminderBtnSave:
            	// When save returns false the screen stays open, so the user can correct the
            	// input.
            	if(reminderController.save()) {
            		finish ();
            	}
            	break;
            case R.id.oneReminderBtnDelete:
            	// The screen closes whatever delete does; its result is not checked.
            	reminderController.delete();
            	finish ();
                break;
        }
    }
    
    @Override
    public String getLogTag()
    {
        // Category comes before object id, e.g. "OneReminderActivity>element=3:15".
        return String.format ("OneReminderActivity>element=%d:%d", objectCatId, objectId);
    }
    
}
