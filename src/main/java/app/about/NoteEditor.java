/*
 * Drives a single-note screen: it takes the views an activity passes to bindViews and shows the
 * note's stored text as a read-only view with clickable links. A tap switches it to an editable
 * field with the cursor placed where the user touched, and the Back key switches it back. A flag
 * marker and a reminder time are kept per note in two SettingsStore stores keyed by the note id;
 * they are shown through two spinners, a flag popup and a reminder dialog, and each reload reads
 * them and writes them back. saveIfChanged compares the edited plain text with the stored text and
 * records a change only when the two differ. bindViews must run before reload, clampPosition or
 * the save methods, because those read editText without a null check; handleMessage lets the
 * activity route reload and server-result messages here.
 */
package app.about;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import model.Element;
import app.element.ElementFactory;

import listener.CloseListener;

import app.data.DataUtils;
import app.data.ElementStore;

import app.ui.adapter.DateFormatter;
import app.ui.adapter.FilterAdapter;
import app.ui.adapter.FilterItem;
import notes.NoteRecord;

import h7.Clock;
import app.core.ContactChangeEvent;
import app.animation.Logger;
import app.core.MessageCodes;

import i7.NoteSync;
import i7.SettingsStore;

import app.text.StringUtils;
import j7.TextCodec;

import app.animation.DrawableHelper;
import app.animation.HandlerUtils;
import app.animation.LinkMovementProvider;
import app.animation.ReminderDialog;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.utils.EditTextWithKeyPrelistener;

public class NoteEditor implements View.OnClickListener{

	private BaseActivity activity;
	private Handler handler;
	/**
	 * Id of the note being edited; 0 or a negative id leaves note null, and updateView then shows
	 * a "not set" message instead of text.
	 */
	private int noteId = 0;
	/**
	 * Loaded lazily by ensureNote; its mode decides whether getStoredText decodes the record text.
	 */
	private Element.Note note = null;
	private CloseListener listener;

	private boolean dragging = false;
	private boolean ready = false;

	private PopupWindow flagPopup = null;
	private RelativeLayout container = null;

	//elements
	private EditTextWithKeyPrelistener editText;
	private ScrollView scrollView;
	private LinearLayout noteContainer;
	private TextView hintView;
	private LinearLayout flagLayout;
	private ImageView flagImage;
	private TextView flagText;
	private ImageView flagDropdown;
	private LinearLayout reminderLayout;
	private ImageView reminderImage;
	private TextView reminderText;
	private ImageView reminderDropdown;
	private LinearLayout alarmLayout;
	private ImageView alarmImage;
	private TextView cancelAlarmButton;
	private Spinner reminderSpinner;
	private Spinner flagSpinner;

	private ArrayList<FilterItem> flagItems;
	private ArrayList<FilterItem> reminderItems;
	private FilterAdapter flagAdapter;
	private FilterAdapter reminderAdapter;
	private SettingsStore.Store flagStore;
	private SettingsStore.Store reminderStore;
	/**
	 * Counts touches on the flag spinner so that its selection callback can tell a user pick from
	 * the selection changes made by code.
	 */
	private int spinnerTouchCount = 0;

	private int savedFlagIndex = 0;

	/**
	 * Passed to StringUtils.buildHighlights every time the display text is rebuilt.
	 */
	private HashSet<String> highlightSet = new HashSet<String>();
	/**
	 * Set only after the scroll posted by scrollToTopOnce has actually run, so a call made while
	 * the views are missing can be retried later.
	 */
	private boolean scrolledToTop = false;
	
	/**
	 * Only stores its arguments and tries to load the note; no view exists yet, so bindViews has
	 * to follow before anything is shown.
	 */
	public NoteEditor(BaseActivity activity, int noteId, CloseListener listener) {
		this.activity = activity;
		this.noteId = noteId;
		handler = activity.getHandler();
		this.listener = listener;
		ensureNote();
	}

	/**
	 * Text as it will be saved: the editor content with StringUtils.applyMarks applied using the
	 * note's text key.
	 */
	private String getEditorText() {
		return StringUtils.applyMarks(editText.getText().toString(), note.getTextKey());
	}

