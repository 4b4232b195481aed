/*
 * Drives the screen that writes, edits or answers a forum message. The constructor fixes the
 * action and the ids. attachViews must run before anything else: it stores the views, wires the
 * save button, and either loads the target message or marks the form ready at once. loadMessage
 * and save each run their server request on ServiceManager's worker through post, then hand the
 * result to the UI thread through BaseActivity.runOnUi, where fill or the save outcome touches the
 * views. The ready flag keeps save inert until the form holds what it needs, and saving blocks a
 * second request while one is in flight.
 */
package app.about;

import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.ActivityMessenger;
import app.animation.ViewUtils;
import app.element.ElementFactory;
import app.text.StringUtils;
import core.ServiceManager;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.utils.FlowLayout;

/**
 * Writes a forum message in a channel (OneForumMessageActivity). Action type 1 edits the message
 * (modSerId, modNumId) the server has, 2 answers it, any other type writes a new message in the
 * element (elemSeries = its type, elemNumber = its id). Subject, text, the important flag and the
 * message's attachments (an edited one keeps those the user did not remove) go to the server on
 * save; then the channel is announced as changed (message 3, arg1 = 4, arg2 = its id) and the
 * screen finishes.
 */
public class ForumMessageController {
    /**
     * Called after the server accepted a save, once the channel change has been announced; never
     * called on failure.
     */
    public interface FinishListener {
        void onFinish();
    }

    /**
     * Compared only against actionType; any other value, such as 0, means a new message in the
     * element.
     */
    public static final int ACTION_EDIT = 1;
    public static final int ACTION_ANSWER = 2;

    private final BaseActivity activity;
    private final FinishListener finishListener;
    private final int actionType;
    /**
     * Not final: fill replaces elementId and elementType with the loaded message's forum_id and
     * forum_type, so an edit or answer is saved to the message's own channel.
     */
    private int elementId;
    private int elementType;
    private final int modSerId, modNumId;
    /**
     * Sent as the parent on every save; for an answer the constructor falls back to the answered
     * message when no parent was given.
     */
    private int parentSerId, parentNumId;
    private final ArrayList<String> attachments = new ArrayList<>();
    private CheckBox importantBox;
    private TextView caption, saveBtn;
    private EditText subjectEdit, textEdit;
    private FlowLayout attachmentsPanel;
    private ScrollView attachmentsScroll;
    /**
     * For edit and answer this becomes true only in fill, so a failed load leaves save doing
     * nothing.
     */
    private boolean ready = false;
    private boolean saving = false;
    /**
     * Stays empty except for a loaded answer; showCaption adds its second line only when this is
     * non-empty.
     */
    private String answerTo = "";

    /**
     * The draft ids are part of the screen's contract; this server keeps no drafts, so they are not
     * used. A parent given here is the message answered; for action 2 without one it is the
     * message of modSerId/modNumId.
     */
    public ForumMessageController(BaseActivity activity, FinishListener finishListener, int actionType, int elemNumber,
                                  int elemSeries, int modSerId, int modNumId, int draftSerId, int draftNumId,
                                  int parentSerId, int parentNumId) {
        this.activity = activity;
        this.finishListener = finishListener;
        this.actionType = actionType;
        this.elementId = elemNumber;
        this.elementType = elemSeries;
        this.modSerId = modSerId;
        this.modNumId = modNumId;
        this.parentSerId = parentSerId;
        this.parentNumId = parentNumId;
        // Example: actionType 2, parentNumId 0, modSerId 5, modNumId 12 gives parent 5/12, which
        // loadMessage then fetches and save sends as parent_ser_id/parent_num_id.
        if (actionType == ACTION_ANSWER && parentNumId <= 0) {
            this.parentSerId = modSerId;
            this.parentNumId = modNumId;
        }
    }

