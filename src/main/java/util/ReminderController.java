/*
 * Edits one reminder about a user, kept in the single Calendar `at` that the time and date
 * pickers, the ready choices, loadReminder and save all read and write; showTime copies it into
 * the two labels after each change. Call bindViews before loadReminder, because loadReminder fills
 * the bound views and skips any that are still null. save and delete change local state at once
 * and post the server call through ServiceManager. The sync that loadReminder queues sends message
 * 66 only when ServiceManager.syncMarkSets() reports success.
 */
package util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.animation.ActivityMessenger;
import app.animation.Logger;
import app.core.MessageCodes;
import app.element.ElementFactory;
import app.storage.MarkStore;
import app.text.StringUtils;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The editor of the reminder the account keeps about a user (subtype MessageCodes.subtype(3,
 * 36)): time, date, a few ready choices and the text. The stored reminder shows at once; the
 * server's copy is fetched once, then message 66 with getRequestId() asks the screen to reload.
 */
public class ReminderController {
    /**
     * Shared by all instances: each controller's first loadReminder takes the next value, so the
     * first id handed out is 1001 and later ones differ within the process.
     */
    private static int lastRequestId = 1000;

    private final BaseActivity activity;
    private TextView caption, timeText, dateText, defaultText;
    private EditText text;
    /**
     * Holds the chosen moment in the device's default time zone; save turns it into whole seconds.
     */
    private final Calendar at = Calendar.getInstance();
    /**
     * Both stay -1 until loadReminder; save and delete do nothing while objectId is not above 0.
     */
    private int objectId = -1;
    private int objectCatId = -1;
    /**
     * True when a stored reminder was found or after a save, false after a delete; canDelete
     * reports it and delete requires it.
     */
    private boolean exists = false;
    /**
     * -1 means the server sync has not been queued yet; loadReminder sets it once and keeps it.
     */
    private int requestId = -1;

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Any argument may be null; for time and date, both the button and its label open the same
     * picker.
     */
    public void bindViews(TextView caption, TextView timeText, ImageButton setTime, TextView dateText, ImageButton setDate,
                          TextView defaultText, ImageButton setDefault, EditText text) {
        this.caption = caption;
        this.timeText = timeText;
        this.dateText = dateText;
        this.defaultText = defaultText;
        this.text = text;
        View.OnClickListener pickTime = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the hour and minute already in `at`, and the final true asks for a
                // 24-hour picker; only hour and minute change, so the date is kept.
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        at.set(Calendar.HOUR_OF_DAY, hour);
                        at.set(Calendar.MINUTE, minute);
                        showTime();
                    }
                }, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), true).show();
            }
        };
        View.OnClickListener pickDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The picker's month is zero-based like Calendar's, so it passes straight
                        // through; the time of day is kept.
                        at.set(year, month, day);
                        showTime();
                    }
                }, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
        View.OnClickListener pickDefault = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu menu = new PopupMenu(activity, v);
                // The item ids are the array indices 0 to 2, which applyChoice maps to its three
                // cases.
                final String[] choices = {"Через 15 минут", "Через час", "Завтра в 9:00"};
                for (int i = 0; i < choices.length; i++) menu.getMenu().add(0, i, i, choices[i]);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        applyChoice(item.getItemId());
                        return true;
                    }
                });
                menu.show();
            }
        };
        if (setTime != null) setTime.setOnClickListener(pickTime);
        if (timeText != null) timeText.setOnClickListener(pickTime);
        if (setDate != null) setDate.setOnClickListener(pickDate);
        if (dateText != null) dateText.setOnClickListener(pickDate);
        if (setDefault != null) setDefault.setOnClickListener(pickDefault);
        if (defaultText != null) {
            // This label keeps this fixed text; a choice updates only the time and date labels.
            defaultText.setText("Выбрать время");
            defaultText.setOnClickListener(pickDefault);
        }
    }

    /**
     * A ready choice: 0 in 15 minutes, 1 in an hour, 2 tomorrow at 9:00.
     */
    private void applyChoice(int choice) {
        // Starts from now, not from the time chosen before. At 14:37:20, choice 0 gives 14:52:00,
        // choice 1 gives 15:37:00, and any other id gives tomorrow at 09:00:00.
        at.setTimeInMillis(System.currentTimeMillis());
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (choice == 0) at.add(Calendar.MINUTE, 15);
        else if (choice == 1) at.add(Calendar.HOUR_OF_DAY, 1);
        else {
            at.add(Calendar.DAY_OF_MONTH, 1);
            at.set(Calendar.HOUR_OF_DAY, 9);
            at.set(Calendar.MINUTE, 0);
        }
        showTime();
    }

    private void showTime() {
        // HH is the 24-hour clock, and the date is shown as day.month.year.
        if (timeText != null) timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(at.getTime()));
        if (dateText != null) dateText.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(at.getTime()));
    }

    /**
     * Shows the stored reminder about the user (else one hour from now, on the hour); the first
     * call also fetches the server's copy.
     */
    public void loadReminder(int objectId, int objectCatId) {
        // Kept for save and delete, which send to this user.
        this.objectId = objectId;
        this.objectCatId = objectCatId;
        MarkStore.MarkSet set = MarkStore.forSubtype(MessageCodes.subtype(3, 36));
        // The entry is keyed by the user id; a missing or unparsable value parses to 0, and only a
        // result above 0 counts as a stored reminder, read as seconds (times 1000 below).
        long stored = Logger.toUnixSeconds(StringUtils.parseLongOr(set.get(String.valueOf(objectId), ""), 0));
        exists = stored > 0;
        if (exists) {
            at.setTimeInMillis(stored * 1000L);
            // The text is kept under "xmsg" plus the id and unescaped; with no stored reminder the
            // field is left as it was.
            if (text != null) text.setText(StringUtils.unescape(set.get("xmsg" + objectId, "")));
        } else {
            // Default is the next full hour: at 14:37 the minutes are cleared to 14:00, then one
            // hour gives 15:00; at 23:40 the add rolls over to 00:00 the next day.
            at.setTimeInMillis(System.currentTimeMillis());
            at.set(Calendar.MINUTE, 0);
            at.set(Calendar.SECOND, 0);
            at.set(Calendar.MILLISECOND, 0);
            at.add(Calendar.HOUR_OF_DAY, 1);
        }
        if (caption != null) {
            // The user's name is added only when the element is known locally.
            Element user = ElementFactory.getElement(objectId, Element.TYPE_USER);
            caption.setText("Напоминание" + (user != null ? ": " + user.displayName() : ""));
        }
        showTime();
        // Only the first call queues the fetch; later calls reuse the same id and send no request.
        if (requestId < 0) {
            requestId = ++lastRequestId;
            final int id = requestId;
            ServiceManager.post(new Runnable() {
                @Override
                public void run() {
                    // The id rides along as the first argument, so a receiver can match it against
                    // getRequestId().
                    if (ServiceManager.syncMarkSets()) ActivityMessenger.send(66, id, 0, null);
                }
            });
        }
    }

    public boolean canDelete() {
        return exists;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Sends the reminder; a time that has passed is refused here (false: the screen stays).
     */
    public boolean save() {
        // Both sides are whole seconds, so a time in the current second is refused too: at
        // 15:00:00.400 a reminder for 15:00:00 gives equal values and fails.
        final long time = at.getTimeInMillis() / 1000L;
        if (time <= System.currentTimeMillis() / 1000L) {
            Toast.makeText(activity, "Время напоминания уже прошло", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only user objects are accepted; this refusal shows no toast, unlike the past-time case.
        if (objectId <= 0 || objectCatId != Element.TYPE_USER) return false;
        final String note = text == null ? "" : text.getText().toString().trim();
        // The id is copied into a final so the posted task still targets this user if loadReminder
        // later switches to another one.
        final int id = objectId;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.setReminder(id, time, note);
            }
        });
        // Set before the posted call has run, so canDelete is true at once.
        exists = true;
        return true;
    }

    /**
     * Removes the reminder.
     */
    public void delete() {
        if (objectId <= 0 || !exists) return;
        final int id = objectId;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                // Removal is sent as time 0 with empty text.
                ServiceManager.setReminder(id, 0, "");
            }
        });
        exists = false;
    }
}
