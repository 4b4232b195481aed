/*
 * Shows one modal dialog that asks the user how to proceed with a copy or move, and reports the
 * choice through ConfirmationListener as 0, 1 or -1. show() first drops any earlier dialog, then
 * builds the content view. It styles the sections with nine-patch backgrounds and tinted copies of
 * the button backgrounds, and stores the new dialog in a static field. The button handlers and the
 * dismiss listener all clear that field, so it points to the open dialog or is null.
 */
package app.animation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.R;

public class CopyMoveConfirmationDialog {
  /**
   * The one dialog this class tracks, shared by show(), dismiss() and every click and dismiss
   * handler; each of them sets it to null when it closes the tracked dialog.
   */
  private static Dialog dialog;

  /**
   * Passes the tracked dialog to BaseActivity.dismissDialog and forgets it; show() calls this
   * first on every invocation, so the field may already be null here.
   */
  public static void dismiss() {
    BaseActivity.dismissDialog(dialog);
    dialog = null;
  }

  public static void show(final BaseActivity activity, String title, final String filename, final ConfirmationListener listener) {
    // Closing the previous dialog comes before the null check, so a call with a null activity
    // still closes the old dialog and then shows nothing.
    dismiss();

    if (activity == null) {
      return;
    }
    LayoutInflater inflater = BaseActivity.getInflater(activity);
    View content = inflater.inflate(R.layout.copy_move_confirmation_dialog_layout, null);
    final Dialog dlg = DialogBuilder.create(activity, content);
    // Stored before the handlers are built, because they dismiss through the static field rather
    // than through dlg.
    dialog = dlg;

    // A tap outside closes the dialog without calling the listener; only the onDismiss handler
    // below runs, and it clears the field.
    dlg.setCanceledOnTouchOutside(true);
    dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

    // Background.
    {
      // Each section background must be a nine-patch resource, otherwise this cast throws
      // ClassCastException.
      NinePatchDrawable top = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top);
      LinearLayout topLay = (LinearLayout)content.findViewById(R.id.copyMoveConfirmationDialogTopLay);
      DrawableHelper.setBackground(topLay, top);
    }