    public void attachViews(CheckBox important, TextView caption, EditText subject, EditText text, ScrollView attScroll,
                            FlowLayout attPanel, TextView saveBtn) {
        this.importantBox = important;
        this.caption = caption;
        this.subjectEdit = subject;
        this.textEdit = text;
        this.attachmentsScroll = attScroll;
        this.attachmentsPanel = attPanel;
        this.saveBtn = saveBtn;
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Runs before any load so the attachment row starts hidden while the list is empty.
        showAttachments();
        // Edit and answer show a loading caption and keep ready false until fill runs.
        if (actionType == ACTION_EDIT || actionType == ACTION_ANSWER) {
            caption.setText("Загрузка сообщения…");
            loadMessage();
        } else {
            ready = true;
            showCaption();
        }
    }

    public String getTitle() {
        switch (actionType) {
            case ACTION_EDIT:
                return "Редактирование сообщения";
            case ACTION_ANSWER:
                return "Ответ на сообщение";
            default:
                return "Новое сообщение";
        }
    }

    /**
     * Nothing from the app's messages changes this screen.
     */
    public boolean handle(Message msg) {
        return false;
    }

    /**
     * Falls back to "#" plus the id when the factory has no element or its name is empty, e.g. id
     * 42 gives "#42".
     */
    private String channelName() {
        Element channel = ElementFactory.getElement(elementId, elementType);
        String name = channel != null ? channel.getName() : null;
        return StringUtils.orDefault(name, "#" + elementId);
    }

    private void showCaption() {
        String text = String.format("Канал «%s»", channelName());
        if (answerTo.length() > 0) text += "\nОтвет на: " + answerTo;
        caption.setText(text);
    }

