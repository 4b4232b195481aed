/*
 * Shows, for one user element of type 2, its attention flag (subtype 37) and its reminder (subtype
 * 36), both read from MarkStore mark sets keyed by the object id, plus a history list of set and
 * removed marks built from a database query. onCreateView inflates the layout once and calls
 * initViews. initViews resolves objectId from the bundle, creates both presenters, fills the two
 * caption sections and loads the history. onResume and handleMessage (what 66, arg1 37 or 36) read
 * the marks and history again. Tapping a caption opens the matching editing activity.
 */
package app.marks;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.AttachmentController;
import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.ListViewStyler;
import app.animation.ReminderPresenter;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import app.ui.adapter.HistoryAdapter;
import app.ui.adapter.JsonUtils;

import app.storage.MarkStore;
import app.storage.MarkStore.MarkSet;

import app.element.BlacklistUser;
import model.Element;
import app.element.ElementFactory;

import app.data.DataUtils;
import app.data.ElementStore;

import app.animation.Logger;
import app.core.MessageCodes;

import app.text.StringUtils;
import app.text.StringUtils.Tokenizer;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.OneAttOnActivity;
import ru.talvovan.app_288000040891.OneReminderActivity;
import ru.talvovan.app_288000040891.R;

public class OtherUserMessagesFragment extends BaseFragment implements View.OnClickListener
{
  private LinearLayout otherUserMarksLayout;
  private LinearLayout attentionOnCaptionLayout;
  private LinearLayout reminderCaptionLayout;
  private LinearLayout historyLayout;
  private ImageView attentionOnDropdown;
  private ImageView reminderDropdown;
  private ImageView reminderCancelBtn;
  private ListView historyListView;
  private AttachmentController attentionOnPresenter;
  private ReminderPresenter reminderPresenter;
  
  /**
   * Stays -1 unless initViews parses a bundle element whose type is 2.
   */
  private int objectId = -1;
  /**
   * Looked up by ElementFactory from objectId and type 2; updateReminderView treats null as a
   * removed object.
   */
  private BlacklistUser ownerObject = null;
  
  /**
   * attentionOnMarks maps the objectId string to "time;escapedReason". reminderMarks holds two
   * keys per object: the objectId string for the date, and "xmsg" plus the id for the escaped
   * text.
   */
  private MarkSet attentionOnMarks;
  private MarkSet reminderMarks;
  
  private ImageView attentionOnImg;
  private TextView attentionOnText;
  private ImageView reminderImg;
  private TextView reminderTimeText;
  private TextView reminderRealText;
  private TextView reminderDefText;
  private LinearLayout reminderRealLayout;
  
  private List<JsonUtils> historyItems;
  private HistoryAdapter historyAdapter;
  
  /**
   * Makes initViews run once per inflated layout; onCreateView resets it to false before each
   * fresh inflate.
   */
  private boolean viewsInitialized = false;
  
  private void initAttentionOnPresenter () 
  {
    // Created only once, so a second call keeps the first presenter and its bindings.
    if (attentionOnPresenter != null) return;
    attentionOnPresenter = new AttachmentController((BaseActivity)getActivity());
    attentionOnPresenter.bindViews(null, null, null, null, null, null, null);
  }
  
  private void initReminderPresenter () 
  {
    if (reminderPresenter != null) return;
    reminderPresenter = new ReminderPresenter((BaseActivity)getActivity());
    reminderPresenter.bindViews(null, null, null, null, null, null, null, null);
    // setObject runs only when the presenter is created, so objectId must already be resolved;
    // initViews calls this after reading the bundle.
    reminderPresenter.setObject(objectId, 2);
  }
  