	/**
	 * Plain form of the editor content; saveNote uses it both for the change check and for the
	 * length it records.
	 */
	private String getEditedPlainText() {
		return StringUtils.toPlainText(editText.getText());
	}

	/**
	 * Reads the record text for noteId; when the note's mode is 0 the text goes through
	 * TextCodec.decrypt, and saveNote sets mode to 1, so reads after a save skip the decrypt step.
	 */
	public String getStoredText() {
		String text = NoteRecord.getText(noteId);
		if (note != null && note.mode == 0) {
			text = TextCodec.decrypt(text);
		}
		return text;
	}

    /**
     * The selection to restore when editing starts, plus the text offset of the last touch; -1
     * means no value is pending.
     */
    private int selectionStart = -1, selectionEnd = -1, pendingTouchOffset = -1;
    private float[] touchPosition = {-1, -1, 0, 0}; //экранные x,y нажатия, прокрутка по y и смещение нажатия в тексте
	/**
	 * Set at once by setEditing, before the posted view changes run, so isEditing already reports
	 * the new state while the field still looks the old way.
	 */
	private boolean editing = false;
	/**
	 * Enabling posts a step that collapses the selection to selectionStart, clamped to the text
	 * length; the post defers it until the field has become focusable. Disabling instead moves the
	 * saved selection to the last touch offset, if one is pending, and consumes that offset.
	 */
	public void setEditMode(final EditText editor, final boolean editable){
		if(editor==null) return;
		editor.setCursorVisible(editable);
		editor.setFocusable(editable);
		editor.setFocusableInTouchMode(editable);
		editor.setClickable(editable);

		if(editable){
			final EditText target = editor;
			target.post(new Runnable() {
				@Override
				public void run() {
					if(target==null) return;
					selectionStart = clampPosition(selectionStart);
					selectionEnd = selectionStart;
					target.setSelection(selectionStart, selectionEnd);
				}
			});			
		}
		else{
			//если редактирование прервано, попытаемся выставить курсор в точке pendingTouchOffset
			if(pendingTouchOffset>=0){
				selectionStart = selectionEnd = clampPosition(pendingTouchOffset);
				pendingTouchOffset = -1;
			}
		}
	}
	
