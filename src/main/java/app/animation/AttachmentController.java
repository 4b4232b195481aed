package app.animation;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import core.ServiceManager;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The attention mark the account sets on a user (subtype MessageCodes.subtype(3, 37)): simple
 * (1), important (2) or do-not-forget (3), with a comment. The editor views are optional; save
 * and cancel send the change to the server, which answers with the new set (message 66, 37).
 */
public class AttachmentController {
    private static final String[] COLORS = {"gray", "blue", "black", "yellow", "red", "green"};

    private final BaseActivity activity;
    private EditText text;
    private RadioButton simple, important, doNotForget;
    private int subtype;
    private int objectId;
    private int value;
    private String comment = "";

    public AttachmentController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * The editor: the comment, the three kinds and their pictures (a tap on a picture picks its kind).
     */
    public void bindViews(EditText text, RadioButton simple, RadioButton important, RadioButton doNotForget,
                          ImageView simpleImg, ImageView importantImg, ImageView doNotForgetImg) {
        this.text = text;
        this.simple = simple;
        this.important = important;
        this.doNotForget = doNotForget;
        bindImage(simpleImg, simple, 1);
        bindImage(importantImg, important, 2);
        bindImage(doNotForgetImg, doNotForget, 3);
        showState();
    }

    private void bindImage(ImageView image, final RadioButton radio, int kind) {
        if (image == null) return;
        applyColor(image, colorFor(kind), 1.0f);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (radio != null) radio.setChecked(true);
            }
        });
    }

    /**
     * The mark as stored: its subtype, the user, the kind (0: none) and the comment; shown in the
     * editor when there is one.
     */
    public void setState(int subtype, int objectId, int value, String comment, boolean notify) {
        this.subtype = subtype;
        this.objectId = objectId;
        this.value = value;
        this.comment = comment == null ? "" : comment;
        showState();
    }

    private void showState() {
        if (simple != null) simple.setChecked(value <= 1);
        if (important != null) important.setChecked(value == 2);
        if (doNotForget != null) doNotForget.setChecked(value == 3);
        if (text != null) text.setText(comment);
    }

    /**
     * The colour index (0 grey, 1 blue, 2 black, 3 yellow, 4 red, 5 green) of a kind of mark.
     */
    public static int colorFor(int kind) {
        switch (kind) {
            case 1:
                return 1;
            case 2:
                return 4;
            case 3:
                return 3;
            default:
                return 0;
        }
    }

    /** The drawable of a colour index. */
    public static String iconName(int color) {
        return "vmg_atton_" + COLORS[color >= 0 && color < COLORS.length ? color : 0];
    }

    /**
     * Shows the mark picture of a colour, scaled.
     */
    public void applyColor(ImageView image, int color, float scale) {
        if (image == null) return;
        image.setImageDrawable(ResourceUtils.getDrawable(String.format(java.util.Locale.US,
                "$user_image;@drawable;vmg_empty_scale=%sf;%s", String.valueOf(scale), iconName(color))));
    }

    /**
     * Sets the mark of the kind picked in the editor (else the stored one) with the editor's comment.
     */
    public void save() {
        int kind = important != null && important.isChecked() ? 2 : doNotForget != null && doNotForget.isChecked() ? 3
                : simple != null && simple.isChecked() ? 1 : Math.max(value, 1);
        String note = text != null ? text.getText().toString().trim() : comment;
        send(kind, note);
    }

    /**
     * Removes the mark, when there is one.
     */
    public void cancel() {
        if (value > 0) send(0, "");
    }

    private void send(final int kind, final String note) {
        if (subtype != app.core.MessageCodes.subtype(3, 37) && subtype != 37 || objectId <= 0) return;
        value = kind;
        comment = note;
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                if (!ServiceManager.setAttention(objectId, kind, note)) {
                    BaseActivity.runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Пометка не сохранена: " + ServiceManager.getLastError(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