  private void updateAttentionOnView () 
  {
    String attentionOnStr;
    // A missing mark yields "", which parses to 0 below and shows the empty "create mark" state.
    // For "5;text", the set time is "5" and the reason is "text" after unescaping.
    String attentionOnMarkStr = attentionOnMarks.get(String.valueOf(objectId), "");
    Tokenizer attentionOnStrTokens = new Tokenizer(attentionOnMarkStr);
    attentionOnStr = attentionOnStrTokens.nextToken(';');
    String attentionOnReason = attentionOnStrTokens.rest();
    attentionOnReason = StringUtils.unescape(attentionOnReason);
    
    updateAttentionOn(StringUtils.parseIntOr(attentionOnStr, 0), attentionOnReason);
    
    if (attentionOnCaptionLayout != null)
    {
      attentionOnCaptionLayout.invalidate();
      attentionOnCaptionLayout.forceLayout();
      
      // The cast throws ClassCastException unless the msg_bg_in resource loads as a
      // NinePatchDrawable.
      NinePatchDrawable p = (NinePatchDrawable)(ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in));
      DrawableHelper.setBackground(attentionOnCaptionLayout, p);
    }
    
  }
  
  private void updateReminderView () 
  {
    boolean hasMarks;
    // For objectId 42, the date is read under key "42" and the text under "xmsg42".
    String reminderDateStr = reminderMarks.get(String.valueOf(objectId), "");
    String reminderText = "xmsg" + String.valueOf(objectId);
    reminderText = reminderMarks.get(reminderText, "");
    reminderText = StringUtils.unescape(reminderText);
    
    BlacklistUser tmpUser = this.ownerObject;
    
    if (tmpUser != null) 
    { // object could be removed
      // The alarm animation starts only when the owner exists, its counter 3 is positive, and
      // updateTarget returns 0 or more. If the owner exists but the counter is 0, the animation is
      // left untouched.
      hasMarks = (tmpUser.getCounter(3) > 0);
      if (hasMarks) 
      {
        int ret = ViewAnimations.updateTarget(111, reminderImg, true, "userReminderAlarm", this);
        if (ret >=0) BaseActivity.startAlarmAnimation(reminderImg);
      }
        
    } 
    else
    {
      // When the owner is gone and updateTarget returns 0, pivot and rotation are reset so the
      // image is not left rotated.
      int ret = ViewAnimations.updateTarget(111, reminderImg, false, "userReminderAlarm", this);
      if (ret == 0) 
      {
        reminderImg.setPivotX(0);
        reminderImg.setPivotY(0);
        reminderImg.setRotation(0);
      }
    }
    
    // An empty or unparsable date parses to 0 before conversion, and updateReminder then takes its
    // "no reminder" branch.
    updateReminder(Logger.toUnixSeconds(StringUtils.parseLongOr(reminderDateStr, 0)), reminderText);
    
    if (reminderCaptionLayout != null)
    {
      reminderCaptionLayout.invalidate();
      reminderCaptionLayout.forceLayout();
      
      NinePatchDrawable p = (NinePatchDrawable)(ResourceUtils.getDrawable(getContext(), R.drawable.msg_bg_in));
      DrawableHelper.setBackground(reminderCaptionLayout, p);
    }
    
       
  }
  
  private void updateAttentionOn (int attentionOnSetTime, String attentionOnText) 
  {
    AttachmentController tmpPresenter = attentionOnPresenter;
    int itemId = objectId;
    
    // A positive time means a flag is set. The image is tinted with the color colorFor picks for
    // that time, with factor 0.75F, and the reason text is shown.
    if (attentionOnSetTime > 0) {
      tmpPresenter.setState(37, itemId, (int)attentionOnSetTime, attentionOnText, false);
      
      showView(attentionOnImg);
      int colorId = AttachmentController.colorFor(attentionOnSetTime);
      this.attentionOnPresenter.applyColor(attentionOnImg, colorId, 0.75F);
      
      this.attentionOnText.setText(attentionOnText);
    } else {
      // Clears the presenter state for this item and shows the "create mark" prompt in place of a
      // reason.
      tmpPresenter.setState(37, itemId, 0, "", false);
      
      this.attentionOnText.setText("Создать пометку");
      this.attentionOnImg.setVisibility(View.GONE);
    }
    
  }
  
  private void updateReminder(long reminderSetTime, String reminderText) 
  {
    reminderPresenter.setReminder(reminderSetTime, reminderText);
    
    // A positive time shows the real-reminder views with the formatted time and text. Otherwise
    // those views and the cancel button are hidden and only the default caption text is shown.
    if (reminderSetTime > 0) {
      reminderDefText.setVisibility(View.GONE);
      
      showView(reminderRealLayout);
      showView(reminderImg);
      
      String reminderTime = StringUtils.formatDateTime(reminderSetTime);
      reminderTimeText.setText(reminderTime);
      
      showView(reminderRealText);
      reminderRealText.setText(reminderText);
      
    } else {
      reminderImg.setVisibility(View.GONE);
      reminderRealText.setVisibility(View.GONE);
      reminderRealLayout.setVisibility(View.GONE);
      reminderCancelBtn.setVisibility(View.GONE);
      
      reminderDefText.setVisibility(View.VISIBLE);
    }
    
  }
  
  private void showView(View view) {
    // Skips null views and views that are already visible.
    if ((view == null) || (view.getVisibility() == View.VISIBLE)) return;
    view.setVisibility(View.VISIBLE);
  }

  
  private void openAttentionOnActivity () 
  {
    Intent intent = new Intent(getActivity(), OneAttOnActivity.class);
    
    // Passes subtype 37 and the current objectId so the activity edits this user's flag.
    BundleUtils.putInt(intent, "oosubtype", 37);
    
    BundleUtils.putInt(intent, "objectID", this.objectId);
    
    BaseActivity.launchActivity(this, intent, "ouraf:showAttOnActivity");
  }
  
  private void openReminderActivity () 
  {
    Intent intent = new Intent(getActivity(), OneReminderActivity.class);
    
    // Object category 2 matches the type used for objectId and ownerObject.
    BundleUtils.putInt(intent, "objectCatID", 2);
    
    BundleUtils.putInt(intent, "objectID", this.objectId);
    
    BaseActivity.launchActivity(this, intent, "ouraf:showReminderActivity");
  }
  
  /**
   * Query columns used: 1 is the subtype, 2 is the creation time, 3 is a serialized mark set, and
   * 4 is a target list. Entries are built on the calling thread and handed to the UI thread in one
   * batch.
   */
  private void loadHistory()
  {
    final ArrayList items = new ArrayList();
    
    Cursor cur = null;
    
    int remSubType = MessageCodes.subtype(3, 36);
    int attSubType = MessageCodes.subtype(3, 37);
    try
    {
      ElementStore.Query strSQL = ElementStore.ElementQuery.historyQuery(this.objectId, remSubType, attSubType);
      cur = DataUtils.query(strSQL);
      if ((cur != null) && (cur.getCount() > 0) && (cur.moveToFirst()))
      {
        do
        {
          String exceptionStr = "";
          
          // A row whose subtype equals remSubType becomes a reminder entry (0); any other subtype
          // becomes an attention entry (1).
          int itemType = cur.getInt(1) == remSubType ? 0 : 1;
          
          String dateCreatedStr = StringUtils.formatDateTime(Logger.toUnixSeconds(cur.getLong(2)));
          
          MarkSet markSet = new MarkSet(0, 0);
          markSet.load(cur.getString(3), null);
          
          String strData = cur.getString(4);
          String text = "";
          int flag = -1;
          
          boolean exceptionFound = false;
          
          // With strData "x<42>y<7>" and objectId 42, token "x<42" gives target "42" and is
          // processed, while "y<7" is skipped. exceptionFound is reassigned for each matching
          // token, so the last match decides the outcome.
          Tokenizer tokenizer = new Tokenizer(strData);
          
          // Each token ends with '<' followed by the id of the target object
          while (!tokenizer.isAtEnd()) 
          {
            String nextToken = tokenizer.nextToken(">");
            if (nextToken.length() <= 0) {
              continue;
            }
            
            int targetIdStart = nextToken.indexOf("<");
            if (targetIdStart < 0) {
              continue;
            }
            
            String targetIdStr = nextToken.substring(targetIdStart + 1);
            if ((targetIdStr.length() <= 0) || (StringUtils.parseIntOr(targetIdStr, -1) != this.objectId)) {
              continue;
            }
            
            // The row's own mark set is looked up by the target id string; an empty value means
            // the mark was removed.
            String markExtra = markSet.get(targetIdStr, "");
            
            // Mark was removed
            exceptionFound = (markExtra.length() == 0);
            if (exceptionFound) 
            {
              continue;
            }
            
            if (itemType == 0)  // Reminder
            {
              // The reminder value is a timestamp, so a value that parses to 0 (including an
              // unparsable one) counts as removed.
              exceptionFound = (StringUtils.parseIntOr(markExtra, 0) == 0);
              if (exceptionFound)
              {
                continue;
              }
              
              text = "Установлено напоминание на " + StringUtils.formatDateTime(Logger.toUnixSeconds(Long.valueOf(markExtra)));
            } 
            else // Attention On
            {
              Tokenizer markExtraTokens = new Tokenizer(markExtra);
              
              // The first ';' token of the extra is the flag, defaulting to 0. A zero flag means
              // removed, and flag goes back to -1 so the entry carries no flag.
              flag = markExtraTokens.nextInt(";", 0);
              if (flag == 0)
              {
                flag = -1;
                exceptionFound = true;
                continue;
              }
              
              text = "Установлен флаг";
            } 
          }
          
          // Removed marks get a fixed removal message ("reminder removed" or "flag removed");
          // otherwise the text set above is used. A row with no matching token keeps text "" and
          // flag -1.
          if (exceptionFound) 
          {
            if (itemType == 0) 
            {
              exceptionStr = "Снято напоминание";
            }
            else
            {
              exceptionStr = "Снят флаг";
            }
            
          } 
          else
          {
            exceptionStr = text;
          }
          
          // The constructor receives the entry type, the formatted creation date, the display
          // text, the flag and the removal state.
          JsonUtils item = new JsonUtils(itemType, dateCreatedStr, exceptionStr, flag, exceptionFound);
          
          items.add(item);
          
        } while (cur.moveToNext());
      }
      
    } // try
    finally
    {
      // Closing in finally releases the cursor even if reading a row throws.
      if (cur != null) {
        cur.close();
      }
    }
    
    // The list behind historyAdapter is replaced on the UI thread, and the adapter is notified
    // only if it exists.
    BaseActivity.runOnUi(this, new Runnable()
    {
      public void run()
      {
        OtherUserMessagesFragment.this.historyItems.clear();
        OtherUserMessagesFragment.this.historyItems.addAll(items);
        if (OtherUserMessagesFragment.this.historyAdapter != null)
          OtherUserMessagesFragment.this.historyAdapter.notifyDataSetChanged();
      }
    });
    
    // This visibility change runs on the calling thread, not inside the runnable, so it can happen
    // before the list contents are swapped.
    if (items.size() == 0)
    {
      historyLayout.setVisibility(View.GONE);
    } 
    else 
    {
      historyLayout.setVisibility(View.VISIBLE);
    }
  }
  
  private String contactGroupIconName(boolean isUpIcon)
  {
    // Gives "@drawable;vmg_contact_group_right" for true and "@drawable;vmg_contact_group_down"
    // for false.
    return String.format("@drawable;vmg_contact_group%s", new Object[] { isUpIcon ? "_right" : "_down" });
  }
  
  public void initViews(View layout, Bundle instanceState)
  {
    // A null layout returns without setting viewsInitialized, so a later call can still
    // initialize.
    if (viewsInitialized) {
      return;
    }
    
    if (layout == null) {
      return;
    }
    
    // Mark sets, views and the adapter are set up before anything reads them. objectId is resolved
    // before initReminderPresenter, and both presenters exist before the update calls.
    historyItems = new ArrayList();
    
    attentionOnMarks = MarkStore.forSubtype(MessageCodes.subtype(3, 37));
    reminderMarks = MarkStore.forSubtype(MessageCodes.subtype(3, 36));
    
    otherUserMarksLayout = ((LinearLayout)layout.findViewById(R.id.otherUserMarksLayout));

    
    attentionOnCaptionLayout = ((LinearLayout)layout.findViewById(R.id.otherUserAttentionOnLayoutCaption));
    
    reminderCaptionLayout = ((LinearLayout)layout.findViewById(R.id.otherUserReminderLayoutCaption));
    
    attentionOnDropdown = ((ImageView)layout.findViewById(R.id.otherUserRemindersAttentionOnDropdown));
    
    reminderDropdown = ((ImageView)layout.findViewById(R.id.otherUserRemindersReminderDropdown));
    
    reminderCancelBtn = ((ImageView)layout.findViewById(R.id.otherUserRemindersCancelBtn));
    
    attentionOnImg = ((ImageView)layout.findViewById(R.id.otherUserRemindersAttentionOnImg));
    attentionOnText = ((TextView)layout.findViewById(R.id.otherUserRemindersAttentionOnText));
    ViewUtils.applyTextStyle(attentionOnText);
    
    reminderImg = ((ImageView)layout.findViewById(R.id.otherUserRemindersReminderImg));
    reminderTimeText = ((TextView)layout.findViewById(R.id.otherUserRemindersReminderTimeText));
    ViewUtils.applyTextStyle(reminderTimeText);
    reminderRealText = ((TextView)layout.findViewById(R.id.otherUserReminderLayoutRealReminderText));
    ViewUtils.applyTextStyle(reminderRealText);
    reminderDefText = ((TextView)layout.findViewById(R.id.otherUserReminderLayoutCaptionDefText));
    ViewUtils.applyTextStyle(reminderDefText);
    reminderRealLayout = ((LinearLayout)layout.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout));
    
    // These two caption layouts are the only views this code registers with onClick.
    attentionOnCaptionLayout.setOnClickListener(this);
    reminderCaptionLayout.setOnClickListener(this);
    
    historyLayout = ((LinearLayout)layout.findViewById(R.id.otherUserRemindersHistoryLayout));
    
    historyListView = ((ListView)layout.findViewById(R.id.otherUserRemindersHistoryListView));
    // Transcript mode 0 keeps the list from scrolling to new entries by itself.
    historyListView.setTranscriptMode(0);
    
    historyAdapter = new HistoryAdapter(getActivity(), historyItems);
    historyListView.setAdapter(historyAdapter);
    historyListView.setDivider(null);
    
    ListViewStyler.apply(historyListView, getActivity(), true);
    
    objectId = -1;
    ownerObject = null;
    Bundle params = resolveBundle(instanceState);
    if (params != null)
    {
      // The element parameter is parsed from "bundle_param_element"; an element of any type other
      // than 2 leaves objectId at -1.
      Logger.ElementId elementId = Element.parseId(BundleUtils.getString(params, "bundle_param_element", ""));
      objectId = (elementId.type == 2 ? elementId.id : -1);
    }
    
    // Runs even when objectId is -1; the cast fails if the returned element is not a
    // BlacklistUser.
    ownerObject = ((BlacklistUser)ElementFactory.getElement(objectId, 2));

    
    
    this.reminderImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
    
    this.attentionOnDropdown.setImageDrawable(ResourceUtils.getDrawable(contactGroupIconName(false)));
    this.reminderDropdown.setImageDrawable(ResourceUtils.getDrawable(contactGroupIconName(false)));

    
    initAttentionOnPresenter();
    initReminderPresenter();
    
    updateAttentionOnView();
    updateReminderView();
    
    loadHistory();
    
    viewsInitialized = true;
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onResume() 
  {
    super.onResume();
    
    // Both sections and the history are read again on each resume, so changes made in the launched
    // activities show on return.
    updateAttentionOnView();
    updateReminderView();
    
    loadHistory();
    
    refreshViewState(getView());
  }
  
  @Override
  public void onPause() 
  {
    super.onPause();
    
    refreshViewState(getView());
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
  
  @Override
  public void saveState (Bundle savedInstanceState) 
  {
    // Writes the element under the same key initViews reads. Any exception from formatting or
    // writing is swallowed.
    if (savedInstanceState == null) return;
    
    try {
      BundleUtils.putString(savedInstanceState, "bundle_param_element", Element.formatParam(2, objectId));
    } catch (Exception e) {}
    
  }
  
  @Override
  public String getDescription() 
  {
    return String.format("OtherUserMessagesFragment>%s", Element.formatParam(2, objectId));
  }

  @Override
  public boolean handleMessage (Message msg) 
  {
    int msgType = msg.what;
    
    // Only what 66 is handled. arg1 37 reloads the history and the flag section, and arg1 36
    // reloads the history and the reminder section. The inner switch falls into the outer default,
    // which only breaks, and the method always returns false.
    switch (msgType) 
    {
    case 66 :
      int arg1 = msg.arg1;
      switch (arg1) 
      {
      case 37 :
        loadHistory();
        updateAttentionOnView();
        break;
      case 36 :
        loadHistory();
        updateReminderView();
        break;
      default :
        break;
      }
    default :
      break;
    }
    
    return false;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // The inner trace call runs first, and its result becomes the second argument of the outer
    // call.
    Logger.trace("OURAF.onActivityCreated<", Logger.trace("OURAF.onActivityCreated>", 0L));
  }
  
  @Override
  public void onClick (View v) 
  {
    int id;
    id = v.getId();
    
    // Besides the two captions, the button cases forward to the presenters' cancel, save,
    // saveReminder and deleteReminder.
    switch (id) {
    case R.id.attentionOnBtnRemove : 
      {
        attentionOnPresenter.cancel();
      } break;
    case R.id.attentionOnBtnSet : 
      {
        attentionOnPresenter.save();
      } break;
    case R.id.oneReminderBtnSave : 
      {
        reminderPresenter.saveReminder();
      } break;
    case R.id.oneReminderBtnDelete : 
      {
        reminderPresenter.deleteReminder();
      } break;
    case R.id.otherUserAttentionOnLayoutCaption : 
      {
        openAttentionOnActivity();
      } break;
    case R.id.otherUserReminderLayoutCaption : 
      {
        openReminderActivity();
      } break;
    default : 
      break;
    }
    
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    // The first call inflates, caches and initializes the layout. When a cached view exists,
    // removeCachedView runs before the method returns getCachedView().
    if (getCachedView() == null) 
    {
      View layout = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);
      viewsInitialized = false;
      cacheView(layout);
      initViews(layout, savedInstanceState);
    } 
    else
    {
      removeCachedView();
    }
    
    return getCachedView();
  }
  

  /**
   * Lays the fragment's view out again after its marks were reread.
   */
  private void refreshViewState(View view)
  {
    // Skipped when the fragment has no view yet.
    if (view != null) view.requestLayout();
  }
}
