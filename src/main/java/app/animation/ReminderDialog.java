/*
 * Builds and runs a modal reminder editor that returns either a one-time moment in epoch seconds
 * or an encoded periodic rule through ReminderCallback. showReminderDialog first checks the
 * exact-alarm permission, then tears down any previous dialog and popup, inflates the form, wires
 * every widget, prefills it from timeSeconds and the reminder string, and shows it. One-time input
 * comes from the calendar widget plus an "hh:mm" field, converted by computeStartSeconds and
 * parseDurationSeconds. Periodic input is gathered into a parameter map that
 * ReminderUtils.buildReminder turns into the result string. The static fields hold the single open
 * dialog, its time popup and the chosen dates, and they are reset at the start of each
 * showReminderDialog call. Each of the dialog's own handlers reports a result before dismissing,
 * and the dismiss listener adds a cancel only when none has been reported yet.
 */
package app.animation;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import app.ui.adapter.StringListAdapter;
import app.text.StringUtils;
import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;
import ru.talvovan.app_288000040891.utils.FlowLayout;
import app.animation.Logger;

/**
 * Every member is static and the nested callback interface is the only type, so the class carries
 * no per-instance state; the state of the one live dialog sits in the static fields below and is
 * shared by all listeners created in showReminderDialog.
 */
public class ReminderDialog {

	/**
	 * Implemented by callers to receive the outcome. The code below reports (0, epoch seconds,
	 * null) for a one-time or quick-pick result, (0, -1, rule string) for a periodic result, (1,
	 * 0, null) for delete, and (2, 0, null) for cancel, the close button or any other dismissal.
	 */
	public interface ReminderCallback {

		// timeSeconds: greater than zero - time in seconds, minus one - periodic reminder (see reminderData)
		// modalResult codes: 0 - ok, 1 - delete, 2 - cancel
        void onResult(int modalResult, int timeSeconds, String reminderData);
    }

	/**
	 * Eleven quick-pick captions, index-aligned with relativeOffsets. The remind spinner shows
	 * them after a leading placeholder, so a spinner position p uses the caption and offset at
	 * index p - 1.
	 */
	public static String[] relativeLabels = {"Через 5 минут", "Через 10 минут",
			"Через 30 минут", "Через час", "Через 2 часа", "Через 6 часов",
			"Завтра", "Послезавтра", "Через 3 дня", "Через неделю",
			"Через месяц" };
	/**
	 * List form of relativeLabels, appended to the remind spinner's items right after the
	 * placeholder.
	 */
	public static ArrayList<String> relativeLabelList = new ArrayList<String>(Arrays.asList(relativeLabels));
	
	public static String[] absoluteLabels = {"На 5 минут", "На 10 минут", 
			"На 30 минут", "На час", "На 2 часа", "На 6 часов", "До завтра",
			"До послезавтра", "На 3 дня", "На неделю", "На месяц" };

	/**
	 * Each Point packs a Calendar field in x and an amount in y. A positive y adds that many units
	 * and keeps the current clock time; a negative y adds |y| units and then replaces the time of
	 * day with the configured reminder start hour and minute. Example: (MINUTE, 30) picked at
	 * 10:05 gives 10:35 today, while (DAY_OF_YEAR, -1) gives tomorrow at the start time, 08:00
	 * when the start hour setting is 8.
	 */
	public static Point[] relativeOffsets = { new Point(Calendar.MINUTE, 5),
			new Point(Calendar.MINUTE, 10), new Point(Calendar.MINUTE, 30),
			new Point(Calendar.MINUTE, 60), new Point(Calendar.MINUTE, 120),
			new Point(Calendar.MINUTE, 360), new Point(Calendar.DAY_OF_YEAR, -1),
			new Point(Calendar.DAY_OF_YEAR, -2), new Point(Calendar.DAY_OF_YEAR, -3),
			new Point(Calendar.DAY_OF_YEAR, -7), new Point(Calendar.MONTH, -1)};

	/**
	 * Captions for the two yearly month spinners. A position equals the Calendar.MONTH value (0 is
	 * January), which is why the dialog stores the position directly as month_index and compares
	 * it with Calendar.FEBRUARY.
	 */
	public static String[] monthNames = {"январь", "февраль", "март", "апрель", "май",
		"июнь", "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
	/**
	 * Ten weekday choices: positions 0 to 2 are the groups that the OK handler encodes as
	 * everyday, workday and weekend, and positions 3 to 9 are Monday through Sunday. The restore
	 * code maps codes back to these positions through ReminderUtils.weekdayCodeToIndex.
	 */
	public static String[] weekdayNames = {"день", "рабочий день", "выходной", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота", "воскресенье"};
	/**
	 * Which occurrence of a weekday within a month: positions 0 to 3 are the first to fourth,
	 * position 4 is the last. The chosen position is stored unchanged as weekday_index, and the
	 * restore code accepts only 0 to 4.
	 */
	public static String[] weekIndexLabels = {"1", "2", "3", "4", "последн."};

	/**
	 * The single live dialog. showReminderDialog dismisses whatever is held here before building a
	 * new one, and the result handlers set it back to null after dismissing.
	 */
	private static Dialog reminderDialog = null;

	/**
	 * Local midnight of the day last tapped in the calendar widget, or 0 when no day has been
	 * tapped since setDefaultTime cleared it; computeStartSeconds then falls back to the widget's
	 * own selected millis.
	 */
	private static long calendarDateMillis = 0L;

	private static int dialogState = 0;

	/**
	 * The half-hour time list opened from either time field. At most one exists, because every
	 * opener dismisses the previous one and the row handlers dismiss it after a choice.
	 */
	private static PopupWindow popupWindow = null;

	/**
	 * Local midnight of the periodic start date in millis. With tabs shown it is set to today
	 * before the dialog appears, then replaced by a stored date_begin or by the start date picker.
	 */
	private static long periodStartMillis = 0L;
	/**
	 * Local midnight of the periodic end date, 0 while none is set. The OK handler uses it only
	 * when it is positive and the end checkbox is ticked.
	 */
	private static long periodEndMillis = 0L;

	/**
	 * Each flag swallows the first onItemSelected call of one spinner, which a Spinner delivers
	 * for its initial selection once laid out, so building the dialog does not flip the monthly or
	 * yearly radio buttons. Later user selections pass through and click the matching radio
	 * button. showReminderDialog sets all six back to true for every new dialog.
	 */
	static boolean skipWeekdaySelect = true;
	static boolean skipWeekdayIndexSelect = true;
	static boolean skipMonthNameSelect = true;
	static boolean skipYearlyIndexSelect = true;
	static boolean skipYearlyWeekdaySelect = true;
	static boolean skipYearlyMonthSelect = true;

	/**
	 * When Logger.isSdkAtLeast reports API S or newer, the answer comes from
	 * AlarmManager.canScheduleExactAlarms, and a missing AlarmManager counts as no; otherwise true
	 * is returned without asking, since older releases have no such grant.
	 */
	public static boolean canScheduleExactAlarms(BaseActivity activity) {
		boolean result = true;
		if (Logger.isSdkAtLeast(Build.VERSION_CODES.S)) {
			AlarmManager alarmManager = (AlarmManager) ApplicationCustom.getContext().getSystemService(Context.ALARM_SERVICE);
			if (alarmManager != null) {
				result = alarmManager.canScheduleExactAlarms();
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Inverse of timeToHalfHourIndex: index i maps to hour i / 2 and minute 0 or 30 by parity, so
	 * 17 gives (8, 30) and 48 or above gives (-1, -1), the same as any negative index.
	 */
	public static Point indexToPoint(int index) {
		Point time = new Point(-1, -1);

		if (index < 0) return time;

		int hour = index / 2;
		if (hour >= 24) return time;

		int minute = 0;
		if ((index % 2) != 0) {
			minute = 30;
		}

		time.x = hour;
		time.y = minute;

		return time;
	}

	/**
	 * Splits "hh:mm" on the colon, trims both parts and returns Point(hour, minute); "9:05" gives
	 * (9, 5). A part that fails to parse, an hour outside 0 to 23 or a minute outside 0 to 59
	 * yields (-1, -1), which callers detect through a negative x or y.
	 */
	public static Point parseTimePoint(String timeStr) {
		Point timePoint = new Point(-1, -1);

		// Null or empty text returns (-1, -1) before the tokenizer is used.
		if (timeStr == null || timeStr.length() == 0) {
			return timePoint;
		}

		StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(timeStr);
		String hourStr = tokenizer.nextToken(":");
		String minuteStr = tokenizer.nextToken(":");

		int hour = StringUtils.parseIntOr(hourStr.trim(), -1);
		int minute = StringUtils.parseIntOr(minuteStr.trim(), -1);

		if (hour < 0 || hour >= 24 || minute < 0 || minute >= 60) {
			return timePoint;
		}

		timePoint.x = hour;
		timePoint.y = minute;

		return timePoint;
	}

	/**
	 * Parses the whole field text with Integer.valueOf. Empty text, non-digit characters or a
	 * value beyond int range throw and are caught, returning the supplied default. A leading minus
	 * parses, so "-2" returns -2, and the OK handler therefore still rejects values of zero or
	 * less.
	 */
	public static int readIntOrDefault(EditText editText, int value) {
		if (editText == null) return value;

		try {
			int result = Integer.valueOf(editText.getText().toString());
			return result;
		} catch (Exception e) {
		}

		return value;
	}

	/**
	 * Returns the one-time reminder moment as epoch seconds: the chosen day truncated to local
	 * midnight plus the field's "hh:mm" converted by parseDurationSeconds. With that midnight at M
	 * seconds and the text "14:30", the result is M + 52200. A null widget or field gives 0, which
	 * the OK handler then rejects as not in the future.
	 */
	public static int computeStartSeconds(CalendarWidget calendarWidget, EditText timeEdit) {
		int start = 0;
		if (calendarWidget != null && timeEdit != null) {
			long selectedMillis = ReminderDialog.calendarDateMillis;
			// 0 means no day was tapped since setDefaultTime, so the widget's preselected date is
			// used instead.
			if (selectedMillis == 0L) {
				selectedMillis = calendarWidget.getSelectedMillis();
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(selectedMillis);
			// Clearing hour through millisecond makes the time field the only source of the time
			// of day, even though the widget's millis still carry the clock time set by
			// setDefaultTime.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			String timeStr = timeEdit.getText().toString();

			start = (int) (cal.getTimeInMillis() / 1000);

			int timeOffset = parseDurationSeconds(timeStr);

			start = start + timeOffset;
		}

		return start;
	}

	/**
	 * Maps a clock time to its row in the 48-entry half-hour list by rounding down: 14:10 gives 28
	 * (the "14:00" row) and 14:45 gives 29 (the "14:30" row). An out-of-range hour or minute gives
	 * -1, which matches no row.
	 */
	public static int timeToHalfHourIndex(int hour, int minute) {
		if (hour < 0 || hour >= 24) {
			return -1;
		}
		if (minute < 0 || minute >=60) {
			return -1;
		}

		int index = hour * 2;

		if (minute >= 30) {
			index += 1;
		}

		return index;
	}

	/**
	 * Like timeToHalfHourIndex, but any minute above zero moves to the next slot: 14:00 gives 28,
	 * while 14:10 and 14:45 both give 29. Out-of-range input gives -1.
	 */
	public static int timeToRoundedIndex(int hour, int minute) {
		if (hour < 0 || hour >= 24) {
			return -1;
		}
		if (minute < 0 || minute >=60) {
			return -1;
		}

		int index = hour * 2;

		if (minute > 0) {
			index += 1;
		}

		return index;
	}

	/**
	 * Reads the preferred hour for day-based reminders, passing 8 as the default argument. A
	 * stored value within 0 to 24 is returned as is; anything else is replaced by 9.
	 */
	public static int getReminderStartHour() {
		int hour = PreferencesStore.getInt("App_Settings_Prefs_File", "reminder_start_hour", 8, true);
		if (hour >= 0 && hour <= 24) {
			return hour;
		}
		return 9;
	}

	/**
	 * Companion of getReminderStartHour: stored minutes within 0 to 59 pass through, anything else
	 * becomes 0.
	 */
	public static int getReminderStartMinute() {
		int minute = PreferencesStore.getInt("App_Settings_Prefs_File", "reminder_start_minute", 0, true);
		if (minute >= 0 && minute <= 59) {
			return minute;
		}
		return 0;
	}

	/**
	 * Converts "hh:mm" into seconds since midnight as (hours * 60 + minutes) * 60, so "08:15"
	 * gives (480 + 15) * 60 = 29700. A part that does not parse counts as 0 and no range check is
	 * applied here; the one-time field's TextWatcher limits what can be typed. Null or empty text
	 * gives 0.
	 */
	public static int parseDurationSeconds(String timeStr) {
		int seconds = 0;
		if (timeStr != null && timeStr.length() > 0) {
			StringUtils.Tokenizer tokenizer = new StringUtils.Tokenizer(timeStr);
			String token1 = tokenizer.nextToken(":");
			String token2 = tokenizer.nextToken(":");

			seconds += StringUtils.parseIntOr(token1.trim(), 0) * 60;
			seconds += StringUtils.parseIntOr(token2.trim(), 0);

			seconds *= 60;
		}

		return seconds;
	}

	/**
	 * Prefills the one-time controls from timeSeconds in epoch seconds, or from now plus five
	 * minutes when it is zero or negative: at 10:58 the field shows "11:03" and the widget selects
	 * today. It also clears calendarDateMillis, so a day tapped in an earlier dialog does not
	 * carry over into this one.
	 */
	public static void setDefaultTime(CalendarWidget calendarWidget, EditText timeEdit, int timeSeconds) {
		if (calendarWidget != null && timeEdit != null) {
			ReminderDialog.calendarDateMillis = 0L;

			Calendar cal = Calendar.getInstance();
			// Widening to long before multiplying by 1000 keeps the product exact; timeSeconds *
			// 1000 done in int would overflow for any current epoch value.
			long timeMillis = timeSeconds;
			timeMillis *= 1000;

			if (timeMillis <= 0) {
				// 300000 ms is five minutes.
				timeMillis = System.currentTimeMillis() + 300000L;
			}

			cal.setTimeInMillis(timeMillis);

			String defaultTime = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

			calendarWidget.setSelectedMillis(cal.getTimeInMillis());
			timeEdit.setText(defaultTime);
		}
	}

	/**
	 * Convenience entry: shows the quick-pick row and the default caption with its image, and lets
	 * showDefault decide whether the one-time and periodic tabs appear, which also decides whether
	 * a periodic rule can be edited at all.
	 */
	public static void showReminderDialogSimple(final BaseActivity activity, int timeSeconds, String reminderString, boolean showDefault, final ReminderCallback callback) {
		showReminderDialog(activity, timeSeconds, reminderString, callback, true, null, true, showDefault);
	}

	/**
	 * timeSeconds is an existing one-time moment in epoch seconds (zero or less for none);
	 * reminderString is an existing periodic rule, parsed only when showTabs is true; showDateText
	 * toggles the quick-pick row; a non-empty dialogCaption replaces the default title. The method
	 * returns as soon as the dialog is shown and results arrive later through callback; when it
	 * returns early to request the exact-alarm grant, no dialog is built and no callback is made.
	 */
	public static void showReminderDialog(final BaseActivity activity, int timeSeconds, String reminderString, final ReminderCallback callback, boolean showDateText, String dialogCaption, boolean showCaptionImg, boolean showTabs) {
		// Without the exact-alarm grant the user is sent to the system screen that requests it for
		// this package, and the caller has to open the dialog again afterwards.
		if (!canScheduleExactAlarms(activity)) {
			Intent intent = null;
			if (Logger.isSdkAtLeast(Build.VERSION_CODES.TIRAMISU)) {
				intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
			} else if (Logger.isSdkAtLeast(Build.VERSION_CODES.S)) {
				intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName()));
			} else {
				return;
			}
			BaseActivity.launchActivity(activity, intent, "showDialogForReminderDateTimePick");
			return;
		}

		// The previous popup and dialog are torn down before anything else, so the static
		// references refer only to the dialog built below.
		BaseActivity.dismissPopup(ReminderDialog.popupWindow);
		ReminderDialog.popupWindow = null;

		BaseActivity.dismissDialog(ReminderDialog.reminderDialog);
		ReminderDialog.reminderDialog = null;


		// Period dates and the spinner skip flags are per-dialog state kept in statics, so they
		// are reset here before any listener of the new dialog can read them.
		ReminderDialog.periodStartMillis = 0L;
		ReminderDialog.periodEndMillis = 0L;

		ReminderDialog.dialogState = 0;

		ReminderDialog.popupWindow = null;

		ReminderDialog.skipWeekdaySelect = true;
		ReminderDialog.skipWeekdayIndexSelect = true;
		ReminderDialog.skipMonthNameSelect = true;
		ReminderDialog.skipYearlyIndexSelect = true;
		ReminderDialog.skipYearlyWeekdaySelect = true;
		ReminderDialog.skipYearlyMonthSelect = true;

		final LinearLayout formView = (LinearLayout) (BaseActivity.getInflater(activity)).inflate(
				R.layout.mark_set_reminder_dialog_layout, null);

		ReminderDialog.reminderDialog = DialogBuilder.create(activity, formView);
		ReminderDialog.reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final ImageButton markSetReminderDialogBtnDelete = (ImageButton) formView.findViewById(R.id.markSetReminderDialogBtnDelete);
		final ImageButton markSetReminderDialogBtnOk = (ImageButton) formView.findViewById(R.id.markSetReminderDialogBtnOk);
		LinearLayout markSetReminderDialogTopPart = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogTopPart);

		// The four bands of the frame get nine-patch backgrounds so they stretch with the dialog;
		// the casts require these mipmaps to be nine-patch images.
		NinePatchDrawable markSetReminderDialogTopPartBg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);

		DrawableHelper.setBackground(markSetReminderDialogTopPart, markSetReminderDialogTopPartBg);

		Integer markSetReminderDialogTopPartHeight = ViewUtils.dpToPx(15, activity);

		LinearLayout markSetReminderDialogCaptionLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogCaptionLayout);

		NinePatchDrawable markSetReminderDialogCaptionLayoutBg =(NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);

		DrawableHelper.setBackground(markSetReminderDialogCaptionLayout, markSetReminderDialogCaptionLayoutBg);

		markSetReminderDialogCaptionLayout.setPadding(0, 0, 0, markSetReminderDialogTopPartHeight);

		Integer markSetReminderDialogMiddlePartHorzMargin = ViewUtils.dpToPx(10, activity);
		LinearLayout markSetReminderDialogMiddlePart = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogMiddlePart);

		NinePatchDrawable markSetReminderDialogMiddlePartBg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);