    /**
     * The edited or answered message from the server: an edit takes its fields, an answer its
     * subject as "Re: ...".
     */
    private void loadMessage() {
        // The request runs off the UI thread. An edit fetches the message itself
        // (modSerId/modNumId), an answer fetches its parent.
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                boolean edit = actionType == ACTION_EDIT;
                JSONObject answer = ServiceManager.request("forum_message", "ser_id", String.valueOf(edit ? modSerId : parentSerId),
                        "num_id", String.valueOf(edit ? modNumId : parentNumId));
                final JSONObject message = answer == null ? null : answer.optJSONObject("message");
                // Read on the worker right after the request, before switching threads.
                final String error = ServiceManager.getLastError();
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // On a missing message the caption shows the error and ready stays false,
                        // so save taps are ignored.
                        if (message == null) {
                            caption.setText("Сообщение не найдено: " + error);
                            return;
                        }
                        fill(message);
                    }
                });
            }
        });
    }

    private void fill(JSONObject message) {
        // The current ids are the fallback, so the constructor's values survive when the reply
        // lacks forum_id or forum_type.
        elementId = message.optInt("forum_id", elementId);
        elementType = message.optInt("forum_type", elementType);
        Element channel = ElementFactory.create(elementId, elementType);
        // The element from create gets forum_name only when its own name is empty, so the caption
        // built next can show it.
        if (StringUtils.isEmpty(channel.getName())) channel.setName(message.optString("forum_name"));
        String subject = message.optString("subject");
        if (actionType == ACTION_EDIT) {
            subjectEdit.setText(subject);
            textEdit.setText(message.optString("text"));
            importantBox.setChecked(message.optBoolean("important"));
            JSONArray files = message.optJSONArray("attachments");
            // The null check sits in the loop condition, so a reply without an attachments array
            // adds nothing.
            for (int i = 0; files != null && i < files.length(); i++) attachments.add(files.optString(i));
            showAttachments();
        } else {
            // The prefix is not doubled: "Hello" becomes "Re: Hello", while "Re: Hello" stays as
            // is. An empty subject leaves the field blank.
            if (subject.length() > 0) subjectEdit.setText(subject.startsWith("Re: ") ? subject : "Re: " + subject);
            String quoted = subject.length() > 0 ? subject : message.optString("text");
            // The quote is the subject, or the text when the subject is empty, cut to 60
            // characters plus an ellipsis; a 75-character text keeps its first 60.
            if (quoted.length() > 60) quoted = quoted.substring(0, 60) + "…";
            answerTo = message.optString("author_name") + " — " + quoted;
        }
        ready = true;
        showCaption();
    }

    /**
     * One chip per attachment; a tap on it removes the attachment from the message.
     */
    private void showAttachments() {
        // Rebuilds every chip from the list, so each call mirrors the current attachments exactly.
        attachmentsPanel.removeAllViews();
        for (final String name : attachments) {
            TextView chip = new TextView(activity);
            ViewUtils.applyTextStyle(chip, activity);
            chip.setText("📎 " + name + "  ✕");
            int pad = ViewUtils.dpToPx(4f, activity);
            chip.setPadding(pad, pad, pad * 2, pad);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove(Object) drops the first equal name, so duplicate names disappear one
                    // tap at a time.
                    attachments.remove(name);
                    showAttachments();
                }
            });
            attachmentsPanel.addView(chip);
        }
        attachmentsScroll.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A message needs a subject or a text; the server's refusal is shown and the screen stays.
     */
    private void save() {
        // The guard drops taps before the form is ready and while a save is in flight.
        if (!ready || saving) return;
        final String subject = StringUtils.trim(subjectEdit.getText().toString());
        final String text = StringUtils.trim(textEdit.getText().toString());
        if (subject.length() == 0 && text.length() == 0) {
            Toast.makeText(activity, "Введите тему или текст сообщения", Toast.LENGTH_LONG).show();
            return;
        }
        final boolean important = importantBox.isChecked();
        // Each name is followed by a newline: ["a.jpg", "b.pdf"] gives "a.jpg\nb.pdf\n", and an
        // empty list sends an empty string.
        final StringBuilder files = new StringBuilder();
        for (String name : attachments) files.append(name).append('\n');
        // Set before posting, so a fast second tap hits the guard above instead of sending twice.
        saving = true;
        saveBtn.setEnabled(false);
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                boolean edit = actionType == ACTION_EDIT;
                // ser_id and num_id are the edited message's ids for an edit and 0 otherwise. The
                // parent ids go with every action.
                JSONObject answer = ServiceManager.request("forum_post", "forum_id", String.valueOf(elementId),
                        "forum_type", String.valueOf(elementType),
                        "ser_id", String.valueOf(edit ? modSerId : 0), "num_id", String.valueOf(edit ? modNumId : 0),
                        "parent_ser_id", String.valueOf(parentSerId), "parent_num_id", String.valueOf(parentNumId),
                        "subject", subject, "text", text, "important", important ? "1" : "0",
                        "attachments", files.toString());
                // Success means only that the reply holds a message object; any other reply counts
                // as a failure.
                final boolean saved = answer != null && answer.optJSONObject("message") != null;
                final String error = ServiceManager.getLastError();
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        // Reset on both outcomes, so after a refusal the user can correct the text
                        // and save again.
                        saving = false;
                        saveBtn.setEnabled(true);
                        if (!saved) {
                            Toast.makeText(activity, "Не удалось сохранить сообщение: " + translateError(error),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Sends message 3 with the channel's type and id;
                        // ForumMsgChangesController.handleMessage matches these to reload a
                        // history.
                        ActivityMessenger.send(3, elementType, elementId, ElementFactory.create(elementId, elementType));
                        if (finishListener != null) finishListener.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Maps three known server phrases by substring and returns anything else unchanged; a null
     * error becomes an empty string.
     */
    static String translateError(String error) {
        String e = StringUtils.orDefault(error, "");
        if (e.contains("not a member")) return "вы не участник канала";
        if (e.contains("not the author")) return "изменять можно только свои сообщения";
        if (e.contains("empty message")) return "пустое сообщение";
        return e;
    }
}