	/**
	 * Runs once from bindViews. It opens both settings stores, wires the text field and the flag
	 * and reminder controls, sizes the spinners and finally calls reload(true); that reload needs
	 * the stores and spinners to exist, because setFlag and setReminder return early while a
	 * spinner is null.
	 */
	private final void initViews(){
		flagStore = SettingsStore.open(MessageCodes.key(3, 65));
		reminderStore = SettingsStore.open(MessageCodes.key(3, 67));

		int padding = ViewUtils.dpToPx(5, activity);
		container.setPadding(padding, 0, padding - 5, padding);

		ensureNote();
		ViewUtils.applyTextStyle(editText);
		// The editor starts in view mode; setEditing(true) from the click listener below switches
		// it to edit mode.
		setEditMode(editText, false);

		DrawableHelper.setBackground(editText, null);

		//scrollView
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setScrollbarFadingEnabled(false);

		editText.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(isEditing()) return;
				// Offset of the touch recorded by the touch listener; it becomes the cursor
				// position that setEditMode applies once editing is turned on.
				final int offset = (int)touchPosition[3];
				if(offset>=0){
					selectionStart = selectionEnd = offset;
				}
				setEditing(true);
				editText.requestFocus();
				BaseActivity.showKeyboard(activity, editText);
			}
		});

        //сохраняем экранные координаты нажатия для позиционирования курсора в режиме редактирования
        editText.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    touchPosition[0] = event.getRawX();
                    touchPosition[1] = event.getRawY();
                    touchPosition[2] = editText.getScrollY();
					// Returning false from this listener leaves the event to the normal click
					// handling, so the click listener above still fires after the offset has been
					// recorded.
					pendingTouchOffset = editText.getOffsetForPosition(event.getX(), event.getY());
					touchPosition[3] = pendingTouchOffset;
                }
                return false;
            }
        });

        //по кнопке Назад на устройстве выходим из режима редактирования
		editText.setOnKeyPreListener(new EditTextWithKeyPrelistener.KeyPreListener() {
			@Override
			public boolean onKeyPre(final EditText target, int keyCode, KeyEvent ke) {
				// Only Back on this same field is consumed, and it ends editing; every other key,
				// and Back on any other field, is passed on.
				if(target!=null && target==editText){
					if(keyCode==KeyEvent.KEYCODE_BACK){
						setEditing(false);
                    	return true;
                	}
				}
				return false;
			}
		});

        //при удалении части картинки (ImageSpan) удаляем её целиком
		editText.addTextChangedListener(new TextWatcher(){
			private final ArrayList<ImageSpan> removing = new ArrayList<>();

			@Override
			public void afterTextChanged(Editable s){
				Editable editable = editText.getEditableText();
				// Deleting the rest of a span notifies this same watcher again, so the loop walks
				// a copy of the list. Example: an image span over 10..15 is hit by a deletion of
				// 12..13; the span then covers 10..14, and it is removed together with those
				// remaining characters.
				for(final ImageSpan span : new ArrayList<>(removing)){
					final int spanStart = editable.getSpanStart(span);
					final int spanEnd = editable.getSpanEnd(span);
					editable.removeSpan(span);
					if(spanStart!=spanEnd) editable.delete(spanStart,  spanEnd);
				}
				removing.clear();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				// Collects every image span that overlaps the range about to be deleted, start to
				// start+count; pure insertions (count 0) never remove an image.
				if(count > 0){
					final int end = start+count;
					final Spanned editable = editText.getEditableText();
					for(final ImageSpan span : editable.getSpans(start, end, ImageSpan.class)){
						final int spanStart = editable.getSpanStart(span);
						final int spanEnd = editable.getSpanEnd(span);
						if(spanStart < end && spanEnd > start) removing.add(span);
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});

		ViewUtils.setTextSize(flagText, activity, ViewUtils.smallTextSize*1.5f);
		flagDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

		ViewUtils.setTextSize(reminderText, activity, ViewUtils.smallTextSize*1.5f);
		reminderDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));

		flagLayout.setVisibility(View.GONE);
		reminderLayout.setVisibility(View.GONE);
		alarmLayout.setVisibility(View.GONE);
		
		flagLayout.setOnClickListener(this);
		flagImage.setOnClickListener(this);
		flagText.setOnClickListener(this);
		flagDropdown.setOnClickListener(this);

		reminderLayout.setOnClickListener(this);
		reminderImage.setOnClickListener(this);
		reminderText.setOnClickListener(this);
		reminderDropdown.setOnClickListener(this);
		cancelAlarmButton.setOnClickListener(this);
		ViewUtils.setupTouchTarget(cancelAlarmButton);
		
		//flag spinner
		this.flagItems = new ArrayList<>();
		// Five flag entries, indexes 0 to 4, which matches the five rows that showFlagPopup
		// builds; a flag index therefore doubles as a spinner position.
		for(int i=0; i<5; i++){
			flagItems.add(new FilterItem(ElementMarksController.getFlagName(i), ElementMarksController.getFlagIcon(i, false), false, ElementMarksController.getFlagIcon(i, false), false));
		}
		flagAdapter = new FilterAdapter(activity, flagItems, activity);
		flagSpinner.setAdapter(flagAdapter);
		flagSpinner.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){//обработчик события на спиннер
				spinnerTouchCount++;
				return false;
			}
		});

		//выбор в спиннере учитываем только после касания пользователя
		flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){//обработчик изменения пункта спинера
				// setFlag itself calls setSelection, and that also ends up here; without the touch
				// check, a change made by code would be stored again as a user choice.
				if(spinnerTouchCount<=0) return;
				spinnerTouchCount = 0;
				setFlag(position);
		    }
	
		    @Override
		    public void onNothingSelected(AdapterView<?> parent){}
		});		
		flagSpinner.setVisibility(View.VISIBLE);

		//reminder
		this.reminderItems = new ArrayList<FilterItem>();
		// These three entries only size the spinner in the measurement below; every setReminder
		// call replaces them with a single entry for the current reminder.
		reminderItems.add(new FilterItem("Не установлен", ElementMarksController.getReminderIcon(false, true), false, ElementMarksController.getReminderIcon(false, true), false));
		reminderItems.add(new FilterItem("Установлен", ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));
		reminderItems.add(new FilterItem("Активен", ElementMarksController.getReminderIcon(true, true), true, ElementMarksController.getReminderIcon(true, true), true));
		reminderAdapter = new FilterAdapter(activity, reminderItems, activity);
		reminderSpinner.setAdapter(reminderAdapter);
		reminderSpinner.setVisibility(View.VISIBLE);
		reminderSpinner.setClickable(false);
		reminderSpinner.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){//обработчик события на спиннер
				// Returning true consumes every touch, so the spinner's own dropdown never opens.
				// A finger lift opens the reminder dialog instead: button 0 stores the chosen
				// time, button 1 clears the reminder, and any other button changes nothing.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ReminderDialog.showReminderDialogSimple(activity, selectedReminderIndex(), null, false, new ReminderDialog.ReminderCallback() {
						@Override
						public void onResult(int wichButton, int dateTime, String originalDateTime) {
							if(wichButton==0) setReminder(dateTime);
							else if(wichButton==1) setReminder(-1);
						}
					});
				}
				return true;
			}
		});

		//Настройка размеров спиннеров
		Point flagSize = FilterAdapter.measure(flagItems, activity, true, activity);
		Point reminderSize = FilterAdapter.measure(reminderItems, activity, true, activity);
		// Both spinners get the taller of the two measured heights so that they line up in one
		// row.
		int height = Math.max(flagSize.y, reminderSize.y);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)flagSpinner.getLayoutParams();
		params.height = height;
		flagSpinner.setLayoutParams(params);

		params = (LinearLayout.LayoutParams)reminderSpinner.getLayoutParams();
		params.height = height;
		reminderSpinner.setLayoutParams(params);

		reload(true);
	}

    /**
     * Rebuilds the shown text from storage, not from the editor, so unsaved edits are replaced.
     * Links are clickable only outside edit mode. With resetCursor true the saved selection moves
     * to the end of the text, e.g. to 42 for a 42-character note.
     */
    private void updateView(boolean resetCursor){
        //hide hint view
		if(hintView!=null) hintView.setVisibility(View.GONE);

		ensureNote();

        //background
        if(noteContainer!=null && note!=null){
        	String bgColor = note.getColor();
        	// An empty colour string leaves the current background in place instead of being
        	// passed to Color.parseColor.
        	if(bgColor.length()>0) noteContainer.setBackgroundColor(Color.parseColor(bgColor));
        }

        if(note!=null){
			editText.setText(getDisplayText(editText));
            if(!isEditing()){
				editText.setLinksClickable(true);
				editText.setMovementMethod(LinkMovementProvider.getMovementMethod(activity));
			}
			else{
				editText.setLinksClickable(false);
				editText.setMovementMethod(null);
			}
			editText.setLinkTextColor(Color.parseColor("#002880"));
            if(resetCursor) selectionEnd = selectionStart = editText.getText().length();
        }
		else editText.setText("Не задан id заметки");
    }
    
    private final void loadSettings(){
		//Alarm
		int reminderValue = -1;
		if(reminderStore!=null){
			// A missing or unreadable entry gives 0, which setReminder treats as no reminder; a
			// positive value is converted with Logger.toUnixSeconds before use. Without a store
			// the value stays -1.
			reminderValue = StringUtils.parseIntOr(reminderStore.getString(String.valueOf(noteId), ""), 0);
			if(reminderValue > 0) reminderValue = (int)Logger.toUnixSeconds(reminderValue);
		}
		// setReminder writes the value back, so each load rewrites the stored entry through
		// Logger.toStoredSeconds.
		setReminder(reminderValue);
		
		//FlagIndex
		int flagIndex = -1;
		if(flagStore!=null){			
			String prefKey = String.valueOf(noteId);
			String prefValueString = flagStore.getString(prefKey, "");
			
			// Only the first token before ";" is read as the flag index; a missing or unreadable
			// token gives -1, which setFlag stores as an empty string and shows as position 0.
			StringUtils.Tokenizer st = new StringUtils.Tokenizer(prefValueString);
			String strById = st.nextToken(";");
			flagIndex = StringUtils.parseIntOr(strById, -1);
		}
			
		setFlag(flagIndex);
    }
    
    /**
     * Returns whether the note was written. The edited plain text is compared with the stored
     * text, and only when they differ is a change record saved with the marked text, the plain
     * text and its length. The in-memory note is then switched to mode 1 with the new text.
     */
    private final boolean saveNote(){
		boolean dirty = false;
		if(note!=null){
			final String plainText = getEditedPlainText();
			dirty = !getStoredText().equals(plainText);
			if(dirty){
				final String text = getEditorText();
				final int id = note.getId();
				final int time = Clock.currentTimestamp() - 1262304000; //секунды от 01.01.2010
				// Notes of type 13 are recorded with change type 1, all others with 3.
				final int changeType = note.getType()==13 ? 1 : 3;
				note.mode = 1;
				note.storedText = text;
				DataUtils.saveChange(ElementStore.Change.create(id, time, changeType, 1, plainText.length(), text, plainText));
			}
		}
		return dirty;
	}
	
	//выбор маркера заметки
    private final void setFlag(int flagIndex){
    	if(flagSpinner==null) return;
    	
    	//сохранение маркера заметки
		String saveStr = flagIndex>=0 ? String.valueOf(flagIndex) : "";
		flagSpinner.setTag(String.valueOf(flagIndex));
		flagSpinner.setSelection(flagIndex>=0 ? flagIndex : 0);
		
		if(flagStore!=null){
			flagStore.begin();
			flagStore.put(String.valueOf(noteId), saveStr);
			flagStore.commit();
		}
    }

	//Логика установки напоминания
    private final void setReminder(int reminderValue){
    	if(reminderSpinner==null) return;

		boolean reminderSet = reminderValue>0;
		String dateAndTimeStr = reminderValue>0 ? String.valueOf(Logger.toStoredSeconds(reminderValue)) : "";

		reminderItems.clear();
		if(!reminderSet) reminderItems.add(new FilterItem("Не установлен", ElementMarksController.getReminderIcon(false, false), false, ElementMarksController.getReminderIcon(false, false), false));
		else reminderItems.add(new FilterItem(StringUtils.formatDate(reminderValue, true), ElementMarksController.getReminderIcon(true, true), false, ElementMarksController.getReminderIcon(true, true), false));

		if(reminderAdapter!=null) reminderAdapter.notifyDataSetChanged();


    	if(reminderSpinner!=null){
    		reminderSpinner.setTag(String.valueOf(reminderValue>0 ? reminderValue : 0));

    		if(reminderStore!=null){
    			reminderStore.begin();
    			reminderStore.put(String.valueOf(noteId), dateAndTimeStr);
    			reminderStore.commit();
    		}
    	}
		// The alarm row appears only for a reminder that is due: with now = 1000, a value of 940
		// shows it and 1060 hides it, and 0 or -1 always hide it.
		setAlarmVisible(reminderValue>0 && reminderValue<=(int)(System.currentTimeMillis()/1000L));
    }
    
    private final void setAlarmVisible(boolean haveAlarm){
		if(alarmLayout==null || alarmImage==null) return;
		if(haveAlarm){
			// A negative result leaves the image and its animation as they were; a positive result
			// also swaps in the clock drawable before the animation starts.
			final int result = ViewAnimations.updateTarget(111, alarmImage, true, "oneNoteAlarm", activity);
			if(result>=0){
				if(result>0) alarmImage.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
				BaseActivity.startAlarmAnimation(alarmImage);
				alarmImage.setVisibility(View.VISIBLE);
			}
		}
		else{
			final int result = ViewAnimations.updateTarget(111, alarmImage, false, "oneNoteAlarm", activity);
			// On a zero result the rotation and pivot are reset, so a later show starts from an
			// unrotated image.
			if(result==0){
				alarmImage.setPivotX(0);
				alarmImage.setPivotY(0);
				alarmImage.setRotation(0);
			}
			alarmImage.setVisibility(View.GONE);
		}
		alarmLayout.setVisibility(haveAlarm ? View.VISIBLE : View.GONE);
	}
    
	/**
	 * Any earlier popup is dismissed first, so at most one flag popup exists; a call with false
	 * only closes it.
	 */
	private void showFlagPopup(boolean visible){
		BaseActivity.dismissPopup(flagPopup);
		flagPopup = null;
	
		if(!visible) return;
		if(flagImage!=null){
			final Context context = activity;
			LinearLayout popupContent = new LinearLayout(context);	
			popupContent.setOrientation(LinearLayout.VERTICAL);
	        popupContent.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			addFlagItem(context, popupContent, 0);
			addFlagItem(context, popupContent, 1);
			addFlagItem(context, popupContent, 2);
			addFlagItem(context, popupContent, 3);
			addFlagItem(context, popupContent, 4);
			
			final int[] xy = new int[2];
			flagImage.getLocationOnScreen(xy);	       
	
	        flagImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	
	        {
	     		flagPopup = new PopupWindow(context);
	     		flagPopup.setContentView(popupContent);
	     		flagPopup.setBackgroundDrawable(ResourceUtils.getDrawable(android.R.color.white));
	     		flagPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
	     		flagPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
	     		// The popup is outside-touchable and has a background set, so a touch outside it
	     		// can close it; it is anchored below the flag image.
	     		flagPopup.setOutsideTouchable(true);
	     		
	     		flagPopup.showAsDropDown(flagImage);
	        }
		}
	}

	private final void addFlagItem(final Context context, LinearLayout popupContent, int flagIndex){
		if(popupContent==null || context==null) return;
		LayoutInflater inflater = BaseActivity.getInflater(context);
		View item = inflater.inflate(ru.talvovan.app_288000040891.R.layout.mark_filter_item_layout, null, false);
		ImageView img = (ImageView)item.findViewById(ru.talvovan.app_288000040891.R.id.markFilterImg);
		ImageView animatedImg = (ImageView)item.findViewById(ru.talvovan.app_288000040891.R.id.markFilterAnimatedImg);
		TextView label = (TextView)item.findViewById(ru.talvovan.app_288000040891.R.id.markFilterText);
		LinearLayout totalLayout = (LinearLayout)item.findViewById(ru.talvovan.app_288000040891.R.id.markFilterTotalLayout);
		img.setImageDrawable(ResourceUtils.getDrawable(ElementMarksController.getFlagIcon(flagIndex, false)));
		animatedImg.setVisibility(View.GONE);
		ViewUtils.setTextSize(label, context, ViewUtils.smallTextSize*1.5f);
		label.setText(ElementMarksController.getFlagName(flagIndex));
		label.setPadding(0,  0, ViewUtils.dpToPx(5, context), 0);
		// The row's tag carries its index as text; the click handler parses it back, falling back
		// to 0, and then closes the popup.
		totalLayout.setTag(String.valueOf(flagIndex));
		totalLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String idStr = (String)v.getTag();
				int flagIndex = 0;
				if(idStr!=null){
					flagIndex = StringUtils.parseIntOr(idStr, 0);
				}
				setFlag(flagIndex);
				showFlagPopup(false);
			}			
		});
		popupContent.addView(totalLayout);
	}

	/**
	 * Returns the reminder spinner's integer tag, which setReminder sets to the reminder time or
	 * 0, or 0 when there is no spinner.
	 */
	private int selectedReminderIndex(){
		int selected = reminderSpinner!=null ? StringUtils.getIntTag(reminderSpinner, 0) : 0;
		// A negative stored index is reported as 0.
		return selected>=0 ? selected : 0;
	}

	/**
	 * Takes all view references at once and then runs initViews; none of the other view-dependent
	 * methods are ready before this call.
	 */
	public void bindViews(	EditTextWithKeyPrelistener _editText, ScrollView _scrollView, LinearLayout _noteContainer, TextView _hintView
						,	LinearLayout _flagLayout, ImageView _flagImage, TextView _flagText, ImageView _flagDropdown
						,	LinearLayout _reminderLayout, ImageView _reminderImage, TextView _reminderText, ImageView _reminderDropdown
						,	LinearLayout _alarmLayout, ImageView _alarmImage, TextView _cancelAlarmButton
						,	RelativeLayout _container, Spinner _reminderSpinner, Spinner _flagSpinner){
		editText = _editText;
		scrollView = _scrollView;
		noteContainer = _noteContainer;
		hintView = _hintView;
		flagLayout = _flagLayout;
		flagImage = _flagImage;
		flagText = _flagText;
		flagDropdown = _flagDropdown;
		reminderLayout = _reminderLayout;
		reminderImage = _reminderImage;
		reminderText = _reminderText;
		reminderDropdown = _reminderDropdown;
		alarmLayout = _alarmLayout;
		alarmImage = _alarmImage;
		cancelAlarmButton = _cancelAlarmButton;
		container = _container;
		reminderSpinner = _reminderSpinner;
		flagSpinner = _flagSpinner;
		initViews();
	}

	public void ensureNote(){
		// Creates the note only once and only for a positive id, so later calls are cheap and a
		// failed id keeps note null.
		if(note==null && noteId>0) note = (Element.Note)ElementFactory.create(noteId, -10);
	}

	public void reload(boolean resetCursor){
		ensureNote();
		// An expired note finishes the activity, but the settings load and the view update below
		// still run.
		if(note!=null && note.isExpired()){
			if(activity!=null) activity.finish();
		}
		loadSettings();
		updateView(resetCursor);
	}

	/**
	 * Keeps a cursor position inside the current text: for a 20-character text, -3 becomes 0, 35
	 * becomes 20 and 7 stays 7.
	 */
	public int clampPosition(int position){
		if(position<0) return 0;
		else{
			final int maxPos = editText.getText().toString().length();
			return position>maxPos ? maxPos : position;
		}
	}

	public boolean isEditing(){
		return editing;
	}

	/**
	 * The sync flush runs only when saveNote actually wrote a change.
	 */
	public void saveIfChanged(){		
		if(saveNote()) NoteSync.flush();
	}

	public void setEditing(boolean editing){
		if(editText!=null){
			// Both branches are posted to the field's queue, so the switch happens after the
			// current event, for example after the click that started it. Entering clears
			// pendingTouchOffset, so setEditMode uses the selection set by the click. Leaving
			// keeps the offset, so the last touch position becomes the saved cursor.
			editText.post(editing ? new Runnable(){
				@Override
				public void run(){
					if(editText!=null){
						pendingTouchOffset = -1;

						editText.setLinksClickable(false);
						editText.setMovementMethod(null);
						editText.setLinkTextColor(Color.parseColor("#002880"));
						editText.setTextIsSelectable(true);

						setEditMode(editText, true);
						editText.requestFocus();
						BaseActivity.showKeyboard(activity, editText);
					}
				}
			} : new Runnable(){
				@Override
				public void run(){
					if(editText!=null){
						editText.setTextIsSelectable(false);
						editText.setLinksClickable(true);
						editText.setMovementMethod(LinkMovementProvider.getMovementMethod(activity));
						editText.setLinkTextColor(Color.parseColor("#002880"));

						setEditMode(editText, false);

						BaseActivity.hideKeyboard(activity, editText);
					}
				}
			});		
		}
		this.editing = editing;
	}

	/**
	 * Built from the stored text rather than the editor content, sized to the target's text size
	 * and highlighted with highlightSet.
	 */
	public CharSequence getDisplayText(final TextView target){
		return StringUtils.buildHighlights(getStoredText(), target.getTextSize(), highlightSet);
	}

	@Override
	public void onClick(View view){
		// The four flag views open the popup, the four reminder views open the same dialog as a
		// lift on the reminder spinner, and the cancel button clears the reminder; other ids are
		// ignored.
		switch (view.getId()){
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityFlagLayout:
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityFlagImage:
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityFlagText:
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityFlagDropdown: showFlagPopup(true); break;

			case ru.talvovan.app_288000040891.R.id.oneNoteActivityReminderLayout:
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityReminderImage:
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityReminderText:
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityReminderDropdown:
				ReminderDialog.showReminderDialogSimple(activity, selectedReminderIndex(), null, false, new ReminderDialog.ReminderCallback() {
					@Override
					public void onResult(int wichButton, int dateTime, String originalDateTime) {
						if(wichButton==0) setReminder(dateTime);
						else if(wichButton==1) setReminder(-1);
					}
				});
				break;
			case ru.talvovan.app_288000040891.R.id.oneNoteActivityCancelAlarmBtn:
				setReminder(-1);				
				break;
		}
	}

	public void notifyNoteChanged(){
		// Reports the current note to the close listener, which may be null, with -1 as the second
		// argument.
		if(listener!=null) listener.onClose(note, -1);
	}

	/**
	 * Returns true only for a code-15 result addressed to this editor's handler. Code 66 schedules
	 * a refresh 400 ms later when arg1 is 65, 66 or 67. Codes 67, 68 and 95 reload without moving
	 * the cursor. Codes 3 and unmatched 15 fall through to the final check.
	 */
	public boolean handleMessage(Message message){
		switch (message.what){
			case 66:{
				if(message.arg1==66 || message.arg1==67 || message.arg1==65){
					HandlerUtils.postDelayed(NoteRefresher.TASK, 400);
				}
				return false;
			}
			case 67:
			case 68:
			case 95: reload(false); return false;
			case 15:{
				// Only results whose sender is this editor's own handler are shown; a resultCode
				// of 0 means the note was saved on the server, anything else shows the event's
				// description.
				if(message.obj instanceof ContactChangeEvent && ((ContactChangeEvent)message.obj).getSender()==handler){
					Toast toast;
					ContactChangeEvent e = (ContactChangeEvent)message.obj;
					if(e.resultCode==0) toast = Toast.makeText(activity, "заметка сохранена на сервере", Toast.LENGTH_SHORT);
					else toast = Toast.makeText(activity, "ошибка. " + e.describe(), Toast.LENGTH_SHORT);
					toast.show();
					return true;
				}
				break;
			}
			case 3: break;
			default: return false;
		}
		// Reached only by code 3 and by a code-15 message that was not for this editor; for these,
		// an arg1 of -10 schedules the same delayed refresh.
		if(message.arg1==-10) HandlerUtils.postDelayed(NoteRefresher.TASK, 400);
		return false;
	}

	public void showNoteTitle(){
		if(activity==null || note==null) return;
		activity.setActionBarTitle("Заметка");
		activity.refreshOptionsMenu();
	}

	public void saveOnExit(){
		saveIfChanged();
	}

	/**
	 * Clearing the touch count first means the selection made during the reload cannot be taken as
	 * a user pick of a flag.
	 */
	public void resetAndReload(){
		spinnerTouchCount = 0;
		reload(true);
	}

	/**
	 * Does nothing unless now is true and no scroll has happened yet. The scroll runs on the UI
	 * thread and is posted again to the text field, so it waits behind work already queued on the
	 * field.
	 */
	public void scrollToTopOnce(boolean now){
		if (!now || scrolledToTop){
			return;
		}
		BaseActivity.runOnUi(activity, new Runnable(){
			@Override
			public void run() {
				if(editText != null && scrollView != null){
					editText.post(new Runnable(){
						@Override
						public void run() {
							if(scrollView!=null){
								scrollView.scrollTo(0, 0);
								scrolledToTop = true;
							}
						}
					});
				}
			}
		});
	}
}
