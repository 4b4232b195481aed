/*
 * Shows and edits one note whose id comes from the "note_id" intent extra. onCreate inflates the
 * layout, collects its views and hands them all to a NoteEditor, which then drives the note's
 * content. The activity mostly forwards work to that editor: messages BaseActivity leaves
 * unhandled, the title, saving on pause and stop, reloading on resume, and scrolling on focus
 * change. The options menu adds an archive item that opens NoteArchiveActivity for the same note
 * id.
 */
package ru.talvovan.app_288000040891;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.NoteEditor;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import model.Element;

import listener.CloseListener;

import app.animation.Logger;

import ru.talvovan.app_288000040891.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created once in onCreate; every callback that uses it checks for null first and logs a
     * warning instead of calling through.
     */
    private NoteEditor noteController;
    /**
     * Stays 0 until onCreate sets it to -1 or to the extra's value; the page key, log tag and
     * archive intent all read it.
     */
    private int noteId = 0;

    /**
     * Builds the page key from a note id, e.g. 42 gives "note=42"; it is static so the same key
     * can be built without an instance.
     */
    public static String formatNoteParam (final int noteId) {
        return String.format ("note=%d", noteId);
    }
    
    @Override
    public String getPageKey() {
        // Built from the current noteId, so it reads "note=0" before onCreate has run.
        return formatNoteParam (noteId);
    }
    
    @Override
    public void updateTitle () {
        super.updateTitle ();
        // The editor shows the note title after the base class has applied its own title.
        if (noteController != null) {
        noteController.showNoteTitle ();
        }
        else {
            Logger.warn ("noteRepresentationController", "invalidateActionBarForActivity");
        }
    }
    
    @Override
    public void onItemChanged (final int itemId) {
        super.onItemChanged (itemId);
    }
    
    /**
     * Main message handling method. Messages are received here.
     */
    @Override
    public boolean handleMessage (final Message msg) {
		// BaseActivity gets the first chance at every message; only messages it leaves unhandled
		// reach the editor, and with no editor the result is false.
		if (super.handleMessage (msg)) {
			return true;
		}
        
        if (noteController != null)
        return noteController.handleMessage (msg);
        else {
            Logger.warn ("noteRepresentationController", "handleMessage");
            return false;
        }
    }

    
    @Override
    public void onClick (View v) {
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        LayoutInflater inflater = getInflater (this);
        View view = inflater.inflate (R.layout.activity_one_note_view, null);
        setContentView (view);
        
        Intent intent = getIntent ();
        // -1 covers both a null intent and a missing extra, and this value is passed to NoteEditor
        // unchanged.
        noteId = -1;
        if (intent != null) {
            noteId = BundleUtils.getInt (intent, "note_id", -1);
        }

        final RelativeLayout textLayout = (RelativeLayout) view.findViewById (R.id.oneNoteViewTextLayout);
        final LinearLayout mainLayout = (LinearLayout) view.findViewById (R.id.oneNoteActivityMainLayout);
        final EditTextWithKeyPrelistener text = (EditTextWithKeyPrelistener) view.findViewById (R.id.oneNoteViewText);
        final ScrollView textScroll = (ScrollView) view.findViewById (R.id.oneNoteViewTextScroll);
        final TextView contentTypeText = (TextView) view.findViewById (R.id.oneNoteContentTypeText);
        // These lookups go through the activity rather than the inflated view, which works only
        // because setContentView(view) has already run above.
        final LinearLayout flagLayout     = (LinearLayout)findViewById (R.id.oneNoteActivityFlagLayout);
        final ImageView flagImage         = (ImageView)   findViewById (R.id.oneNoteActivityFlagImage);
        final TextView flagText           = (TextView)    findViewById (R.id.oneNoteActivityFlagText);
        final ImageView flagDropDown      = (ImageView)   findViewById (R.id.oneNoteActivityFlagDropdown);
        final LinearLayout reminderLayout = (LinearLayout)findViewById (R.id.oneNoteActivityReminderLayout);
        final ImageView reminderImage     = (ImageView)   findViewById (R.id.oneNoteActivityReminderImage);
        final TextView reminderText       = (TextView)    findViewById (R.id.oneNoteActivityReminderText);
        final ImageView reminderDropDown  = (ImageView)   findViewById (R.id.oneNoteActivityReminderDropdown);

        final LinearLayout cancelAlarmLayout   = (LinearLayout)findViewById (R.id.oneNoteActivityCancelAlarmLay);
        final ImageView cancelAlarmImage       = (ImageView)   findViewById (R.id.oneNoteActivityCancelAlarmImg);
        final TextView cancelAlarmButton       = (TextView)    findViewById (R.id.oneNoteActivityCancelAlarmBtn);

        final Spinner spinnerFlag = (Spinner) view.findViewById(R.id.activityOneNoteFlagSpinner);
        final Spinner spinnerAlarm = (Spinner) view.findViewById(R.id.activityOneNoteAlarmSpinner);

        final View dateCreated = view.findViewById(R.id.oneNoteDateCreatedText);
        ViewUtils.applyTextStyle(dateCreated);
        final View dateModified = view.findViewById(R.id.oneNoteDateModifiedText);
        ViewUtils.applyTextStyle(dateModified);

        // The close listener ignores a null element; otherwise it opens the element through
        // openElement with the flag value 7.
        noteController = new NoteEditor (this, noteId, new CloseListener () {
            
            @Override
            public void onClose (final Element element, final int statusFlags) {
                if (element != null) {
                    openElement (element, 7);
                }
            }
        });
        // Arguments are positional, so their order must match NoteEditor.bindViews; the editor
        // needs all of them before the reload below.
        noteController.bindViews (
                text, textScroll, mainLayout, contentTypeText,
                flagLayout, flagImage, flagText, flagDropDown,
                reminderLayout, reminderImage, reminderText, reminderDropDown,
                cancelAlarmLayout, cancelAlarmImage, cancelAlarmButton,
                textLayout, spinnerAlarm, spinnerFlag);
        // The editor is notified and then reloaded only after it has its views, so what it loads
        // has somewhere to be shown.
        noteController.notifyNoteChanged ();
        noteController.reload (true);
    }
    
    /**
     * Creates Options menu items according to the activity type.
     */
    @Override
    public boolean onCreateOptionsMenu (final Menu menu) {
        getMenuInflater ().inflate (R.menu.one_note_menu, menu);
        return super.onCreateOptionsMenu (menu);
    }
    
    @Override
    protected void onNewIntent (final Intent intent) {
        super.onNewIntent (intent);
    }
    
    /**
     * Handles option item click events.
     */
    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        switch (item.getItemId ()) {
            // The archive screen gets the same id under the same "note_id" key, and the launch tag
            // carries it too, e.g. "ona:note_archive>42".
            case R.id.action_one_note_archive: {
                final Intent intent = new Intent (this, NoteArchiveActivity.class);
                BundleUtils.putInt (intent, "note_id", noteId);
                launchActivity(this, intent, "ona:note_archive>" + noteId);
                return true;
            }
        }
        // Every other item, including items the base menu adds, goes to BaseActivity.
        return super.onOptionsItemSelected (item);
    }
    
    @Override
    protected void onPause () {
        super.onPause ();
        // saveOnExit runs on both pause and stop, so leaving the screen calls it twice in a row.
        if (noteController != null)
            noteController.saveOnExit ();
        else
            Logger.warn ("noteRepresentationController", "onPause");
    }
    
    @Override
    public void onResume () {
        super.onResume ();
        // This runs on every resume, including the one right after onCreate, so the note is
        // reloaded again after the reload(true) in onCreate.
        if (noteController != null)
            noteController.resetAndReload ();
        else
            Logger.warn ("noteRepresentationController", "onResume");
    }
    
    @Override
    public void onStart () {
        super.onStart ();
    }
    
    @Override
    public void onStop () {
        super.onStop ();
        if (noteController != null)
        noteController.saveOnExit ();
        else
            Logger.warn ("noteRepresentationController", "onStop");
    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);
        // The focus flag is passed straight to the editor, which decides when to scroll.
        if (noteController != null)
        noteController.scrollToTopOnce (hasFocus);
        else
            Logger.warn ("noteRepresentationController", "onWindowFocusChanged");
    }

    @Override
    public String getLogTag() {
        // Produces a tag such as "OneNoteActivity>noteId=42", or "noteId=-1" when no id was
        // supplied.
        return String.format ("OneNoteActivity>noteId=%d", Integer.valueOf (noteId));
    }
}
