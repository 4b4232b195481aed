/*
 * Builds one rename dialog at a time, kept in the static dialog field that show replaces and close
 * clears. The OK button trims the entered name and checks it against every contact group. Only a
 * changed name is passed to ContactActions.renameGroup. The dialog closes at once without waiting
 * for the server. Watch then listens on ActivityMessenger for the answer to the returned pending
 * request, so the outcome is reported after the dialog is gone.
 */
package app.animation;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.about.FontSettings;
import app.contacts.ContactActions;
import app.core.ContactChangeEvent;
import app.core.ContactPending;
import app.element.ElementFactory;
import model.Element;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

/**
 * Renames a contact group: the dialog shows the current name; an empty name or one another group
 * has is refused in the dialog, an unchanged one just closes it. The new name is sent with
 * ContactActions.renameGroup; a refusal by the server is shown as a toast.
 */
public class GroupRenameDialog {
    /**
     * The dialog now showing, or null. It is shared by show and close, so a second call to show
     * replaces the first dialog rather than stacking on it.
     */
    private static Dialog dialog = null;

    /** onDone runs once the server renamed the group (may be null). */
    public static void show(final BaseActivity activity, final Element group, final Runnable onDone) {
        if (group == null || !BaseActivity.isAlive(activity)) return;
        // Dismisses a dialog left from an earlier call before the field is overwritten.
        BaseActivity.dismissDialog(dialog);
        RelativeLayout view = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.group_rename_dialog_layout, null);
        dialog = DialogBuilder.create(activity, view);
        // This works here because DialogBuilder sets the content only when the dialog is created
        // on show, so it must still come before show.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fully transparent window background lets the four nine-patch pieces below draw the
        // dialog's outline.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        DrawableHelper.setBackground(view.findViewById(R.id.groupRenameDialogTopPart),
                (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        LinearLayout caption = view.findViewById(R.id.groupRenameDialogCaptionLayout);
        DrawableHelper.setBackground(caption, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        caption.setPadding(0, 0, 0, ViewUtils.dpToPx(15, activity));
        LinearLayout middle = view.findViewById(R.id.groupRenameDialogMiddlePart);
        DrawableHelper.setBackground(middle, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        int side = ViewUtils.dpToPx(10, activity);
        middle.setPadding(side, 0, side, 0);
        DrawableHelper.setBackground(view.findViewById(R.id.groupRenameDialogBottomPart),
                (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView captionText = view.findViewById(R.id.groupRenameDialogCaptionText);
        ViewUtils.applyTextStyle(captionText, activity);
        ViewUtils.setTextSize(captionText, FontSettings.getTextSize());
        captionText.setText("Переименовать группу");
        final LinearLayout errorLayout = view.findViewById(R.id.groupRenameDialogErrorLayout);
        final TextView errorCaption = view.findViewById(R.id.groupRenameDialogErrorCaption);
        ViewUtils.applyTextStyle(errorCaption, activity);
        final EditText nameEdit = view.findViewById(R.id.groupRenameDialogNameEdit);
        ViewUtils.applyTextStyle(nameEdit, activity);
        nameEdit.setText(group.getName());
        nameEdit.setSelection(nameEdit.getText().length());

        view.findViewById(R.id.groupRenameDialogBtnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped before the check, so "  Home " is checked and
                // sent as "Home".
                String name = nameEdit.getText().toString().trim();
                String error = check(group, name);
                if (error != null) {
                    errorCaption.setText(error);
                    errorLayout.setVisibility(View.VISIBLE);
                    return;
                }
                // An exact comparison: a case-only change such as "home" to "Home" passes check,
                // because the group itself is skipped there, and is sent to the server.
                if (!name.equals(group.getName())) {
                    // The pending request that renameGroup returns goes to watch, which does
                    // nothing when it is null.
                    watch(activity, ContactActions.renameGroup(group, name, ContactActions.PAGE_DIALOG, onDone));
                }
                // Closes right after sending; the server's answer comes later and is shown through
                // watch.
                close(activity, nameEdit);
            }
        });
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(activity, nameEdit);
            }
        };
        view.findViewById(R.id.groupRenameDialogBtnCancel).setOnClickListener(cancel);
        view.findViewById(R.id.groupRenameDialogCaptionBtnClose).setOnClickListener(cancel);
        dialog.show();
    }

    /** Why the name cannot be the group's new name, or null when it can. */
    private static String check(Element group, String name) {
        if (name.length() == 0) return "Необходимо ввести название группы";
        ArrayList<Element> groups = new ArrayList<>();
        // Collects every contact group, including the one being renamed.
        ElementFactory.getContactList(Element.TYPE_CONTACT_GROUP).fill(groups);
        for (Element g : groups) {
            // The match ignores case, so "Work" clashes with an existing "work". The renamed group
            // is skipped, so its own name never counts as taken.
            if (!g.equals(group) && g.getName().equalsIgnoreCase(name)) return "Это название уже занято";
        }
        return null;
    }

    private static void close(BaseActivity activity, EditText nameEdit) {
        BaseActivity.hideKeyboard(activity, nameEdit);
        BaseActivity.dismissDialog(dialog);
        // Cleared so a later show has no stale dialog to dismiss.
        dialog = null;
    }

    /** Shows the server's refusal of the rename (message 15 answering it) as a toast. */
    private static void watch(final BaseActivity activity, final ContactPending pending) {
        if (pending == null) return;
        ActivityMessenger.register(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning false leaves other messages to other callbacks. This callback stays
                // registered until the message answering its own request arrives.
                if (msg.what != 15 || !pending.equals(msg.obj)) return false;
                ActivityMessenger.unregister(this);
                ContactChangeEvent e = (ContactChangeEvent) msg.obj;
                // A non-zero resultCode is a refusal; the toast is skipped if the activity has
                // gone in the meantime.
                if (e.resultCode != 0 && BaseActivity.isAlive(activity)) {
                    Toast.makeText(activity, "Группа не переименована: " + e.describe(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }
}
