/*
 * Hosts the screen for editing one mark and hands its behaviour to a MarkEditor controller.
 * onCreate reads the mark's fields from the start parameters and builds the controller. Its
 * listener callbacks let the controller open global search, schedule an alarm, close the screen,
 * go back after saving, and report a modified mark id as the activity result. onCreate then binds
 * the layout views to the controller and starts a search. Lifecycle, keyboard, permission, menu,
 * message and activity-result calls are forwarded to the controller, each behind a null check that
 * logs instead. The mark fields are kept so saveState can write them back under the keys onCreate
 * reads.
 */
package ru.talvovan.app_288000040891;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.about.FontSettings;
import app.about.MarkEditor;

import app.animation.Logger;

import app.text.StringUtils;

import java.util.ArrayList;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import ru.talvovan.app_288000040891.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000040891.utils.FlowLayout;

import model.Element;

import app.provider.DisplayProvider;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Identity of the mark and of its element and folder. -1 means not given, and onCreate keeps
	 * -1 when the start parameters lack the key.
	 */
	private int markIncrementId = -1;
	private int markSerId = -1;
	private int markNumId = -1;
	private int markElementId = -1;
	private int markElementType = -1;
	private int markFolderId = -1;
	/**
	 * Flag, reminder and modify-date values use 0 as their default, both here and when a bundle
	 * key is missing.
	 */
	private int markFlag = 0;
	private int markReminder = 0;
	/**
	 * Null when there are no start parameters at all, but an empty string when parameters exist
	 * without this key.
	 */
	private String markPeriodicReminder = null;
	private int markDateModify = 0;
	private String markText = "";

	/**
	 * Null until onCreate builds it and not cleared afterwards in this class. The forwarding
	 * methods check it and log through Logger.logNull when it is missing.
	 */
	private MarkEditor representationController;

	/**
	 * Builds the page key from a mark id; for example, describeMark(42) gives "mark=42" and the
	 * default -1 gives "mark=-1".
	 */
	public static String describeMark(int itemId)
	{
		return String.format("mark=%d", itemId);
	}

	/**
	 * Получает строку, идентифицирующую активность по метке.
	 * @return Строка вида "mark=<id>".
	 */
	@Override
	public String getPageKey()
	{
		// Reads the field, so before onCreate fills it the key is "mark=-1".
		return describeMark(markIncrementId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Устанавливаем макет активности
		LayoutInflater inflater = getInflater(this);
		// Inflated with a null parent, so no parent supplies layout params here. After
		// setContentView, the findViewById calls below reach the same tree whether they are made
		// on the activity or on activityView.
		View activityView = inflater.inflate(R.layout.activity_mark_edit_layout, null);
		setContentView(activityView);

		// Получаем ссылки на все View-элементы из макета
		// Элементы флага метки
		LinearLayout markContactInfoLay = (LinearLayout) findViewById(R.id.activityMarkEditMarkFlagLayout);
		ImageView markFlagColorImgView = (ImageView) findViewById(R.id.activityMarkEditMarkFlagColor);
		TextView markContactName = (TextView) findViewById(R.id.activityMarkEditMarkFlagText);
		ImageView markContactDropDownImg = (ImageView) findViewById(R.id.activityMarkEditMarkFlagDropdownImg);

		// Элементы для работы с напоминаниями
		LinearLayout activityMarkEditMarkReminderLayount = (LinearLayout) findViewById(R.id.activityMarkEditMarkReminderLayout);
		ImageView markReminderImg = (ImageView) findViewById(R.id.activityMarkEditMarkReminder);
		TextView markReminderTxt = (TextView) findViewById(R.id.activityMarkEditMarkReminderText);
		ImageView activityMarkEditMarkReminderDropdown = (ImageView) findViewById(R.id.activityMarkEditMarkReminderDropdownImg);

		// Поле для ввода текста метки
		EditTextWithKeyPrelistener markTextEdit = (EditTextWithKeyPrelistener) findViewById(R.id.activityMarkEditMarkText);

		// Элементы поиска
		LinearLayout activityMarkEditMarkSearchLayount = (LinearLayout) findViewById(R.id.activityMarkEditMarkSearchLayout);
		ImageView markSearchImg = (ImageView) findViewById(R.id.activityMarkEditMarkSearchImg);
		LinearLayout activityMarkEditSearchLayout = (LinearLayout) findViewById(R.id.markEditSearchLayout);
		ImageView markSearchBtn = (ImageView) findViewById(R.id.markEditSearchBtn);
		ImageView activityMarkEditSearchBtnDefault = (ImageView) findViewById(R.id.markEditSearchBtnDefault);


		LinearLayout activityMarkEditSearchBtnNavigationLayout = (LinearLayout) findViewById(R.id.markEditSearchNavigationLayout);
		ImageView activityMarkEditSearchBtnPrev = (ImageView) findViewById(R.id.markEditSearchNavigationPrevBtn);
		ImageView activityMarkEditSearchBtnNext = (ImageView) findViewById(R.id.markEditSearchNavigationNextBtn);
		TextView activityMarkEditSearchBtnText = (TextView) findViewById(R.id.markEditSearchNavigationText);

		LinearLayout activityMarkEditSearchBtnCloseLayout = (LinearLayout) findViewById(R.id.markEditSearchCloseLay);
		ImageView activityMarkEditSearchBtnClose = (ImageView) findViewById(R.id.markEditSearchClose);
		EditText activityMarkEditSearchText = (EditText) findViewById(R.id.markEditSearchText);

		ScrollView activityMarkEditScrollView = (ScrollView) findViewById(R.id.activityMarkEditScrollView);

		// Элементы для отмены напоминаний
		LinearLayout activityMarkEditMarkAlarmContactCancelLayout = (LinearLayout) findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
		ImageView markAlarmImgView = (ImageView) findViewById(R.id.activityMarkEditMarkAlarmImg);
		TextView markAddAlarmTxt = (TextView) findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
		TextView markAlarmCancelTxt = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);

		// Элементы для работы с вложениями
		ScrollView activityMarkEditAttachmentsScrollView = (ScrollView) findViewById(R.id.activityMarkEditAttachmentsScrollView);
		FlowLayout activityMarkEditAttachmentsLayout = (FlowLayout) findViewById(R.id.activityMarkEditAttachmentsLayout);
		LinearLayout activityMarkEditAddImgLayount = (LinearLayout) findViewById(R.id.activityMarkEditAddImgLayout);
		TextView markAddImgTxt = (TextView) findViewById(R.id.activityMarkEditAddImgBtn);

		// Заголовок напоминания
		TextView left = (TextView) findViewById(R.id.activityMarkEditMarkAlarmCaption);

		// Кнопки действий
		Button saveBtn = (Button) findViewById(R.id.activityMarkEditBtnSave);
		Button removeBtn = (Button) findViewById(R.id.activityMarkEditBtnDelete);
		Button cancelBtn = (Button) findViewById(R.id.activityMarkEditBtnCancel);
		LinearLayout btnLayout = (LinearLayout) findViewById(R.id.activityMarkEditBtnLayout);

		// Спиннеры
		RelativeLayout spinnerLay = (RelativeLayout) activityView.findViewById(R.id.activityMarkEditTextLayout);
		Spinner flagMarksSpinner = (Spinner) activityView.findViewById(R.id.activityMarkEditFlagSpinner);
		Spinner alarmSpinner = (Spinner) activityView.findViewById(R.id.activityMarkEditAlarmSpinner);

		// Элементы для работы с избранным
		LinearLayout layFavourites = (LinearLayout) activityView.findViewById(R.id.activityMarkEditFavoriteLayout);
		ImageView btFavoritesIcon = (ImageView) activityView.findViewById(R.id.activityMarkEditFavoriteImg);

		// Элементы для перехода к сообщению
		LinearLayout menuItemBtnGoToMessagelLay = (LinearLayout) activityView.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
		TextView  btGoToMessageBtn = (TextView) activityView.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);


		// Инициализация значений по умолчанию
		markIncrementId = -1;
		markSerId = -1;
		markNumId = -1;
		markElementId = -1;
		markElementType = -1;
		markFolderId = -1;
		markFlag = 0;


		markReminder = 0;
		markPeriodicReminder = null;
		markText = "";

		String searchString = "";
		// Получение данных из Bundle
		final Bundle savedInstState = getStartParams(savedInstanceState);
		if (savedInstState != null)
		{
			markIncrementId = BundleUtils.getInt(savedInstState, "mark_increment_id", -1);
			markSerId = BundleUtils.getInt(savedInstState, "mark_ser_id", -1);
			markNumId = BundleUtils.getInt(savedInstState, "mark_num_id", -1);
			String markElement = BundleUtils.getString(savedInstState, "bundle_param_element", "");
			// The element arrives as one string and is split into its type and id. saveState joins
			// them back with Element.formatParam, so the two forms must stay compatible.
			Logger.ElementId parsedElement = Element.parseId(markElement);
			markElementType = parsedElement.type;
			markElementId = parsedElement.id;
			markFlag = BundleUtils.getInt(savedInstState, "mark_flag", 0);
			markReminder = BundleUtils.getInt(savedInstState, "mark_reminder", 0);
			markDateModify = BundleUtils.getInt(savedInstState, "mark_date_modify", 0);
			markText = BundleUtils.getString(savedInstState, "mark_text", "");
			markFolderId = BundleUtils.getInt(savedInstState, "mark_folder_id", -1);
			searchString = BundleUtils.getString(savedInstState, "mark_search_text", ""); //ПОИСК
			markPeriodicReminder = BundleUtils.getString(savedInstState, "mark_periodic_reminder", "");
		}

		// Инициализация контроллера представления
		final int finalIncId = markIncrementId;
		final int finalSerId = markSerId;
		final int finalNumId = markNumId;
		final int finalElementId = markElementId;
		final int finalElementType = markElementType;
		final int finalFlag = markFlag;
		final int finalReminder = markReminder;
		final String finalPeriodicReminder = markPeriodicReminder;
		final int finalDateModify = markDateModify;
		final String finalText = markText;
		final int finalFolderId = markFolderId;
		final MarkEditor.TextListener onTextListener = new MarkEditor.TextListener()
		{
			@Override
			public void onTextSubmit(final String text)
			{
				// Opens global search with the submitted text. A null text becomes an empty
				// string, which is also appended to the launch log message.
				Intent intent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
				String searchString = StringUtils.orDefault(text, "");
				BundleUtils.putInt(intent, "global_search_type", 3);
				BundleUtils.putString(intent, "global_search_string", searchString);
				BaseActivity.launchActivity(MarkEditActivity.this, intent, "mea:goto global_search from mark_edit t=" + searchString);
			}
		};

		final MarkEditor.AlarmListener alarmListener = new MarkEditor.AlarmListener()
		{
			@Override
			public void onAlarmSet(final int mode, final int day, final int hour, final long millis)
			{
				// Passes the mode, day, hour and millis unchanged to this activity's
				// scheduleAlarm.
				MarkEditActivity.this.scheduleAlarm(mode, day, hour, millis);
			}
		};

		final MarkEditor.DismissListener dismissListener = new MarkEditor.DismissListener()
		{
			@Override
			public void onDismissed()
			{
				// Closes the screen; no result is set on this path.
				finish();
			}
		};
		final MarkEditor.ResultListener resultListener = new MarkEditor.ResultListener()
		{
			@Override
			public void onSaved()
			{
				// Goes straight to the base back handling. Calling onBackPressed instead would run
				// this class's override, which hands the press back to the controller.
				MarkEditActivity.this.callSuperOnBackPressed();
			}
		};

		final MarkEditor.ModifyListener modifyListener = new MarkEditor.ModifyListener()
		{
			@Override
			public void onModified(final int markIncrementId)
			{
				// The parameter shadows the field of the same name, so this tests the id reported
				// by the controller, not the one read at start. Only a positive id sets RESULT_OK
				// with that id under mark_edit_increment_id_param; for 0 or -1 the result is left
				// unchanged.
				if ( markIncrementId > 0 )
				{
					Logger.debug("MARKINCRID", "setModifyResult");
					// передаем id изменённой метки в результат
					Intent intent = new Intent();
					BundleUtils.putInt(intent, "mark_edit_increment_id_param", markIncrementId);

					MarkEditActivity.this.setResult(Activity.RESULT_OK, intent);
				}
			}
		};
		final DisplayProvider displayProvider = new DisplayProvider()
		{
			@Override
			public Point getDisplaySize()
			{
				// Lets the controller ask this activity for the screen size through getScreenSize.
				return getScreenSize();
			}
		};

		representationController = new MarkEditor(this, finalIncId, finalSerId, finalNumId, finalElementId,
			finalElementType, finalFlag, finalReminder, finalPeriodicReminder, finalDateModify, finalText, finalFolderId, onTextListener, alarmListener, dismissListener,
			resultListener, modifyListener, displayProvider);
		// Runs right after construction, before bindViews hands over any views.
		representationController.notifyAlarmSet();
		// Привязка UI-элементов к контроллеру
		representationController
			.bindViews(markContactInfoLay, markFlagColorImgView, markContactName,
				markContactDropDownImg, activityMarkEditMarkReminderLayount, markReminderImg,
				markReminderTxt, activityMarkEditMarkReminderDropdown, markTextEdit,
				activityMarkEditScrollView, saveBtn, removeBtn, cancelBtn, activityMarkEditMarkAlarmContactCancelLayout, markAlarmImgView, left,
				markAddAlarmTxt, markAlarmCancelTxt, activityMarkEditAttachmentsScrollView,
				activityMarkEditAttachmentsLayout, activityMarkEditAddImgLayount,
				alarmSpinner/* spinner ALARM */, flagMarksSpinner/* spinner */,
				spinnerLay, activityMarkEditSearchText, activityMarkEditSearchLayout,
				activityMarkEditSearchBtnDefault,
				activityMarkEditSearchBtnNavigationLayout, activityMarkEditSearchBtnPrev,
				activityMarkEditSearchBtnNext, activityMarkEditSearchBtnText,
				activityMarkEditSearchBtnCloseLayout, activityMarkEditSearchBtnClose,
				activityMarkEditMarkSearchLayount, markSearchImg, markSearchBtn, markAddImgTxt, btnLayout, layFavourites, btFavoritesIcon, menuItemBtnGoToMessagelLay, btGoToMessageBtn);
		// Starts the search with the string from the start parameters. It is empty when there were
		// no parameters or no mark_search_text key.
		representationController.startSearch(searchString);
	}

	//from Activity
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	}

	//from Activity
	@Override
	public void onPause()
	{
		super.onPause();
	}

	//from Activity
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		// Permission results are passed only to the controller; the base method is not called
		// here.
		if (representationController != null)
		{
			representationController.onPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			Logger.logNull("markRepresentationController", "onRequestPermissionsResult");
		}
	}

	//from Activity
	@Override
	public void onResume()
	{
		super.onResume();
		if (representationController != null)
		{
			// The base onResume runs first, then the controller is told the screen is active
			// again.
			representationController.onResume();
		}
		else
		{
			Logger.logNull("markRepresentationController", "onResume");
		}
	}

	//from Activity
	@Override
	public void onStart()
	{
		super.onStart();
		if (representationController != null)
		{
			// On each start, the controller decides whether to scroll back to the top.
			representationController.scrollToTopIfNeeded();
		}
		else
		{
			Logger.logNull("markRepresentationController", "onStart");
		}
	}

	//from Activity
	@Override
	public void onStop()
	{
		super.onStop();
	}

	//from Activity
	@Override
	public void onWindowFocusChanged(final boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (representationController != null)
		{
			// The base class sees the focus change first, then the controller gets the same flag.
			representationController.onFocusChanged(hasFocus);
		}
		else
		{
			Logger.logNull("markRepresentationController", "onWindowFocusChanged");
		}
	}
	/**
	* Вызывается при клике на кнопку:
	* @param v - клик
	*/
	@Override
	public void onClick(View v)
	{
	}

	@Override
	public void saveState(Bundle outState)
	{
		// A null bundle is ignored and nothing is written.
		if (outState == null)
		{
			return;
		}
		// Writes the same keys onCreate reads. An exception from any put ends the method silently,
		// leaving the keys already written in place.
		try
		{
			BundleUtils.putInt(outState, "mark_increment_id", markIncrementId);
			BundleUtils.putInt(outState, "mark_ser_id", markSerId);
			BundleUtils.putInt(outState, "mark_num_id", markNumId);
			// Element type and id are stored as one string, the form Element.parseId splits in
			// onCreate.
			BundleUtils.putString(outState, "bundle_param_element", Element.formatParam(markElementType, markElementId));
			BundleUtils.putInt(outState, "mark_flag", markFlag);
			BundleUtils.putInt(outState, "mark_reminder", markReminder);
			// Null strings are stored as empty, so a restored mark gets "" rather than null.
			BundleUtils.putString(outState, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
			BundleUtils.putInt(outState, "mark_date_modify", markDateModify);
			BundleUtils.putString(outState, "mark_text", StringUtils.orDefault(markText, ""));
			BundleUtils.putInt(outState, "mark_folder_id", markFolderId);
		}
		catch(final Exception e)
		{
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (representationController != null)
		{
			// The base class applies the configuration first, then the controller gets the new
			// configuration.
			representationController.onConfigChanged(newConfig);
		}
		else
		{
			Logger.logNull("markRepresentationController", "onConfigurationChanged");
		}
	}

	/**
	* Вызывается при нажатии кнопки "Назад".
	*/
	@Override
	public void onBackPressed()
	{
		if (representationController != null)
		{
			// A hardware back press goes to the controller. The base handling is reached only
			// through callSuperOnBackPressed.
			representationController.onBackPressed();
		}
		else
		{
			Logger.logNull("markRepresentationController", "onBackPressed");
		}
	}

	@Override
	public void onBackIconClick()
	{
		if (representationController != null)
		{
			// The action-bar back icon calls the controller's onBack, a separate entry point from
			// onBackPressed.
			representationController.onBack();
		}
		else
		{
			Logger.logNull("markRepresentationController", "onBackIconClick");
		}
	}

	//вызывается контроллером через ResultListener
	public void callSuperOnBackPressed()
	{
		// Public so the ResultListener built in onCreate can reach the base back handling after a
		// save.
		super.onBackPressed();
	}

	@Override
	public void updateTitle()
	{
		super.updateTitle();

		// The custom bar is rebuilt only when the action bar is shown and all three bar views
		// exist. Each call removes the previous custom views and inflates a fresh layout, so no
		// view from an earlier call is reused.
		if (!isActionBarHidden())
		{
			if ((defaultActionBarView != null) && (actionBarCustomLayout != null) && (actionBarView != null))
			{
				defaultActionBarView.setVisibility(View.GONE);
				actionBarCustomLayout.removeAllViews();
				LayoutInflater inflater = BaseActivity.getInflater(this);
				View activityView = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout appBarUserClickableLay = (LinearLayout) activityView.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout appBarUserLeftLay = (LinearLayout) activityView.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout appBarUserRightLay = (LinearLayout) activityView.findViewById(R.id.AppBarUserRightLayout);
				ImageButton appBarBackBtn = (ImageButton) activityView.findViewById(R.id.AppBarBackBtn);
				// The back button, typing animation and both side layouts are hidden, leaving only
				// the title and subtitle text in the bar.
				appBarBackBtn.setVisibility(View.GONE);
				ImageView appBarUserPhotoImg = (ImageView) activityView.findViewById(R.id.AppBarUserPhoto);
				ImageView appBarUserStatusImg = (ImageView) activityView.findViewById(R.id.AppBarUserStatus);
				ImageView appBarUserRemindAlarmImg = (ImageView) activityView.findViewById(R.id.AppBarUserAlarmAnimation);
				ImageView appBarUserTypingAnimationImg = (ImageView) activityView.findViewById(R.id.AppBarUserTypingAnimation);
				appBarUserTypingAnimationImg.setVisibility(View.GONE);
				TextView appBarUserMainTxt = (TextView) activityView.findViewById(R.id.AppBarUserName);
				ViewUtils.applyTextStyle(appBarUserMainTxt, this);
				ViewUtils.setTextSize(appBarUserMainTxt, FontSettings.getTitleTextSize());
				appBarUserMainTxt.setTypeface(appBarUserMainTxt.getTypeface(), Typeface.BOLD);
				// Click listeners are cleared on the title and the clickable layout, so tapping
				// the bar does nothing here.
				appBarUserMainTxt.setOnClickListener(null);
				TextView appBarUserExBtn = (TextView) activityView.findViewById(R.id.AppBarUserExStatus);
				ViewUtils.applyTextStyle(appBarUserExBtn, this);
				ViewUtils.setTextSize(appBarUserExBtn, FontSettings.getSubtitleTextSize());
				// Both paddings are 5 dp converted to pixels for the current display.
				final int pad = ViewUtils.dpToPx(5.0F, this);
				final int padRight = ViewUtils.dpToPx(5.0F, this);
				actionBarView.setPadding(pad, 0, padRight, 0);

				if (appBarUserClickableLay != null)
				{
					appBarUserClickableLay.setOnClickListener(null);
				}

				if (appBarUserLeftLay != null)
				{
					appBarUserLeftLay.setVisibility(View.GONE);
				}
				if (appBarUserRightLay != null)
				{
					appBarUserRightLay.setVisibility(View.GONE);
				}

				actionBarCustomLayout.addView(activityView);
				actionBarCustomLayout.setVisibility(View.VISIBLE);
				actionBarCustomLayout.setGravity(Gravity.CENTER_VERTICAL);
				actionBarCustomLayout.setPadding(pad, 0, 0, 0);

				if (representationController != null)
				{
					// The controller gets the freshly inflated title and subtitle views and fills
					// them. refreshLabels runs again after this block on every call.
					representationController.setLabels(appBarUserMainTxt, appBarUserExBtn);
					representationController.setDetailsVisible(true);
					representationController.refreshLabels();
				}
				else
				{
					Logger.logNull("elementRepresentationController", "element.invalidateActionBarForActivity - init");
				}
			}
			// Marked as shown whenever the action bar is not hidden, even if one of the three
			// views checked above was null.
			setCustomActionBarShown(true);
		}
		if (representationController != null)
		{
			// Runs on every call, even when the bar is hidden, so the controller's labels are
			// refreshed either way.
			representationController.refreshLabels();
		}
		else
		{
			Logger.logNull("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
		}
		if (actionBarCustomLayout != null)
		{
			// Forces a new layout and redraw pass so the replaced bar contents appear.
			actionBarCustomLayout.requestLayout();
			actionBarCustomLayout.invalidate();
		}
	}

	@Override
	public void fillOptionIds(final ArrayList<Integer> ids)
	{
		if (ids == null)
		{
			return;
		}
		// Appends the four option ids in a fixed order after any ids the list already holds. A
		// null list is ignored.
		ids.add(10022);
		ids.add(10023);
		ids.add(10024); /* take a picture */
		ids.add(10025); /* close */
	}

	@Override
	public MenuItemState getOptionState(final int itemId)
	{
		switch (itemId)
		{
			case 10022:
			case 10023:
			case 10024: /* take a picture */
			case 10025: /* close */
			{
				String icon = null;

				// The enabled and both checked flags are computed from visibility, as the methods
				// further below show.
				boolean optionEnabled = isMenuItemEnabled(itemId);
				final boolean optionChecked = isOptionChecked(itemId);
				final boolean alternativeOptionChecked = isAlternateMenuItemChecked(itemId);
				final boolean inversedOption = isMenuItemChecked(itemId);

				switch (itemId)
				{
					case 10022:
					{
						// Each of the four ids gets its own icon string, which is passed to
						// createMenuItemState.
						icon = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
					}
					break;
					case 10023:
					{
						icon = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
					}
					break;
					case 10025: /* close */
					{
						icon = "@drawable;vmg_empty_scale=2f;vmg_app_close";
					}
					break;
					case 10024: /* take a picture */
					{
						icon = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
					}
					break;
				}

				if (optionChecked)
				{
					icon = "vmg_menu_tick";
				}

				return createMenuItemState(itemId, optionEnabled, alternativeOptionChecked, inversedOption, icon);
			}
		}

		// Any other id falls through to the base class.
		return super.getOptionState(itemId);
	}

	@Override
	public boolean isOptionVisible(final int itemId)
	{
		if (representationController != null)
		{
			// An action the controller can handle is visible. Otherwise the base class decides,
			// which is also what happens when there is no controller.
			boolean result = representationController.canHandleAction(itemId);
			if (result)
			{
				return result;
			}
			else
			{
				return super.isOptionVisible(itemId);
			}
		}
		else
		{
			Logger.logNull("markRepresentationController", "isOptionVisible");
		}
		return super.isOptionVisible(itemId);
	}

	public boolean isMenuItemEnabled(final int itemId)
	{
		// An option that is not visible is never enabled.
		if (!isOptionVisible(itemId))
		{
			return false;
		}

		switch (itemId)
		{
			case 10022:
			{
				return true;
			}
			case 10023:
			{
				// 10023 is enabled only while 10022 is hidden. For example, with both visible,
				// 10022 is enabled and 10023 is not.
				return !isOptionVisible(10022);
			}
			case 10025:
			{
				return true;
			}
			case 10024:
			{
				return true;
			}
		}
		return false;
	}

	public boolean isOptionChecked(final int itemId)
	{
		// Always false, so getOptionState keeps the per-id icon chosen above.
		return false;
	}

	public boolean isAlternateMenuItemChecked(final int itemId)
	{
		switch (itemId)
		{
			case 10023:
			{
				// 10023 counts as alternately checked exactly when 10022 is visible, the same
				// condition that disables it.
				return isOptionVisible(10022);
			}
		}
		return false;
	}

	public boolean isMenuItemChecked(final int itemId)
	{
		switch (itemId)
		{
			case 10022:
			{
				// Mirrors the case above: 10022 counts as checked whenever 10023 is visible.
				return isOptionVisible(10023);
			}
		}
		return false;
	}

	@Override
	public String getInfoForRvsid(final Logger.ElementId RVSId)
	{
		if (representationController != null)
		{
			// Returns the controller's images XML for the given element. Without a controller the
			// result is an empty string.
			return representationController.getImagesXmlFor(RVSId);
		}
		else
		{
			Logger.logNull("markRepresentationController", "getInfoForRVSID");
		}
		return "";
	}

	@Override
	public void onKeyboardHide(final int barHeight)
	{
		// The base class handles the hide first, then the controller gets the bar height.
		super.onKeyboardHide(barHeight);
		if (representationController != null)
		{
			representationController.onHidden(barHeight);	
		}
		else
		{
			Logger.logNull("markRepresentationController", "beforeKeyboardHide");
		}
	}

	@Override
	public void onKeyboardShow(final int barHeight)
	{
		super.onKeyboardShow(barHeight);
		if (representationController != null)
		{
			// Same order as for hiding: base first, then the controller receives the bar height.
			representationController.onShown(barHeight);
		}
		else
		{
			Logger.logNull("markRepresentationController", "beforeKeyboardShow");
		}
	}

	@Override
	public String getOptionCaptionById(final int itemId)
	{
		if (representationController != null)
		{
			// A null label from the controller falls back to the base caption, as does a missing
			// controller.
			String str = representationController.getActionLabel(itemId);
			if (str != null)
			{
				return str;
			}
		}
		else
		{
			Logger.logNull("markRepresentationController", "getOptionCaptionById");
		}
		return super.getOptionCaptionById(itemId);
	}

	@Override
	public boolean postToUiQueue(final Runnable r)
	{
		if (representationController != null)
		{
			// Once the controller exists, runnables go through its saveThen and that result is
			// returned. The base queue is used only before onCreate creates the controller.
			return representationController.saveThen(r);
		}
		return super.postToUiQueue(r);
	}


	@Override
	public boolean handleMessage(final Message msg)
	{
		// The base class gets each message first. The controller sees only messages the base did
		// not consume, and false is returned when there is no controller.
		if (super.handleMessage(msg))
		{
			return true;
		}
		if (representationController != null)
		{
			return representationController.handleMessage(msg);
		}
		else
		{
			Logger.logNull("markRepresentationController", "handleMessage");
		}

		return false;
	}

	@Override
	public boolean processOptionClick(final int itemId)
	{
		boolean result = false;
		if (representationController != null)
		{
			// The controller gets the click first. A click it does not handle, or a missing
			// controller, falls back to the base class.
			result = representationController.onMenuAction(itemId);
		}
		else
		{
			Logger.logNull("markRepresentationController", "processOptionClick");
		}

		if (result)
		{
			return result;
		}
		return super.processOptionClick(itemId);
	}


	@Override
	public String getLogTag()
	{
		// For example, increment 5, ser 2, num 7, element type 1 with id 30 and folder -1 give
		// "MarkEditActivity>markIncrementId=5;markSerId=2;markNumId=7;markEl=1:30;markFolderId=-1".
		return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d",
			markIncrementId, markSerId, markNumId, markElementType, markElementId, markFolderId);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The base class runs first, then the controller gets the same request code, result code
		// and data, including a null data intent.
		super.onActivityResult(requestCode, resultCode, data);
		if (representationController != null)
		{
			representationController.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Logger.logNull("markRepresentationController", "onActivityResult");
		}
	}
}