    // Caption.
    {
      final int TOP_PADDING = ViewUtils.dpToPx(15, activity);
      NinePatchDrawable topBackgorund = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content);
      LinearLayout captionLay = (LinearLayout)content.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
      DrawableHelper.setBackground(captionLay, topBackgorund);
      // 15 dp of bottom padding, converted to pixels by ViewUtils.dpToPx, separates the caption
      // from the message below.
      captionLay.setPadding(0, 0, 0, TOP_PADDING);
      TextView caption = (TextView)content.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
      caption.setText(title);
      ViewUtils.applyTextStyle(caption);
    }

    // Info message.
    {
      TextView copyOrMoveInfoMessage = (TextView)content.findViewById(R.id.copyMoveConfirmationInfoText);
      // The message shows the passed filename as is; neither title nor filename is checked for
      // null here.
      copyOrMoveInfoMessage.setText(filename);
      ViewUtils.applyTextStyle(copyOrMoveInfoMessage);
    }

    // Middle.
    {
      final int HORIZONTAL_PADDING = ViewUtils.dpToPx(10, activity);
      NinePatchDrawable middle = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content);
      LinearLayout middleLay = (LinearLayout)content.findViewById(R.id.copyMoveConfirmationMiddleLay);
      DrawableHelper.setBackground(middleLay, middle);
      // Only left and right padding of 10 dp is set; top and bottom are zeroed.
      middleLay.setPadding(HORIZONTAL_PADDING, 0, HORIZONTAL_PADDING, 0);
    }

    // Bottom.
    {
      NinePatchDrawable bottom = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom);
      LinearLayout bottomLay = (LinearLayout)content.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
      DrawableHelper.setBackground(bottomLay, bottom);
    }

    // "Do anyway" button.
    final int PADDING = ViewUtils.dpToPx(11.5f, activity);
    // Result code 0. The listener runs before the dialog is dismissed, so it is called while the
    // dialog is still on screen; with a null listener the tap just closes the dialog. PADDING,
    // 11.5 dp, gives all three buttons the same vertical inset.
    final View.OnClickListener onDoAnywayClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onChoice(0);
        }
        BaseActivity.dismissDialog(dialog);
        dialog = null;
      }
    };
    {
      LinearLayout doAnywayLay = (LinearLayout)content.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
      // The resource is shared for all layouts, so clone it before modification.
      Drawable doAnywayDrawable = doAnywayLay.getBackground().getConstantState().newDrawable().mutate();
      ((GradientDrawable)doAnywayDrawable).setColor(Color.parseColor("#FC0000"));
      // Installing the tinted copy leaves the other buttons' backgrounds as they were; the
      // background must be a GradientDrawable for the setColor cast above to work.
      DrawableHelper.setBackground(doAnywayLay, doAnywayDrawable);
      doAnywayLay.setPadding(0, PADDING, 0, PADDING);
      TextView doAnywayView = (TextView)content.findViewById(R.id.copyMoveConfirmationDoAnywayText);
      ViewUtils.applyTextStyle(doAnywayView);
      // Both the text and its container get the listener, so a tap on either one counts as the
      // choice.
      doAnywayView.setOnClickListener(onDoAnywayClickListener);
      doAnywayLay.setOnClickListener(onDoAnywayClickListener);
    }

    // "Change name" button.
    final View.OnClickListener onChangeNameClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Result code 1; otherwise the handler matches the first one.
        if (listener != null) {
          listener.onChoice(1);
        }
        BaseActivity.dismissDialog(dialog);
        dialog = null;
      }
    };
    {
      LinearLayout changeNameLay = (LinearLayout)content.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
      // The resource is shared for all layouts, so clone it before modification.
      Drawable changeNameDrawable = changeNameLay.getBackground().getConstantState().newDrawable().mutate();
      ((GradientDrawable)changeNameDrawable).setColor(Color.parseColor("#00B955"));
      DrawableHelper.setBackground(changeNameLay, changeNameDrawable);
      changeNameLay.setPadding(0, PADDING, 0, PADDING);
      TextView changeNameView = (TextView)content.findViewById(R.id.copyMoveConfirmationChangeNameText);
      ViewUtils.applyTextStyle(changeNameView);
      changeNameView.setOnClickListener(onChangeNameClickListener);
      changeNameLay.setOnClickListener(onChangeNameClickListener);
    }

    // "Cancel" button.
    final View.OnClickListener onCancelClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Result code -1, shared by the Cancel button and the close icon below.
        if (listener != null) {
          listener.onChoice(-1);
        }
        BaseActivity.dismissDialog(dialog);
        dialog = null;
      }
    };
    {
      LinearLayout cancelLay = (LinearLayout)content.findViewById(R.id.copyMoveConfirmationCancelLayout);
      // The resource is shared for all layouts, so clone it before modification.
      Drawable changeNameDrawable = cancelLay.getBackground().getConstantState().newDrawable().mutate();
      ((GradientDrawable)changeNameDrawable).setColor(Color.parseColor("#A9A9A9"));
      DrawableHelper.setBackground(cancelLay, changeNameDrawable);
      cancelLay.setPadding(0, PADDING, 0, PADDING);
      TextView cancelView = (TextView)content.findViewById(R.id.copyMoveConfirmationCancelText);
      ViewUtils.applyTextStyle(cancelView);
      cancelView.setOnClickListener(onCancelClickListener);
      cancelLay.setOnClickListener(onCancelClickListener);
    }

    {
      final ImageButton btnClose = (ImageButton)content.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
      // The close icon reuses the cancel handler, so closing from the caption reports -1, while
      // tapping outside reports nothing.
      btnClose.setOnClickListener(onCancelClickListener);
    }

    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        // Guards against a stale dialog. If show() was called again, this dialog was already
        // dismissed by dismiss() and the field holds the newer one. For example, show A then show
        // B: the field goes A, null, B. When A's onDismiss fires, the check sees B != A and
        // returns, so B stays tracked.
        if (CopyMoveConfirmationDialog.dialog != dlg) {
          return;
        }
        BaseActivity.dismissDialog(CopyMoveConfirmationDialog.dialog);
        CopyMoveConfirmationDialog.dialog = null;
      }
    });
    // Set window background to transparent.
    dlg.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    // Shown last, after all listeners and the transparent window background are in place.
    dlg.show();
  }

  /**
   * Receives the button choice: 0 for the first action button, 1 for the second, -1 for Cancel or
   * the close icon; nothing is delivered when the dialog closes another way.
   */
  public interface ConfirmationListener {
    public void onChoice(int result);
  }
}
