package app.animation;

import android.view.View;

import core.ServiceManager;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The reminder the account keeps about a user, without an editor: the stored time and text,
 * sent again or removed on request (the full editor is util.ReminderController).
 */
public class ReminderPresenter {
    private int objectId = -1;
    private int objectCatId = -1;
    private long time;
    private String text = "";

    public ReminderPresenter(BaseActivity activity) {
    }

    /**
     * No views are needed; the arguments are the editor's views when there is one.
     */
    public void bindViews(View caption, View time, View setTime, View date, View setDate, View setDefault,
                          View setDefaultBtn, View text) {
    }

    public void setObject(int objectId, int objectCatId) {
        this.objectId = objectId;
        this.objectCatId = objectCatId;
    }

    /** The stored reminder: time in Unix seconds (0 none) and its text. */
    public void setReminder(long time, String text) {
        this.time = time;
        this.text = text == null ? "" : text;
    }

    public void saveReminder() {
        send(time, text);
    }

    public void deleteReminder() {
        send(0, "");
    }

    private void send(final long at, final String note) {
        if (objectId <= 0 || objectCatId != model.Element.TYPE_USER) return;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.setReminder(objectId, at, note);
            }
        });
    }
}