		DrawableHelper.setBackground(markSetReminderDialogMiddlePart, markSetReminderDialogMiddlePartBg);
		markSetReminderDialogMiddlePart.setPadding(markSetReminderDialogMiddlePartHorzMargin, 0, markSetReminderDialogMiddlePartHorzMargin, 0);

		LinearLayout markSetReminderDialogBottomPart = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogBottomPart);

		NinePatchDrawable markSetReminderDialogBottomPartBg = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);

		DrawableHelper.setBackground(markSetReminderDialogBottomPart, markSetReminderDialogBottomPartBg);


		TextView markSetReminderDialogCaptionText = (TextView) formView.findViewById(R.id.markSetReminderDialogCaptionText);
		ViewUtils.applyTextStyle(markSetReminderDialogCaptionText, activity);

		// Null or empty dialogCaption keeps the default title; any other text replaces it.
		String caption = "Напомнить";
		if (!StringUtils.isEmpty(dialogCaption)) {
			caption = dialogCaption;
		}

		markSetReminderDialogCaptionText.setText(caption);

		ImageView markSetReminderDialogCaptionImageView = (ImageView) formView.findViewById(R.id.markSetReminderDialogCaptionImageView);

		markSetReminderDialogCaptionImageView.setVisibility(showCaptionImg ? View.VISIBLE : View.GONE);

		LinearLayout markSetReminderDialogTabsLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogTabsLayout);

		markSetReminderDialogTabsLayout.setVisibility(showTabs ? View.VISIBLE : View.GONE);


		TextView markSetReminderDialogOneTimeCaptionText = (TextView) formView.findViewById(R.id.markSetReminderDialogOneTimeCaptionText);
		// Boolean tags mark each tab control: false for one-time, true for periodic. The shared
		// tab listener reads only this tag, so tapping a caption or its tab background switches
		// pages the same way.
		markSetReminderDialogOneTimeCaptionText.setTag(false);
		ViewUtils.applyTextStyle(markSetReminderDialogOneTimeCaptionText, activity);
		ViewUtils.resetTextState(markSetReminderDialogOneTimeCaptionText);
		markSetReminderDialogOneTimeCaptionText.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicCaptionText = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodCaptionText);
		markSetReminderDialogPeriodicCaptionText.setTag(true);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicCaptionText, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicCaptionText);
		markSetReminderDialogPeriodicCaptionText.setTextColor(Color.BLACK);

		LinearLayout markSetReminderDialogTabOneTimeLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogTabOneTimeLayout);
		markSetReminderDialogTabOneTimeLayout.setTag(false);
		LinearLayout markSetReminderDialogTabPeriodicLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogTabPeriodicLayout);
		markSetReminderDialogTabPeriodicLayout.setTag(true);
		LinearLayout markSetReminderDialogOneTimeLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogOneTimeLayout);
		LinearLayout markSetReminderDialogPeriodicLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicLayout);

		// The one-time page starts visible. The OK handler decides one-time versus periodic purely
		// from the periodic page's visibility, so whatever changes these visibilities also changes
		// which kind of result is produced.
		markSetReminderDialogOneTimeLayout.setVisibility(View.VISIBLE);
		markSetReminderDialogPeriodicLayout.setVisibility(View.GONE);

		// Restyles both tabs and swaps the two pages according to the tapped control's Boolean
		// tag; views without a tag are ignored.
		View.OnClickListener changeTabOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;

				Object tag = v.getTag();
				if (tag == null) return;

				// tag.equals(true) compares with an autoboxed Boolean, so only a tag of Boolean
				// true selects the periodic page; the false tag and any other tag object select
				// the one-time page.
				boolean isPeriodic = tag.equals(true);

				markSetReminderDialogTabOneTimeLayout.setBackgroundResource(isPeriodic ? R.drawable.reminder_tab_inactive_bg : R.drawable.reminder_tab_chosen_bg);
				markSetReminderDialogTabPeriodicLayout.setBackgroundResource(isPeriodic ? R.drawable.reminder_tab_chosen_bg : R.drawable.reminder_tab_inactive_bg);
				markSetReminderDialogOneTimeLayout.setVisibility(isPeriodic ? View.GONE : View.VISIBLE);
				markSetReminderDialogPeriodicLayout.setVisibility(isPeriodic ? View.VISIBLE : View.GONE);
			}
		};

		markSetReminderDialogOneTimeCaptionText.setOnClickListener(changeTabOnClickListener);
		markSetReminderDialogPeriodicCaptionText.setOnClickListener(changeTabOnClickListener);
		markSetReminderDialogTabOneTimeLayout.setOnClickListener(changeTabOnClickListener);
		markSetReminderDialogTabPeriodicLayout.setOnClickListener(changeTabOnClickListener);

		TextView markSetReminderDialogTimeEditCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogTimeEditCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogTimeEditCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogTimeEditCaption);
		markSetReminderDialogTimeEditCaption.setTextColor(Color.BLACK);

		LinearLayout markSetReminderDialogTimePopupLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogTimePopupLayout);
		ImageView markSetReminderDialogTimePopupImg = (ImageView) formView.findViewById(R.id.markSetReminderDialogTimePopupImg);
		LinearLayout markSetReminderDialogPeriodicTimePopupLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicTimePopupLayout);
		ImageView markSetReminderDialogPeriodicTimePopupImg = (ImageView) formView.findViewById(R.id.markSetReminderDialogPeriodicTimePopupImg);
		
		final EditText markSetReminderDialogTimeEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogTimeEdit);
		markSetReminderDialogTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		final EditText markSetReminderDialogPeriodicTimeEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogPeriodicTimeEdit);
		markSetReminderDialogPeriodicTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		// width of the periodic time field, later used for the small number fields
		markSetReminderDialogPeriodicTimeEdit.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int markSetReminderDialogPeriodicTimeEditWidth = markSetReminderDialogPeriodicTimeEdit.getMeasuredWidth();

		// 48 rows from "00:00" to "23:30" in half-hour steps; row i matches index i of
		// indexToPoint and timeToHalfHourIndex, which the popup relies on to scroll to the current
		// time.
		ArrayList<String> chosenTimeList = new ArrayList<>();
		for (int i = 0; i < 24; i++) {
			String timeString = String.format("%02d:%02d", i, 0);
			chosenTimeList.add(timeString);
			timeString = String.format("%02d:%02d", i, 30);
			chosenTimeList.add(timeString);
		}

		// Opens a scrollable drop-down of the 48 times under the one-time or periodic field,
		// picked by the String tag of the tapped view ("onetime" or "periodic"). Choosing a row
		// writes its text into that field and closes the popup.
		View.OnClickListener timePopupOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (v == null) return;

				Object tag = v.getTag();
				if (tag == null || !(tag instanceof String)) return;

				boolean isPeriodic = ((String) tag).toLowerCase().contains("periodic");

				BaseActivity.dismissPopup(ReminderDialog.popupWindow);
				ReminderDialog.popupWindow = null;

				// 2.5 dp is the padding unit of each row: 2.5 dp above and below, three times that
				// on the right.
				int itemHeight = ViewUtils.dpToPx(2.5f, activity);
				int popupWindowHeight = 0;
				int scrollToY = 0;
				int viewY = 0;

				ScrollView scrollView = new ScrollView(activity);

				scrollView.setScrollbarFadingEnabled(false);
				scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				scrollView.setBackgroundResource(android.R.drawable.editbox_background_normal);

				// The popup height starts with the vertical padding of the edit-box background, so
				// that frame does not eat into the visible rows.
				Drawable background = scrollView.getBackground();
				if (background != null) {
					Rect padding = new Rect(0, 0, 0, 0);
					if (background.getPadding(padding)) {
						popupWindowHeight += padding.top + padding.bottom;
					}
				}

				scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				LinearLayout portalListPanel = new LinearLayout(activity);
				portalListPanel.setOrientation(LinearLayout.VERTICAL);
				portalListPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// The target field's current text decides which row the list scrolls to; a failure
				// reading it leaves null, which parseTimePoint treats as invalid.
				String selectedTime = null;
				try {
					if (isPeriodic) {
						if (markSetReminderDialogPeriodicTimeEdit != null) {
							selectedTime = markSetReminderDialogPeriodicTimeEdit.getText().toString();
						}
					} else {
						if (markSetReminderDialogTimeEdit != null) {
							selectedTime = markSetReminderDialogTimeEdit.getText().toString();
						}
					}
				} catch (Exception e) {
				}

				Point selectedTimePoint = parseTimePoint(selectedTime);
				// An unparsable field falls back to the current clock time, so the list opens near
				// now.
				if (selectedTimePoint.x < 0 || selectedTimePoint.y < 0) {
					Calendar cal = Calendar.getInstance();
					selectedTimePoint.x = cal.get(Calendar.HOUR_OF_DAY);
					selectedTimePoint.y = cal.get(Calendar.MINUTE);
				}

				// Rounding down picks the row at or before the time: "14:45" selects row 29,
				// "14:30".
				int selectedTimeIndex = timeToHalfHourIndex(selectedTimePoint.x, selectedTimePoint.y);
				int i = 0;

				// The two row listeners behave the same: each copies the tapped row's tag text
				// into the field picked by isPeriodic and closes the popup. A tap reaches them
				// from either the row layout or its text view, since both carry the tag and the
				// listener.
				View.OnClickListener marketImgOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == null) return;

						String str = (String) v.getTag();
						if (str == null) return;

						TextView targetTimeText = isPeriodic ? markSetReminderDialogPeriodicTimeEdit : markSetReminderDialogTimeEdit;

						if (targetTimeText != null) {
							targetTimeText.setText(str);
							BaseActivity.dismissPopup(ReminderDialog.popupWindow);
							ReminderDialog.popupWindow = null;
						}
					}
				};

				View.OnClickListener categoryItemOnClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v == null) return;

						String str = (String) v.getTag();
						if (str == null) return;

						TextView targetTimeText = isPeriodic ? markSetReminderDialogPeriodicTimeEdit : markSetReminderDialogTimeEdit;

						if (targetTimeText != null) {
							targetTimeText.setText(str);
							BaseActivity.dismissPopup(ReminderDialog.popupWindow);
							ReminderDialog.popupWindow = null;
						}
					}
				};


				for (String timeString : chosenTimeList) {

					LinearLayout categoryItemLayout = new LinearLayout(activity);

					categoryItemLayout.setOrientation(LinearLayout.HORIZONTAL);
					categoryItemLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					categoryItemLayout.setPadding(0, itemHeight, 3 * itemHeight, itemHeight);

					TextView timeItemText = new TextView(activity);
					ViewUtils.applyTextStyle(timeItemText, activity);
					timeItemText.setTextColor(Color.parseColor("#000000"));
					timeItemText.setText(timeString);

					categoryItemLayout.addView(timeItemText);

					// Each row is measured before being attached so its height can be used: the
					// first five rows make up the popup height, and every row above the selected
					// one adds to the scroll offset.
					categoryItemLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

					int categoryItemHeight = categoryItemLayout.getMeasuredHeight();
					// Only five rows add to the height, so about five times are visible at once
					// and the rest scroll.
					if (i < 5) popupWindowHeight += categoryItemHeight;

					categoryItemLayout.setTag(timeString);
					timeItemText.setTag(timeString);

					categoryItemLayout.setOnClickListener(isPeriodic ? marketImgOnClickListener : categoryItemOnClickListener);
					timeItemText.setOnClickListener(isPeriodic ? marketImgOnClickListener : categoryItemOnClickListener);

					portalListPanel.addView(categoryItemLayout);

					// scrollToY ends up as the summed height of all rows above the selected one; a
					// selected index of -1 matches no row, leaving 0 so the list opens at the top.
					if (selectedTimeIndex == i) scrollToY = viewY;

					viewY += categoryItemHeight;

					i++;
				}

				scrollView.addView(portalListPanel);

				ReminderDialog.popupWindow = new PopupWindow(activity);

				ReminderDialog.popupWindow.setContentView(scrollView);
				// A background drawable is set on the popup so that, with outside touch enabled, a
				// tap outside dismisses it.
				ReminderDialog.popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorTransparent));
				ReminderDialog.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				ReminderDialog.popupWindow.setHeight(popupWindowHeight);
				ReminderDialog.popupWindow.setTouchable(true);
				ReminderDialog.popupWindow.setOutsideTouchable(true);

				// The popup drops down from the time field itself, not from the tapped arrow image
				// or layout.
				ReminderDialog.popupWindow.showAsDropDown(isPeriodic ? markSetReminderDialogPeriodicTimeEdit : markSetReminderDialogTimeEdit, 0, 0);

				final int scrollPosition = scrollToY;

				// Scrolling is posted because the ScrollView has no laid-out content before the
				// popup appears, so an immediate scrollTo would have no height to move within.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						if (scrollView != null) {
							scrollView.scrollTo(0, scrollPosition);
						}
					}
				});
			}
		};

		// These String tags are what timePopupOnClickListener tests; the arrow image and the
		// surrounding layout of each field share the same tag.
		markSetReminderDialogTimePopupLayout.setOnClickListener(timePopupOnClickListener);
		markSetReminderDialogTimePopupLayout.setTag("onetime");
		markSetReminderDialogTimePopupImg.setOnClickListener(timePopupOnClickListener);
		markSetReminderDialogTimePopupImg.setTag("onetime");

		markSetReminderDialogPeriodicTimePopupLayout.setOnClickListener(timePopupOnClickListener);
		markSetReminderDialogPeriodicTimePopupLayout.setTag("periodic");
		markSetReminderDialogPeriodicTimePopupImg.setOnClickListener(timePopupOnClickListener);
		markSetReminderDialogPeriodicTimePopupImg.setTag("periodic");

		ArrayList<String> timeList = new ArrayList<>();
		// first item is a fake one
		timeList.add("Напомнить через...");
		timeList.addAll(relativeLabelList);
		StringListAdapter remindSpinnerAdapter = new StringListAdapter(activity, timeList);

		// Positions 0 to 3 are daily, weekly, monthly and yearly. The same position picks the
		// visible sub-page, is passed as the rule type to ReminderUtils.buildReminder, and is
		// matched against the parsed type when an existing rule is restored.
		ArrayList<String> periodicList = new ArrayList<>();
		periodicList.add("напоминать ежедневно");
		periodicList.add("напоминать еженедельно");
		periodicList.add("напоминать ежемесячно");
		periodicList.add("напоминать ежегодно");
		StringListAdapter periodicTypeSpinnerAdapter = new StringListAdapter(activity, periodicList);

		LinearLayout markSetReminderDialogPeriodicDailyLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicDailyLayout);
		LinearLayout markSetReminderDialogPeriodicWeeklyLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyLayout);
		LinearLayout markSetReminderDialogPeriodicMonthlyLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyLayout);
		LinearLayout markSetReminderDialogPeriodicYearlyLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyLayout);


		Spinner markSetReminderDialogPeriodicSpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogPeriodicSpinner);
		markSetReminderDialogPeriodicSpinner.setAdapter(periodicTypeSpinnerAdapter);
		markSetReminderDialogPeriodicSpinner.setSelection(0);
		// Shows exactly one of the four sub-pages for the chosen period type. The initial callback
		// only repeats the default daily page, so no skip flag is needed here.
		markSetReminderDialogPeriodicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				boolean itemSelected = position >= 0;

				if (!itemSelected) return;

				boolean dailyVisible = (position == 0);
				boolean weeklyVisible = (position == 1);
				boolean monthlyVisible = (position == 2);
				boolean yearlyVisible = (position == 3);

				if (markSetReminderDialogPeriodicDailyLayout != null)
					markSetReminderDialogPeriodicDailyLayout.setVisibility(dailyVisible ? View.VISIBLE : View.GONE);
				if (markSetReminderDialogPeriodicWeeklyLayout != null)
					markSetReminderDialogPeriodicWeeklyLayout.setVisibility(weeklyVisible ? View.VISIBLE : View.GONE);
				if (markSetReminderDialogPeriodicMonthlyLayout != null)
					markSetReminderDialogPeriodicMonthlyLayout.setVisibility(monthlyVisible ? View.VISIBLE : View.GONE);
				if (markSetReminderDialogPeriodicYearlyLayout != null)
					markSetReminderDialogPeriodicYearlyLayout.setVisibility(yearlyVisible ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The daily page is visible before the spinner reports its first selection, so the page
		// matches position 0 from the start.
		markSetReminderDialogPeriodicDailyLayout.setVisibility(View.VISIBLE);
		markSetReminderDialogPeriodicWeeklyLayout.setVisibility(View.GONE);
		markSetReminderDialogPeriodicMonthlyLayout.setVisibility(View.GONE);
		markSetReminderDialogPeriodicYearlyLayout.setVisibility(View.GONE);

		TextView markSetReminderDialogPeriodicTimeEditCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicTimeEditCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicTimeEditCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicTimeEditCaption);
		markSetReminderDialogPeriodicTimeEditCaption.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicDatesCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDatesCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDatesCaption);
		markSetReminderDialogPeriodicDatesCaption.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicDatesStartCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDatesStartCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDatesStartCaption);
		markSetReminderDialogPeriodicDatesStartCaption.setTextColor(Color.BLACK);

		CheckBox markSetReminderDialogPeriodicDatesEndCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDatesEndCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDatesEndCB);
		markSetReminderDialogPeriodicDatesEndCB.setTextColor(Color.BLACK);

		LinearLayout markSetReminderDialogPeriodicTimeEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicTimeEditLayout);
		
		markSetReminderDialogPeriodicTimeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicTimeEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicTimeEdit);
		markSetReminderDialogPeriodicTimeEdit.setTextColor(Color.BLACK);


		CheckBox markSetReminderDialogPeriodicDatesEndCheckbox = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDatesEndCheckbox, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDatesEndCheckbox);
		markSetReminderDialogPeriodicDatesEndCheckbox.setTextColor(Color.BLACK);

		LinearLayout markSetReminderDialogPeriodicDatesStartValueLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValueLayout);
		markSetReminderDialogPeriodicDatesStartValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

		LinearLayout markSetReminderDialogPeriodicDatesEndValueLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValueLayout);
		markSetReminderDialogPeriodicDatesEndValueLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

		TextView markSetReminderDialogPeriodicDatesStartValue = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartValue);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDatesStartValue, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDatesStartValue);
		markSetReminderDialogPeriodicDatesStartValue.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicDatesEndValue = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndValue);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDatesEndValue, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDatesEndValue);

		// ColorStateList uses the first row whose states all match, so enabled text resolves to
		// black and disabled text to grey #c4c4c4; the end-date text therefore greys out while the
		// end checkbox is off.
		ColorStateList colorStateList;

		int enabled = android.R.attr.state_enabled;
		int disabled = -android.R.attr.state_enabled;
		int unchecked = -android.R.attr.state_checked;
		int pressed = android.R.attr.state_pressed;

		int[][] states = new int[][] {new int[]{ enabled }, new int[]{ disabled }, new int[]{ unchecked }, new int[]{ pressed }
		};

		int[] colors = new int[] {Color.BLACK, Color.parseColor("#c4c4c4"), Color.BLACK, Color.BLACK
		};

		colorStateList = new ColorStateList(states, colors);
		markSetReminderDialogPeriodicDatesEndValue.setTextColor(colorStateList);

		// Opens a DatePickerDialog for the start or end date, picked by whether the tapped view's
		// String tag contains "datestart". The picker starts on the stored date, or on today when
		// none is stored, and on confirmation stores local midnight of the picked day and writes
		// it as "EEE dd.MM.yyyy" into the matching text.
		View.OnClickListener setReminderOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;
				Object tag = v.getTag();
				if (tag == null || !(tag instanceof String)) return;

				boolean isStartDate = ((String) tag).toLowerCase().contains("datestart");

				final TextView targetText = isStartDate ? markSetReminderDialogPeriodicDatesStartValue : markSetReminderDialogPeriodicDatesEndValue;

				long initialTimeMillis = isStartDate ? periodStartMillis : periodEndMillis;
				if (initialTimeMillis == 0) {
					initialTimeMillis = System.currentTimeMillis();
				}
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(initialTimeMillis);
				DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						Calendar cal = Calendar.getInstance();
						// DatePicker reports a zero-based month, the same numbering as
						// Calendar.MONTH, so it is set without adjustment.
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DATE, day);
						// The time is zeroed so the stored start or end is midnight; the OK
						// handler adds the chosen time of day to it.
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						long selectedDayMillis = cal.getTimeInMillis();

						if (isStartDate) {
							periodStartMillis = selectedDayMillis;
						} else {
							periodEndMillis = selectedDayMillis;
						}

						if (targetText != null) {
							SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd.MM.yyyy");
							String dateText = dateFormatter.format(selectedDayMillis);
							targetText.setText(dateText);
						}
					}
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));

				datePickerDialog.show();
			}
		};

		ImageView markSetReminderDialogPeriodicDatesStartImg = (ImageView) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesStartImg);
		markSetReminderDialogPeriodicDatesStartImg.setTag("datestart");
		markSetReminderDialogPeriodicDatesStartImg.setOnClickListener(setReminderOnClickListener);

		markSetReminderDialogPeriodicDatesStartValue.setTag("datestart");
		markSetReminderDialogPeriodicDatesStartValue.setOnClickListener(setReminderOnClickListener);

		markSetReminderDialogPeriodicDatesStartValueLayout.setTag("datestart");
		markSetReminderDialogPeriodicDatesStartValueLayout.setOnClickListener(setReminderOnClickListener);

		ImageView markSetReminderDialogPeriodicDatesEndImg = (ImageView) formView.findViewById(R.id.markSetReminderDialogPeriodicDatesEndImg);
		markSetReminderDialogPeriodicDatesEndImg.setTag("dateend");
		markSetReminderDialogPeriodicDatesEndImg.setOnClickListener(setReminderOnClickListener);

		markSetReminderDialogPeriodicDatesEndValue.setTag("dateend");
		markSetReminderDialogPeriodicDatesEndValue.setOnClickListener(setReminderOnClickListener);

		markSetReminderDialogPeriodicDatesEndValueLayout.setTag("dateend");
		markSetReminderDialogPeriodicDatesEndValueLayout.setOnClickListener(setReminderOnClickListener);

		// No end date by default: the checkbox is off and its text and image are disabled until
		// the checkbox is ticked.
		markSetReminderDialogPeriodicDatesEndCheckbox.setChecked(false);
		markSetReminderDialogPeriodicDatesEndImg.setEnabled(false);
		markSetReminderDialogPeriodicDatesEndValue.setEnabled(false);

		// Tapping the checkbox enables or disables the end-date text and image to match its new
		// state. periodEndMillis is kept either way and is only read while the box is checked.
		markSetReminderDialogPeriodicDatesEndCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markSetReminderDialogPeriodicDatesEndValue.setEnabled(markSetReminderDialogPeriodicDatesEndCheckbox.isChecked());
				markSetReminderDialogPeriodicDatesEndImg.setEnabled(markSetReminderDialogPeriodicDatesEndCheckbox.isChecked());
			}
		});

		// now is today's local midnight; it becomes the default period start, and the same
		// calendar supplies today's weekday, week of month, day and month for the defaults below.
		Calendar currentCalendar = Calendar.getInstance();
		currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
		currentCalendar.set(Calendar.MINUTE, 0);
		currentCalendar.set(Calendar.SECOND, 0);
		currentCalendar.set(Calendar.MILLISECOND, 0);
		long now = currentCalendar.getTimeInMillis();

		RadioButton markSetReminderDialogPeriodicDailyEveryNumberDayRBtn = (RadioButton) formView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDailyEveryNumberDayRBtn, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDailyEveryNumberDayRBtn);
		markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.setTextColor(Color.BLACK);
		final EditText markSetReminderDialogPeriodicDailyEveryNumberEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEdit);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDailyEveryNumberEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDailyEveryNumberEdit);
		markSetReminderDialogPeriodicDailyEveryNumberEdit.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicDailyEveryNumberEdit.setSingleLine(true);
		markSetReminderDialogPeriodicDailyEveryNumberEdit.setText("1");

		// Tapping or focusing the day-count field selects the every-N-days radio button, so typing
		// a number also chooses that mode.
		markSetReminderDialogPeriodicDailyEveryNumberEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.performClick();
			}
		});

		markSetReminderDialogPeriodicDailyEveryNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
			if (view == null || !view.equals(markSetReminderDialogPeriodicDailyEveryNumberEdit)) return;
				if (b) markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.performClick();
			}
		});
		LinearLayout dailyEveryNumberEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberEditLayout);
		dailyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

		TextView markSetReminderDialogPeriodicDailyEveryNumberCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryNumberCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDailyEveryNumberCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDailyEveryNumberCaption);
		markSetReminderDialogPeriodicDailyEveryNumberCaption.setTextColor(Color.BLACK);

		// The day-count box gets the width of the working-day radio minus the widths of the
		// every-N radio and its caption, so both daily rows end at the same edge; for example 300
		// px minus (120 + 100) px gives an 80 px box.
		markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int everyNumberDayWidth = markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.getMeasuredWidth();
		
		markSetReminderDialogPeriodicDailyEveryNumberCaption.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		everyNumberDayWidth += markSetReminderDialogPeriodicDailyEveryNumberCaption.getMeasuredWidth();

		RadioButton markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn = (RadioButton) formView.findViewById(R.id.markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn);
		markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int everyWorkingDayWidth = markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn.getMeasuredWidth();

		int markSetReminderDialogPeriodicDailyEveryNumberEditParentWidth = everyWorkingDayWidth - everyNumberDayWidth;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.width = markSetReminderDialogPeriodicDailyEveryNumberEditParentWidth;
		dailyEveryNumberEditLayout.setLayoutParams(lp);

		// Daily starts in every-N-days mode with N = 1.
		markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.setChecked(true);
		markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn.setChecked(false);

		// Keeps the two daily radio buttons mutually exclusive by hand: the tapped one is checked
		// and the other cleared, and any view other than the working-day button counts as the
		// every-N button.
		View.OnClickListener markSetReminderDialogPeriodicDailyRadioButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;

				RadioButton targetRadioButton = v.equals(markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn) ? markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn : markSetReminderDialogPeriodicDailyEveryNumberDayRBtn;
				RadioButton otherRadioButton = targetRadioButton.equals(markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn) ? markSetReminderDialogPeriodicDailyEveryNumberDayRBtn : markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn;

				targetRadioButton.setChecked(true);
				otherRadioButton.setChecked(false);
			}
		};

		markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.setOnClickListener(markSetReminderDialogPeriodicDailyRadioButtonOnClickListener);
		markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn.setOnClickListener(markSetReminderDialogPeriodicDailyRadioButtonOnClickListener);

		TextView markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart);
		markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklyEveryNumberCaptionStart.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout);
		markSetReminderDialogPeriodicWeeklyEveryNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);

		EditText markSetReminderDialogPeriodicWeeklyEveryNumberEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyEveryNumberEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyEveryNumberEdit);
		markSetReminderDialogPeriodicWeeklyEveryNumberEdit.setTextColor(Color.BLACK);

		markSetReminderDialogPeriodicWeeklyEveryNumberEdit.setText("1");

		TextView markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd);
		markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklyEveryNumberCaptionEnd.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		markSetReminderDialogPeriodicSpinner.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Today's weekday ticks one weekly checkbox, so a new weekly rule repeats on the current
		// day unless the user changes it.
		int today = currentCalendar.get(Calendar.DAY_OF_WEEK);

		boolean monday = today == Calendar.MONDAY;
		boolean tuesday = today == Calendar.TUESDAY;
		boolean wednesday = today == Calendar.WEDNESDAY;
		boolean thursday = today == Calendar.THURSDAY;
		boolean friday = today == Calendar.FRIDAY;
		boolean saturday = today == Calendar.SATURDAY;
		boolean sunday = today == Calendar.SUNDAY;

		CheckBox markSetReminderDialogPeriodicWeeklyMondayCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyMondayCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyMondayCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyMondayCB);
		markSetReminderDialogPeriodicWeeklyMondayCB.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklyMondayCB.setChecked(monday);

		CheckBox markSetReminderDialogPeriodicWeeklyTuesdayCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyTuesdayCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyTuesdayCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyTuesdayCB);
		markSetReminderDialogPeriodicWeeklyTuesdayCB.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklyTuesdayCB.setChecked(tuesday);

		CheckBox markSetReminderDialogPeriodicWeeklyWednesdayCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyWednesdayCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyWednesdayCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyWednesdayCB);
		markSetReminderDialogPeriodicWeeklyWednesdayCB.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklyWednesdayCB.setChecked(wednesday);

		CheckBox markSetReminderDialogPeriodicWeeklyThursdayCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyThursdayCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyThursdayCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyThursdayCB);
		markSetReminderDialogPeriodicWeeklyThursdayCB.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklyThursdayCB.setChecked(thursday);

		CheckBox markSetReminderDialogPeriodicWeeklyFridayCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklyFridayCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklyFridayCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklyFridayCB);
		markSetReminderDialogPeriodicWeeklyFridayCB.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklyFridayCB.setChecked(friday);

		CheckBox markSetReminderDialogPeriodicWeeklySaturdayCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklySaturdayCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklySaturdayCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklySaturdayCB);
		markSetReminderDialogPeriodicWeeklySaturdayCB.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklySaturdayCB.setChecked(saturday);

		CheckBox markSetReminderDialogPeriodicWeeklySundayCB = (CheckBox) formView.findViewById(R.id.markSetReminderDialogPeriodicWeeklySundayCB);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicWeeklySundayCB, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicWeeklySundayCB);
		markSetReminderDialogPeriodicWeeklySundayCB.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicWeeklySundayCB.setChecked(sunday);

		RadioButton markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn = (RadioButton) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.setTextColor(Color.BLACK);

		RadioButton markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn = (RadioButton) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.setTextColor(Color.BLACK);

		// Same hand-made exclusivity for the two monthly modes: the day-of-month button is checked
		// only when it is the tapped view, otherwise the weekday mode is checked.
		View.OnClickListener monthlyDailyRadioButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;

				boolean onMonthlyDayFocused = v.equals(markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn);

				markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.setChecked(onMonthlyDayFocused);
				markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.setChecked(!onMonthlyDayFocused);
			}
		};

		markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.setOnClickListener(monthlyDailyRadioButtonOnClickListener);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.setOnClickListener(monthlyDailyRadioButtonOnClickListener);

		TextView markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberStartCaption.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberMiddleCaption.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberEndCaption.setTextColor(Color.BLACK);

		// The small number fields get 5/4 of the periodic time field's measured width, so 80 px
		// becomes 100 px. Multiplying before dividing keeps the quarter exact: with 82 px this
		// gives 102 px, not the 100 px that dividing first would give.
		markSetReminderDialogPeriodicTimeEditWidth = 5 * markSetReminderDialogPeriodicTimeEditWidth / 4;

		LinearLayout markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(markSetReminderDialogPeriodicTimeEditWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		final EditText markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit.setText("1");

		// Touching the day-number field selects the day-of-month mode.
		markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.performClick();
			}
		});

		markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
			if (view == null || !view.equals(markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit)) return;
				if (b) markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.performClick();
			}
		});

		LinearLayout markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout);
		markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		markSetReminderDialogPeriodicMonthlyEveryMonthNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(markSetReminderDialogPeriodicTimeEditWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		final EditText markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit);
		markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit.setText("1");

		// The month-interval field belongs to the day-of-month mode, so touching it selects that
		// radio button as well.
		markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.performClick();
			}
		});

		markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (view == null || !view.equals(markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit)) return;

				if (b) markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.performClick();
			}
		});


		TextView markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberStartCaption.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberEndCaption.setTextColor(Color.BLACK);

		LinearLayout markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(markSetReminderDialogPeriodicTimeEditWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		FlowLayout markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout = (FlowLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberFlowLayout.setVerticalOffset(ViewUtils.dpToPx(10, activity));

		final EditText markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit.setText("1");

		// The month-interval field of the weekday mode selects the weekday radio button instead.
		markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.performClick();
			}
		});

		markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (view == null || !view.equals(markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit)) return;

				if (b) markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.performClick();
			}
		});

		// One adapter with the five occurrence labels is shared by the monthly and the yearly
		// occurrence spinners.
		ArrayList<String> weekIndexList = new ArrayList<>();
		for (int i = 0; i < weekIndexLabels.length; i++) {
			weekIndexList.add(weekIndexLabels[i]);
		}

		StringListAdapter monthWeekIndexSpinnerAdapter = new StringListAdapter(activity, weekIndexList);

		Spinner markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner.setAdapter(monthWeekIndexSpinnerAdapter);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner.setSelection(0);
		// After the skipped first callback, choosing an occurrence switches the monthly page to
		// weekday mode.
		markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (ReminderDialog.skipWeekdayIndexSelect) {
					ReminderDialog.skipWeekdayIndexSelect = false;
					return;
				}

				markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.performClick();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		ArrayList<String> weekdayNameList = new ArrayList<>();
		for (int i = 0; i < weekdayNames.length; i++) {
			weekdayNameList.add(weekdayNames[i]);
		}

		StringListAdapter monthWeekdaySpinnerAdapter = new StringListAdapter(activity, weekdayNameList);

		Spinner markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner.setAdapter(monthWeekdaySpinnerAdapter);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner.setSelection(0);
		// Likewise, choosing a weekday after the skipped first callback switches the monthly page
		// to weekday mode.
		markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (ReminderDialog.skipWeekdaySelect) {
					ReminderDialog.skipWeekdaySelect = false;
					return;
				}

				markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.performClick();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Tapping the arrow image next to a spinner opens that spinner's list.
		formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinnerImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner.performClick();
			}
		});

		formView.findViewById(R.id.markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinnerImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner.performClick();
			}
		});

		// Monthly starts in day-of-month mode with day 1 and an interval of one month.
		markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.setChecked(true);
		markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.setChecked(false);


		FlowLayout markSetReminderDialogPeriodicYearlyWeekdayFlowLayout = (FlowLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayFlowLayout);
		markSetReminderDialogPeriodicYearlyWeekdayFlowLayout.setVerticalOffset(ViewUtils.dpToPx(10, activity));

		final RadioButton markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn = (RadioButton) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn);
		markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.setTextColor(Color.BLACK);


		LinearLayout markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout);
		markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout.setBackgroundResource(android.R.drawable.editbox_background_normal);
		markSetReminderDialogPeriodicYearlyMonthDayNumberEditLayout.setLayoutParams(new LinearLayout.LayoutParams(markSetReminderDialogPeriodicTimeEditWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

		final EditText markSetReminderDialogPeriodicYearlyMonthDayNumberEdit = (EditText) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicYearlyMonthDayNumberEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicYearlyMonthDayNumberEdit);
		markSetReminderDialogPeriodicYearlyMonthDayNumberEdit.setTextColor(Color.BLACK);
		markSetReminderDialogPeriodicYearlyMonthDayNumberEdit.setText("1");

		markSetReminderDialogPeriodicYearlyMonthDayNumberEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.performClick();
			}
		});

		// Focusing the yearly day field selects the yearly day-of-month mode, just as a click
		// does.
		markSetReminderDialogPeriodicYearlyMonthDayNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (view == null || !view.equals(markSetReminderDialogPeriodicYearlyMonthDayNumberEdit)) return;

				if (b) markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.performClick();
			}
		});

		TextView markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption);
		markSetReminderDialogPeriodicYearlyMonthDayNumberStartCaption.setTextColor(Color.BLACK);

		TextView markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption);
		markSetReminderDialogPeriodicYearlyMonthDayNumberMiddleCaption.setTextColor(Color.BLACK);

		ArrayList<String> monthNamesList = new ArrayList<>();
		for (int i = 0; i < monthNames.length; i++) {
			monthNamesList.add(monthNames[i]);
		}

		StringListAdapter monthNameSpinnerAdapter = new StringListAdapter(activity, monthNamesList);

		Spinner markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner);
		markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner.setAdapter(monthNameSpinnerAdapter);
		markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner.setSelection(0);
		// After the first callback, choosing a month in the day-of-month row selects the yearly
		// day mode.
		markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (ReminderDialog.skipMonthNameSelect) {
					ReminderDialog.skipMonthNameSelect = false;
					return;
				}

				markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.performClick();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinnerImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner.performClick();
			}
		});

		final RadioButton markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn = (RadioButton) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);
		markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.setTextColor(Color.BLACK);

		Spinner markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner);
		markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner.setAdapter(monthWeekIndexSpinnerAdapter);
		markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner.setSelection(0);
		// Each of the three spinners in the yearly weekday row selects the yearly weekday mode
		// once its own first callback has been skipped.
		markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (ReminderDialog.skipYearlyIndexSelect) {
					ReminderDialog.skipYearlyIndexSelect = false;
					return;
				}

				markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.performClick();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		Spinner markSetReminderDialogPeriodicYearlyWeekdayNameSpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinner);
		markSetReminderDialogPeriodicYearlyWeekdayNameSpinner.setAdapter(monthWeekdaySpinnerAdapter);
		markSetReminderDialogPeriodicYearlyWeekdayNameSpinner.setSelection(0);
		markSetReminderDialogPeriodicYearlyWeekdayNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (ReminderDialog.skipYearlyWeekdaySelect) {
					ReminderDialog.skipYearlyWeekdaySelect = false;
					return;
				}

				markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.performClick();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinnerImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner.performClick();
			}
		});

		formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNameSpinnerImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicYearlyWeekdayNameSpinner.performClick();
			}
		});

		TextView markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption = (TextView) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
		ViewUtils.applyTextStyle(markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption, activity);
		ViewUtils.resetTextState(markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption);
		markSetReminderDialogPeriodicYearlyWeekdayNumberStartCaption.setTextColor(Color.BLACK);

		Spinner markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner);
		markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner.setAdapter(monthNameSpinnerAdapter);
		markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner.setSelection(0);
		markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if (ReminderDialog.skipYearlyMonthSelect) {
					ReminderDialog.skipYearlyMonthSelect = false;
					return;
				}

				markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.performClick();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		formView.findViewById(R.id.markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinnerImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner.performClick();
			}
		});

		// The yearly weekday button is checked only when it is the tapped view; any other view
		// checks the day-of-month button.
		View.OnClickListener markSetReminderDialogPeriodicYearlyRadioButtonOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == null) return;

				boolean onWeekdayFocused = v.equals(markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn);

				markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.setChecked(onWeekdayFocused);
				markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.setChecked(!onWeekdayFocused);
			}
		};

		// Yearly starts in day-of-month mode; with tabs shown it is set again below along with
		// today's values.
		markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.setChecked(false);
		markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.setChecked(true);

		markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.setOnClickListener(markSetReminderDialogPeriodicYearlyRadioButtonOnClickListener);
		markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.setOnClickListener(markSetReminderDialogPeriodicYearlyRadioButtonOnClickListener);


		final CalendarWidget calendarWidget = new CalendarWidget();

		LinearLayout markSetReminderDialogCalendarLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogCalendarLayout);
		// The widget reports a tapped day; its local midnight goes to calendarDateMillis, which
		// computeStartSeconds prefers over the widget's own selection.
		calendarWidget.attach(activity, markSetReminderDialogCalendarLayout, new CalendarWidget.OnDateChosenListener() {
			@Override
			public void onDateChosen(int year, int month, int day) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, month);
				cal.set(Calendar.DATE, day);
				// time of day is reset to 00:00:00
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				ReminderDialog.calendarDateMillis = cal.getTimeInMillis();
			}
		});

		LinearLayout markSetReminderDialogTimeEditLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogTimeEditLayout);

		markSetReminderDialogTimeEditLayout.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);

		ViewUtils.applyTextStyle(markSetReminderDialogTimeEdit, activity);
		ViewUtils.resetTextState(markSetReminderDialogTimeEdit);

		// Set once any handler has reported a result, so the dismiss listener does not add a
		// second one.
		final boolean[] resultReported = {false};

		final Spinner markSetReminderDialogRemindSpinner = (Spinner) formView.findViewById(R.id.markSetReminderDialogRemindSpinner);
		markSetReminderDialogRemindSpinner.setAdapter(remindSpinnerAdapter);
		markSetReminderDialogRemindSpinner.setSelection(0);
		// A quick pick bypasses the tabs and the OK button: it computes the moment from now plus
		// the chosen offset, reports (0, seconds, null) and closes the dialog at once.
		markSetReminderDialogRemindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// 0 - just an empty item
				boolean timeSelected = position > 0;

				if (!timeSelected) return;

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				Point offsetPoint = null;
				// Position p from 1 to 11 uses relativeOffsets[p - 1]. The bound check leaves
				// offsetPoint null for anything past the table, and the result is then simply now
				// with the seconds cleared.
				if (position <= ReminderDialog.relativeOffsets.length) {
					offsetPoint = ReminderDialog.relativeOffsets[position - 1];
				}
				boolean use00 = false;
				if (offsetPoint != null) {
					if (offsetPoint.y < 0) {
						use00 = true;
					}
					// Calendar.add carries into the next hour, day or month as needed, so 23:50
					// plus 30 minutes is 00:20 the next day. The negative y stored for the
					// day-based entries is made positive here after it has flagged that the time
					// of day must be replaced.
					calendar.add(offsetPoint.x, Math.abs(offsetPoint.y));
				}
				// For (DAY_OF_YEAR, -1) picked at 22:10, the date moves one day ahead and the time
				// becomes the configured start time, for example 08:00, instead of 22:10.
				if (use00) {
					calendar.set(Calendar.HOUR_OF_DAY, ReminderDialog.getReminderStartHour());
					calendar.set(Calendar.MINUTE, ReminderDialog.getReminderStartMinute());
				}
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				long resultMillis = calendar.getTimeInMillis();
				// Seconds and millis are zeroed first, so the division to seconds loses nothing.
				resultMillis /= 1000;

				int result = (int) resultMillis;

				// Marked before the callback so the dismiss listener does not also report a
				// cancel.
				resultReported[0] = true;
				if (callback != null) {
					callback.onResult(0, result, null);
				}

				BaseActivity.clearFocus(activity, markSetReminderDialogTimeEdit);

				BaseActivity.dismissDialog(reminderDialog);
				reminderDialog = null;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		LinearLayout marketAddCategoryDefaultValuesLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogRemindDefaultValuesLayout);
		marketAddCategoryDefaultValuesLayout.setVisibility(showDateText ? View.VISIBLE : View.GONE);

		// Validates the visible page and reports one result. Every invalid input shows a toast and
		// returns with the dialog still open and nothing reported. Periodic settings go into
		// reminderParams first; the time of day and the dates are checked afterwards, and
		// ReminderUtils.buildReminder turns the map into the string passed to the callback.
		markSetReminderDialogBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {


				HashMap<String, String> reminderParams = new HashMap<>();
				int reminderType = -1;
				boolean oneTime = true;

				// Without tabs the periodic page cannot be reached, so the result is always
				// one-time; with tabs, the periodic page's visibility decides.
				if (showTabs) {
					oneTime = markSetReminderDialogPeriodicLayout.getVisibility() != View.VISIBLE;
				}

				if (!oneTime) {

					// reminderType is the period spinner position, 0 daily to 3 yearly, and
					// selects which sub-page's controls are read.
					reminderType = markSetReminderDialogPeriodicSpinner.getSelectedItemPosition();

					switch (reminderType) {

						case 0: {
							boolean specificDayChosen = markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.isChecked();

							// workday is stored when the working-day button is checked; otherwise
							// the day field must hold a positive integer, and "3" is stored as day
							// = 3.
							String dayString = "workday";

							if (specificDayChosen) {
								int numDays = ReminderDialog.readIntOrDefault(markSetReminderDialogPeriodicDailyEveryNumberEdit, -1);
								if (numDays <= 0) {
									Toast.makeText(activity, "Значение дня повтора должно быть целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}
								dayString = String.valueOf(numDays);
							}

							reminderParams.put("day", dayString);

						} break;

						case 1: {
							// The week interval must be a positive integer and is stored as
							// week_index.
							int week = ReminderDialog.readIntOrDefault(markSetReminderDialogPeriodicWeeklyEveryNumberEdit, -1);
							if (week <= 0) {
								Toast.makeText(activity, "Значение недели повтора должно быть целым положительным числом", Toast.LENGTH_LONG).show();
								return;
							}

							reminderParams.put("week_index", String.valueOf(week));

							// Selected days become codes with a trailing semicolon each, in
							// Monday-to-Sunday order: Monday and Friday give "m;f;".
							StringBuilder daysBuilder = new StringBuilder();

							int numSelectedDays = 0;

							if (markSetReminderDialogPeriodicWeeklyMondayCB.isChecked()) {
								daysBuilder.append("m");
								daysBuilder.append(";");
								numSelectedDays++;
							}

							if (markSetReminderDialogPeriodicWeeklyTuesdayCB.isChecked()) {
								daysBuilder.append("tu");
								daysBuilder.append(";");
								numSelectedDays++;
							}

							if (markSetReminderDialogPeriodicWeeklyWednesdayCB.isChecked()) {
								daysBuilder.append("w");
								daysBuilder.append(";");
								numSelectedDays++;
							}

							if (markSetReminderDialogPeriodicWeeklyThursdayCB.isChecked()) {
								daysBuilder.append("th");
								daysBuilder.append(";");
								numSelectedDays++;
							}

							if (markSetReminderDialogPeriodicWeeklyFridayCB.isChecked()) {
								daysBuilder.append("f");
								daysBuilder.append(";");
								numSelectedDays++;
							}

							if (markSetReminderDialogPeriodicWeeklySaturdayCB.isChecked()) {
								daysBuilder.append("sa");
								daysBuilder.append(";");
								numSelectedDays++;
							}

							if (markSetReminderDialogPeriodicWeeklySundayCB.isChecked()) {
								daysBuilder.append("su");
								daysBuilder.append(";");
								numSelectedDays++;
							}

							if (numSelectedDays == 0) {
								Toast.makeText(activity, "Выберите хотя бы один день недели", Toast.LENGTH_LONG).show();
								return;
							} else if (numSelectedDays == 7) {
								daysBuilder.setLength(0);
								daysBuilder.append("all");
								daysBuilder.append(";");
							}

							reminderParams.put("days", daysBuilder.toString());
						} break;

						case 2: {

							boolean onDayNumber = markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.isChecked();

							int monthDay = -1;
							int monthNumber = -1;

							int weekdayIndex = -1;

							if (onDayNumber) {

								monthDay = ReminderDialog.readIntOrDefault(markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit, -1);

								// The day of month must lie in 1 to 31 whatever the month; the
								// month interval read next must be positive.
								if (monthDay <= 0 || monthDay > 31) {
									Toast.makeText(activity, "День месяца может быть от 1 до 31", Toast.LENGTH_LONG).show();
									return;
								}

								monthNumber = ReminderDialog.readIntOrDefault(markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit, -1);
								if (monthNumber <= 0) {
									Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}

								reminderParams.put("month_day_index", String.valueOf(monthDay));
								reminderParams.put("month_index", String.valueOf(monthNumber));

							} else {

								// In weekday mode only the interval of months is typed; occurrence
								// and weekday come from the two spinners.
								monthNumber = ReminderDialog.readIntOrDefault(markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit, -1);
								if (monthNumber <= 0) {
									Toast.makeText(activity, "Месяц может быть только целым положительным числом", Toast.LENGTH_LONG).show();
									return;
								}

								reminderParams.put("month_index", String.valueOf(monthNumber));

								// The occurrence spinner's position, 0 to 4 with 4 for the last,
								// is stored unchanged.
								weekdayIndex = markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner.getSelectedItemPosition();

								reminderParams.put("weekday_index", String.valueOf(weekdayIndex));

								int nameIndex = markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner.getSelectedItemPosition();

								String weekdayCodeString;

								// Maps the weekday spinner position to its code: 0 to 2 are the
								// everyday, workday and weekend groups and 3 to 9 are m, tu, w,
								// th, f, sa, su. A position outside 0 to 9, such as -1 when
								// nothing is selected, produces an empty code.
								switch (nameIndex) {
									case 0:
										weekdayCodeString = "everyday";
										break;
									case 1:
										weekdayCodeString = "workday";
										break;
									case 2:
										weekdayCodeString = "weekend";
										break;
									case 3:
										weekdayCodeString = "m";
										break;
									case 4:
										weekdayCodeString = "tu";
										break;
									case 5:
										weekdayCodeString = "w";
										break;
									case 6:
										weekdayCodeString = "th";
										break;
									case 7:
										weekdayCodeString = "f";
										break;
									case 8:
										weekdayCodeString = "sa";
										break;
									case 9:
										weekdayCodeString = "su";
										break;
									default:
										weekdayCodeString = "";
										break;
								}

								reminderParams.put("weekday", weekdayCodeString);
							}

						} break;

						case 3: {
							boolean onDayNumber = markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.isChecked();

							int monthNumber = -1;
							int monthDay = -1;

							if (onDayNumber) {

								monthDay = ReminderDialog.readIntOrDefault(markSetReminderDialogPeriodicYearlyMonthDayNumberEdit, -1);
								if (monthDay <= 0) {
									Toast.makeText(activity, "Дата должна быть положительным числом", Toast.LENGTH_LONG).show();
									return;
								}

								// The month spinner position serves directly as the month index (0
								// = January), both for the day-limit lookup and for month_index.
								monthNumber = markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner.getSelectedItemPosition();

								int maxMonthDays = ReminderUtils.monthLengths[monthNumber];
								// February's limit is fixed at 29 so that the 29th can be chosen;
								// other months take their limit from ReminderUtils.monthLengths.
								if (monthNumber == Calendar.FEBRUARY) maxMonthDays = 29;

								if (monthDay > maxMonthDays) {
									Toast.makeText(activity, String.format("В выбранном месяце не бывает больше %d дней", maxMonthDays), Toast.LENGTH_LONG).show();
									return;
								}

								reminderParams.put("month_day", String.valueOf(monthDay));
								reminderParams.put("month_index", String.valueOf(monthNumber));

							} else {

								// In weekday mode the yearly rule stores its month, occurrence and
								// weekday code without any day-number check.
								monthNumber = markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner.getSelectedItemPosition();

								reminderParams.put("month_index", String.valueOf(monthNumber));

								int weekdayIndex = markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner.getSelectedItemPosition();

								reminderParams.put("weekday_index", String.valueOf(weekdayIndex));

								int nameIndex = markSetReminderDialogPeriodicYearlyWeekdayNameSpinner.getSelectedItemPosition();

								// Same position-to-code table as in the monthly weekday mode.
								String weekdayCodeString;

								switch (nameIndex) {
									case 0:
										weekdayCodeString = "everyday";
										break;
									case 1:
										weekdayCodeString = "workday";
										break;
									case 2:
										weekdayCodeString = "weekend";
										break;
									case 3:
										weekdayCodeString = "m";
										break;
									case 4:
										weekdayCodeString = "tu";
										break;
									case 5:
										weekdayCodeString = "w";
										break;
									case 6:
										weekdayCodeString = "th";
										break;
									case 7:
										weekdayCodeString = "f";
										break;
									case 8:
										weekdayCodeString = "sa";
										break;
									case 9:
										weekdayCodeString = "su";
										break;
									default:
										weekdayCodeString = "";
										break;
								}

								reminderParams.put("weekday", weekdayCodeString);
							}

						} break;
					}
				}

				// startSeconds stays -1 for a periodic result and reminderString stays null for a
				// one-time one, which is how the callback tells the two apart.
				int startSeconds = -1;
				String reminderString = null;

				if (oneTime) {
					startSeconds = ReminderDialog.computeStartSeconds(calendarWidget, markSetReminderDialogTimeEdit);
					// The moment must be strictly later than the current second; a moment equal to
					// now is rejected.
					if ((int) (System.currentTimeMillis() / 1000) >= startSeconds) {
						Toast.makeText(activity, "Напоминание можно ставить только на будущее", Toast.LENGTH_LONG).show();
						return;
					}
				} else if (showTabs) {

					String periodicTimeString = "";
					// A failure reading the field leaves empty text, which parseTimePoint rejects.
					try {
						periodicTimeString = markSetReminderDialogPeriodicTimeEdit.getText().toString();
					} catch (Exception e) {
					}

					// parseTimePoint rejects anything outside 00:00 to 23:59 by returning -1 in
					// both parts, so either check gives the same toast.
					Point timePoint = parseTimePoint(periodicTimeString);
					if (timePoint.x < 0) {
						Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG).show();
						return;
					}

					if (timePoint.y < 0) {
						Toast.makeText(activity, "Ошибка в формате времени периодического напоминания", Toast.LENGTH_LONG).show();
						return;
					}

					// Time of day as an offset in millis: "07:30" gives (7 * 60 + 30) * 60000 =
					// 27000000, which is added to the start date's midnight.
					long reminderTimeMillis = timePoint.x * 60;
					reminderTimeMillis += timePoint.y;
					reminderTimeMillis *= 1000 * 60;

					// The first possible reminder is the start date at the chosen time; it must
					// lie after now.
					long reminderStartMillis = periodStartMillis + reminderTimeMillis;
					if (reminderStartMillis <= System.currentTimeMillis()) {
						Toast.makeText(activity, "Момент начала периодических напоминаний должен быть в будущем", Toast.LENGTH_LONG).show();
						return;
					}

					// The end moment counts only when an end date was picked and the checkbox is
					// ticked; otherwise 0 means no end and the end checks are skipped.
					long reminderEndMillis = 0L;
					if (periodEndMillis > 0L && markSetReminderDialogPeriodicDatesEndCheckbox.isChecked()) {
						reminderEndMillis = periodEndMillis + reminderTimeMillis;
					}

					if (reminderEndMillis > 0L) {
						if (reminderEndMillis < reminderStartMillis) {
							Toast.makeText(activity, "Момент окончания периодических напоминаний не может быть раньше момента их начала", Toast.LENGTH_LONG).show();
							return;
						}

						if (reminderEndMillis <= System.currentTimeMillis()) {
							Toast.makeText(activity, "Момент окончания периодических напоминаний должен быть в будущем либо отсутствовать", Toast.LENGTH_LONG).show();
							return;
						}
					}

					// Dates are stored as midnight millis and the time separately in hours_start
					// and minutes_start, the keys the restore code reads back.
					reminderParams.put("date_begin", String.valueOf(periodStartMillis));

					if (periodEndMillis > 0 && markSetReminderDialogPeriodicDatesEndCheckbox.isChecked()) {
						reminderParams.put("date_end", String.valueOf(periodEndMillis));
					}

					reminderParams.put("hours_start", String.valueOf(timePoint.x));

					reminderParams.put("minutes_start", String.valueOf(timePoint.y));

					// A null result from buildReminder is treated as invalid input and keeps the
					// dialog open.
					reminderString = ReminderUtils.buildReminder(reminderType, reminderParams);

					if (reminderString == null) {
						Toast.makeText(activity, "Ошибка во входных данных", Toast.LENGTH_LONG).show();
						return;
					}

					// With an end moment, the first occurrence that
					// ReminderUtils.computeNextOccurrence finds from the start date must not fall
					// after that end.
					if (reminderEndMillis > 0) {
						long firstNotificationMillis = ReminderUtils.computeNextOccurrence(reminderString, periodStartMillis);
						if (firstNotificationMillis > reminderEndMillis) {
							Toast.makeText(activity, "Момент завершения периодических напоминаний не может быть раньше первого напоминания", Toast.LENGTH_LONG).show();
							return;
						}
					}
				}

				resultReported[0] = true;
				if (callback != null) {
					callback.onResult(0, startSeconds, reminderString);
				}

				BaseActivity.clearFocus(activity, markSetReminderDialogTimeEdit);
				BaseActivity.clearFocus(activity, markSetReminderDialogPeriodicTimeEdit);

				BaseActivity.dismissDialog(reminderDialog);
				reminderDialog = null;
			}
		});

		// Kept for the dismiss listener, which clears focus from the one-time field however the
		// dialog closes.
		final EditText focusFieldRef = markSetReminderDialogTimeEdit;

		// Reports delete with neither time nor rule; the caller decides what to remove. The button
		// is visible only when an existing reminder was passed in.
		markSetReminderDialogBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resultReported[0] = true;
				if (callback != null) {
					callback.onResult(1, 0, null);
				}

				BaseActivity.clearFocus(activity, markSetReminderDialogTimeEdit);
				BaseActivity.clearFocus(activity, markSetReminderDialogPeriodicTimeEdit);

				BaseActivity.dismissDialog(reminderDialog);
				reminderDialog = null;
			}
		});

		// Shared by the bottom cancel button and the caption close button; both report code 2 and
		// close the dialog.
		View.OnClickListener cancelOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				resultReported[0] = true;
				if (callback != null) {
					callback.onResult(2, 0, null);
				}

				BaseActivity.clearFocus(activity, markSetReminderDialogTimeEdit);

				BaseActivity.dismissDialog(reminderDialog);
				reminderDialog = null;
			}
		};

		ImageButton markSetReminderDialogBtnCancel = (ImageButton) formView.findViewById(R.id.markSetReminderDialogBtnCancel);
		markSetReminderDialogBtnCancel.setOnClickListener(cancelOnClickListener);

		ImageButton markSetReminderDialogCaptionBtnClose = (ImageButton) formView.findViewById(R.id.markSetReminderDialogCaptionBtnClose);
		markSetReminderDialogCaptionBtnClose.setOnClickListener(cancelOnClickListener);

		// The default time is written before the TextWatcher below is attached, so this
		// programmatic text does not pass through its validation.
		setDefaultTime(calendarWidget, markSetReminderDialogTimeEdit, timeSeconds);

		// rejects edits that do not form a valid "hh:mm" value and restores the previous text and selection
		markSetReminderDialogTimeEdit.addTextChangedListener(new TextWatcher() {

			// s0 is the text before an edit and s1 the text after it; selectionStart and
			// selectionEnd record where the caret should go if the edit is undone. skipEvent is
			// raised while the watcher restores s0 itself, so that restore is neither validated
			// nor recorded.
			private boolean skipEvent = false;
			private String s0 = "";
			private String s1 = "";
			private int selectionStart = -1;
			private int selectionEnd = -1;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				// During a restore the snapshot is left alone, so s0 still holds the last accepted
				// text.
				if (skipEvent) {
					return;
				}
				s0 = s.toString();
				selectionStart = start;

				int selectionLength = count;
				selectionEnd = selectionStart + selectionLength;

				// For a deletion anywhere but at the very start, the caret returns just after the
				// removed range: deleting the colon of "12:30" (start 2, count 1) puts both ends
				// at 3, right after the restored colon.
				if (after == 0 && start != 0) {
					selectionStart = start + 1;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				s1 = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (skipEvent) {
					skipEvent = false;
					return;
				}

				boolean error = false;
				int partStart = -1;

				// Accepted text has at most five characters, a colon that is not first, at most
				// two characters on each side of it, hours 0 to 24 and minutes 0 to 59 when those
				// parts are non-empty. "9:" passes, while "12:305" (six characters) fails, and
				// text without a colon always fails, so the colon cannot be deleted.
				int l = s1.length();
				if (l > 5) {
					error = true;
				}

				partStart = s1.indexOf(":");
				if (!error && partStart <= 0) {
					error = true;
				}

				String hh = "";
				String mm = "";

				// partStart > 2 means three or more hour characters, and l - partStart > 3 means
				// three or more minute characters: "1:234" has partStart 1 and l 5, so 4 > 3
				// rejects it.
				if (!error && (partStart > 2 || l - partStart > 3)) {
					error = true;
				}

				if (!error) {
					hh = s1.substring(0, partStart);
					mm = s1.substring(partStart + 1, l);

					if (hh.length() != 0) {

						// A non-numeric hour gets the -1 fallback from parseIntOr and so fails the
						// range check; minutes below are handled the same way.
						int hours = StringUtils.parseIntOr(hh, -1);

						if (hours < 0 || hours > 24) {
							error = true;
						}
					}
				}

				if (!error && mm.length() != 0) {

					int minutes = StringUtils.parseIntOr(mm, -1);

					if (minutes < 0 || minutes > 59) {
						error = true;
					}
				}

				// Undo: s0 is put back with skipEvent raised, because setText runs this watcher
				// again right away; the caret is restored only when both ends still fit inside s0,
				// then the flag is lowered.
				if (error) {
					skipEvent = true;

					markSetReminderDialogTimeEdit.setText(s0);

					int sl = -1;
					if (s0 != null) {
						sl = s0.length();
					}

					if (selectionStart >= 0 && selectionStart <= sl && selectionEnd >= 0 && selectionEnd <= sl) {
						markSetReminderDialogTimeEdit.setSelection(selectionStart, selectionEnd);
					}

					skipEvent = false;
				}
			}
		});

		// params stays null when tabs are hidden, so the delete button then depends on timeSeconds
		// alone.
		HashMap<String, String> params = null;

		// With tabs, every periodic control first gets today's defaults, then an existing rule
		// from reminderString overwrites the parts it carries.
		if (showTabs) {

			int dayOfWeek = currentCalendar.get(Calendar.DAY_OF_WEEK);

			// position in weekdayNames: 3 - monday ... 9 - sunday
			int weekdayNameIndex = dayOfWeek;

			// Calendar numbers the days from Sunday (1) to Saturday (7), so this switch moves them
			// onto the Monday-first order of weekdayNames.
			switch (dayOfWeek) {
				case Calendar.SUNDAY:
					weekdayNameIndex = 9;
					break;
				case Calendar.MONDAY:
					weekdayNameIndex = 3;
					break;
				case Calendar.TUESDAY:
					weekdayNameIndex = 4;
					break;
				case Calendar.WEDNESDAY:
					weekdayNameIndex = 5;
					break;
				case Calendar.THURSDAY:
					weekdayNameIndex = 6;
					break;
				case Calendar.FRIDAY:
					weekdayNameIndex = 7;
					break;
				case Calendar.SATURDAY:
					weekdayNameIndex = 8;
					break;
			}

			// WEEK_OF_MONTH starts at 1, so week 1 maps to occurrence 0, and week 5 or 6 is capped
			// at 4, the last occurrence.
			int weekNumber = currentCalendar.get(Calendar.WEEK_OF_MONTH);
			int monthDay = currentCalendar.get(Calendar.DATE);
			int monthNumber = currentCalendar.get(Calendar.MONTH);

			// Yearly defaults describe today: its day number and month for day mode, and its
			// occurrence, weekday and month for weekday mode.
			markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.setChecked(true);
			markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.setChecked(false);

			String monthDayString = String.valueOf(monthDay);
			markSetReminderDialogPeriodicYearlyMonthDayNumberEdit.setText(monthDayString);
			markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner.setSelection(monthNumber);
			markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner.setSelection(Math.min(weekNumber - 1, weekIndexLabels.length - 1));
			markSetReminderDialogPeriodicYearlyWeekdayNameSpinner.setSelection(weekdayNameIndex);
			markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner.setSelection(monthNumber);

			// The periodic time defaults to the configured start time, for example "08:00" with
			// start hour 8 and minute 0.
			markSetReminderDialogPeriodicTimeEdit.setText(String.format("%02d:%02d", getReminderStartHour(), getReminderStartMinute()));
			// The start date defaults to today. The end text also shows today, but stays disabled
			// and unused until the end checkbox is ticked.
			periodStartMillis = now;
			periodEndMillis = 0L;

			SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE dd.MM.yyyy");
			String dateNow = dateFormatter.format(now);

			markSetReminderDialogPeriodicDatesStartValue.setText(dateNow);
			markSetReminderDialogPeriodicDatesEndValue.setText(dateNow);

			// ReminderUtils.parseReminderData yields a key-value map of the stored rule; a null or
			// empty map leaves all defaults in place.
			params = ReminderUtils.parseReminderData(reminderString);

			if (params != null && params.size() > 0) {

				int type = StringUtils.parseIntOr(params.get("type"), -1);

				// Each case switches the period spinner and its controls only when every value it
				// needs is valid, so a partly broken rule keeps the defaults of that page.
				if (ReminderUtils.isValidType(type)) {
					switch (type) {
						case 0: {
							int days = -1;
							String dayString = params.get("day");

							if (dayString != null) {

								// workday selects the working-day option; any positive number
								// selects every-N-days mode and fills the field, so "3" restores
								// every three days. Any other value leaves the daily page
								// untouched.
								if (dayString.equals("workday")) {
									markSetReminderDialogPeriodicSpinner.setSelection(0);
									markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn.setChecked(true);
									markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.setChecked(false);
								} else {
									days = StringUtils.parseIntOr(dayString, -1);

									if (days > 0) {
										markSetReminderDialogPeriodicSpinner.setSelection(0);
										markSetReminderDialogPeriodicDailyEveryWorkingDayRBtn.setChecked(false);
										markSetReminderDialogPeriodicDailyEveryNumberDayRBtn.setChecked(true);
										markSetReminderDialogPeriodicDailyEveryNumberEdit.setText(dayString);
									}
								}
							}
						} break;

						case 1: {
							String weeksStr = params.get("week_index");

							if (weeksStr != null) {
								int weeks = StringUtils.parseIntOr(weeksStr, -1);
								if (weeks > 0) {
									String daysStr = params.get("days");
									if (daysStr != null) {

										boolean monChecked = false;
										boolean tuesChecked = false;
										boolean wedChecked = false;
										boolean thuChecked = false;
                                        boolean friChecked = false;
										boolean satChecked = false;
										boolean sunChecked = false;

                                        int numChecked = 0;

                                        // "all;" ticks all seven boxes; otherwise each known code
                                        // in the semicolon-separated list ticks its box and
                                        // unknown codes are ignored, so "m;f;" ticks Monday and
                                        // Friday.
                                        if (daysStr.equals("all;")) {
											monChecked = true;
											tuesChecked = true;
											wedChecked = true;
											thuChecked = true;
											friChecked = true;
											satChecked = true;
											sunChecked = true;

                                            numChecked = 7;
                                        } else {

                                            String[] daysArr = daysStr.split(";");

                                            if (daysArr != null && daysArr.length > 0) {

                                                ArrayList<String> daysList = new ArrayList<>(Arrays.asList(daysArr));

                                                if (daysList.contains("m")) {
                                                    monChecked = true;
                                                    numChecked++;
                                                }

                                                if (daysList.contains("tu")) {
                                                    tuesChecked = true;
                                                    numChecked++;
                                                }

                                                if (daysList.contains("w")) {
                                                    wedChecked = true;
                                                    numChecked++;
                                                }

                                                if (daysList.contains("th")) {
                                                    thuChecked = true;
                                                    numChecked++;
                                                }

                                                if (daysList.contains("f")) {
                                                    friChecked = true;
                                                    numChecked++;
                                                }

                                                if (daysList.contains("sa")) {
                                                    satChecked = true;
                                                    numChecked++;
                                                }

                                                if (daysList.contains("su")) {
                                                    sunChecked = true;
                                                    numChecked++;
                                                }
                                            }
                                        }

                                        // Only a list with at least one recognised day switches to
                                        // the weekly page and replaces the today-based checkbox
                                        // defaults.
                                        if (numChecked > 0) {
                                            markSetReminderDialogPeriodicSpinner.setSelection(1);
                                            markSetReminderDialogPeriodicWeeklyEveryNumberEdit.setText(weeksStr);
                                            markSetReminderDialogPeriodicWeeklyMondayCB.setChecked(monChecked);
                                            markSetReminderDialogPeriodicWeeklyTuesdayCB.setChecked(tuesChecked);
                                            markSetReminderDialogPeriodicWeeklyWednesdayCB.setChecked(wedChecked);
                                            markSetReminderDialogPeriodicWeeklyThursdayCB.setChecked(thuChecked);
                                            markSetReminderDialogPeriodicWeeklyFridayCB.setChecked(friChecked);
                                            markSetReminderDialogPeriodicWeeklySaturdayCB.setChecked(satChecked);
                                            markSetReminderDialogPeriodicWeeklySundayCB.setChecked(sunChecked);
                                        }
									}
								}
							}
						} break;

						case 2: {
							// Monthly rules need a positive month interval. A month_day_index of 1
							// to 31 restores day-of-month mode; otherwise weekday mode is tried,
							// which needs weekday_index 0 to 4 and a weekday code known to
							// weekdayCodeToIndex.
							String monthIndexStr = params.get("month_index");
							int monthIndex = StringUtils.parseIntOr(monthIndexStr, -1);
							if (monthIndex > 0) {

								String monthDayIndexStr = params.get("month_day_index");
								int monthDayIndex = StringUtils.parseIntOr(monthDayIndexStr, -1);
								if (monthDayIndex > 0 && monthDayIndex <= 31) {

									markSetReminderDialogPeriodicSpinner.setSelection(2);
									markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.setChecked(true);
									markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.setChecked(false);
									markSetReminderDialogPeriodicMonthlyEveryDayNumberEdit.setText(String.valueOf(monthDayIndex));
									markSetReminderDialogPeriodicMonthlyEveryMonthNumberEdit.setText(String.valueOf(monthIndex));

								} else {
									String weekdayIndexStr = params.get("weekday_index");
									int weekdayIndex = StringUtils.parseIntOr(weekdayIndexStr, -1);
									if (weekdayIndex >= 0 && weekdayIndex <= 4) {

										String weekdayStr = params.get("weekday");
										int weekday = ReminderUtils.weekdayCodeToIndex(weekdayStr);
										if (weekday >= 0) {
											markSetReminderDialogPeriodicSpinner.setSelection(2);
											markSetReminderDialogPeriodicMonthlyEveryDayNumberDayRBtn.setChecked(false);
											markSetReminderDialogPeriodicMonthlyEveryWeekdayNumberDayRBtn.setChecked(true);
											markSetReminderDialogPeriodicMonthlyEveryWeekdayMonthNumberEdit.setText(String.valueOf(monthIndex));
											markSetReminderDialogPeriodicMonthlyEveryWeekdayDaySpinner.setSelection(weekdayIndex);
											// The index from weekdayCodeToIndex is used directly
											// as the weekday spinner position, so it has to follow
											// the order of weekdayNames.
											markSetReminderDialogPeriodicMonthlyEveryWeekdayDayNameSpinner.setSelection(weekday);
										}
									}
								}
							}
						} break;

						case 3: {
							// Yearly rules need month_index 0 to 11. A month_day of 1 to 31
							// restores day mode only if it also fits that month's length in
							// ReminderUtils.monthLengths, and restores nothing otherwise; a
							// month_day outside 1 to 31 or missing sends it to weekday mode
							// instead.
							String monthIndexStr = params.get("month_index");
                            int monthIndex = StringUtils.parseIntOr(monthIndexStr, -1);

							String monthDayStr = params.get("month_day");
							if (monthIndex >= 0 && monthIndex <= 11) {

								int yearlyMonthDay = StringUtils.parseIntOr(monthDayStr, -1);
								if (yearlyMonthDay >= 1 && yearlyMonthDay <= 31) {

									if (yearlyMonthDay <= ReminderUtils.monthLengths[monthIndex]) {
										markSetReminderDialogPeriodicSpinner.setSelection(3);
										markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.setChecked(true);
										markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.setChecked(false);
										markSetReminderDialogPeriodicYearlyMonthDayNumberEdit.setText(String.valueOf(yearlyMonthDay));
										markSetReminderDialogPeriodicYearlyMonthDayMonthNameSpinner.setSelection(monthIndex);
									}
								} else {
									String weekdayWeekStr = params.get("weekday_index");
									int weekdayWeek = StringUtils.parseIntOr(weekdayWeekStr, -1);

									if (weekdayWeek >= 0 && weekdayWeek <= 4) {
										String weekdayWeekdayStr = params.get("weekday");
										int weekdayWeekday = ReminderUtils.weekdayCodeToIndex(weekdayWeekdayStr);

										if (weekdayWeekday >= 0) {
											markSetReminderDialogPeriodicSpinner.setSelection(3);
											markSetReminderDialogPeriodicYearlyMonthDayNumberRBtn.setChecked(false);
											markSetReminderDialogPeriodicYearlyWeekdayNumberRBtn.setChecked(true);
											markSetReminderDialogPeriodicYearlyWeekdayNumberIndexSpinner.setSelection(weekdayWeek);
											markSetReminderDialogPeriodicYearlyWeekdayNameSpinner.setSelection(weekdayWeekday);
											markSetReminderDialogPeriodicYearlyWeekdayMonthNameSpinner.setSelection(monthIndex);
										}
									}
								}
							}
						} break;
					}
				} // if type is valid

				// The start time is restored for any parsed map, whether or not its type was
				// valid; an hour outside 0 to 23 or a minute outside 0 to 59 falls back to the
				// configured start time.
				int startHours = StringUtils.parseIntOr(params.get("hours_start"), -1);

				int h0 = getReminderStartHour();
				int hours = startHours >= 0 && startHours < 24 ? startHours : h0;

				int startMinutes = StringUtils.parseIntOr(params.get("minutes_start"), -1);

				int m0 = getReminderStartMinute();
				int minutes = startMinutes >= 0 && startMinutes < 60 ? startMinutes : m0;

				markSetReminderDialogPeriodicTimeEdit.setText(String.format("%02d:%02d", hours, minutes));

				// Stored start and end dates replace today's defaults only when positive. A
				// positive date_end also ticks the end checkbox and enables its controls, while a
				// missing one leaves them off.
				long dateBegin = StringUtils.parseLongOr(params.get("date_begin"), 0L);
				if (dateBegin > 0) {
					periodStartMillis = dateBegin;
					markSetReminderDialogPeriodicDatesStartValue.setText(dateFormatter.format(dateBegin));
				}

				long dateEnd = StringUtils.parseLongOr(params.get("date_end"), 0L);
				if (dateEnd > 0) {
					periodEndMillis = dateEnd;
					markSetReminderDialogPeriodicDatesEndValue.setText(dateFormatter.format(dateEnd));
				}
				markSetReminderDialogPeriodicDatesEndCheckbox.setChecked(dateEnd > 0);
				markSetReminderDialogPeriodicDatesEndValue.setEnabled(dateEnd > 0);
				markSetReminderDialogPeriodicDatesEndImg.setEnabled(dateEnd > 0);
			}
		} // show tabs

		boolean deleteBtnVisible = false;

		// Delete appears when a one-time moment or a rule with data was passed in; hasReminderData
		// receives null when tabs are hidden.
		if (timeSeconds > 0 || ReminderUtils.hasReminderData(params)) {
			deleteBtnVisible = true;
		}

		markSetReminderDialogBtnDelete.setVisibility(deleteBtnVisible ? View.VISIBLE : View.GONE);

		LinearLayout markSetReminderDialogBtnDeleteDummyLayout = (LinearLayout) formView.findViewById(R.id.markSetReminderDialogBtnDeleteDummyLayout);
		if (markSetReminderDialogBtnDeleteDummyLayout != null) {
			markSetReminderDialogBtnDeleteDummyLayout.setVisibility(deleteBtnVisible ? View.VISIBLE : View.GONE);
		}

		// An existing reminder without a one-time moment is a periodic one, so the dialog opens on
		// the periodic tab with the same styling the tab listener applies.
		if (deleteBtnVisible && timeSeconds <= 0) {
			markSetReminderDialogTabOneTimeLayout.setBackgroundResource(R.drawable.reminder_tab_inactive_bg);
			markSetReminderDialogTabPeriodicLayout.setBackgroundResource(R.drawable.reminder_tab_chosen_bg);
			markSetReminderDialogOneTimeLayout.setVisibility(View.GONE);
			markSetReminderDialogPeriodicLayout.setVisibility(View.VISIBLE);
		}

		// Runs whenever this dialog is dismissed. It reports code 2 unless a result was already
		// reported, and clears focus from the one-time time field.
		reminderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg) {
				if (callback != null && !resultReported[0]) {
					callback.onResult(2, 0, null);
				}
				BaseActivity.clearFocus(activity, focusFieldRef);
			}
		});

		// A transparent window background leaves only the form's own nine-patch frame visible
		// around the content.
		reminderDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		reminderDialog.show();
	}
}
