/*
 * Shows a styled message dialog with a title, a scrollable message, a row of coloured buttons, an
 * optional "do not show again" checkbox and an optional link that sends an error report. There are
 * two routes. The static showDialog builds a custom Dialog over a caller's activity. onCreate
 * builds an AlertDialog inside this activity from whatever message was stored beforehand. Both
 * routes share static fields for the current message, listener, dialog, host activity and animated
 * progress views, so only one dialog is tracked at a time. The listener gets the clicked button's
 * key as the result, or -1 when the dialog is closed, cancelled or finished without a button.
 */
package ru.talvovan.app_288000040891;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.animation.DialogBuilder;
import app.animation.DisplayUtils;
import app.animation.DrawableHelper;
import app.animation.Logger;
import app.animation.PreferencesStore;
import helpers.ReportSender;
import app.animation.ResourceUtils;
import app.animation.ViewAnimations;
import app.animation.ViewUtils;
import ru.talvovan.app_288000040891.utils.MessageDialog;
import app.text.StringUtils;
import controllers.SettingsController;

/**
 * The two implemented interfaces serve only the activity-hosted route; showDialog wires anonymous
 * listeners instead.
 */
public class DialogActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Message shown by whichever route is active. Click handlers read it later, so it is cleared
     * only after the listener has received its result.
     */
    private static MessageDialog dialogData;
    /**
     * Receives every result; it is set together with dialogData and cleared together with it.
     */
    private static MessageDialog.AlertDialogListener dialogCallback;

    /**
     * Set in onCreate and cleared on finish or destroy; finishActivity does nothing while it is
     * null.
     */
    private static DialogActivity activeActivity;
    /**
     * Dialog currently on screen from either route. Nulling it before the listener runs keeps
     * closeDialog from reporting a second -1.
     */
    private static Dialog activeDialog;
    /**
     * Animated progress views keyed by animation id. The map is created lazily when the report
     * link exists and released when the dialog closes or is dismissed.
     */
    private static HashMap<Integer, HashSet<Object>> progressViews;

    /**
     * Reports -1 (no button chosen) to the listener and finishes the host activity. If no activity
     * is recorded, the listener is not called at all.
     */
    public static void finishActivity() {
        if (activeActivity == null) {
            return;
        }
        if (dialogCallback != null) {
            dialogCallback.onDialogResult(dialogData, -1);
        }
        if (activeActivity != null) {
            activeActivity.finish();
            activeActivity = null;
        }
    }

    /**
     * The -1 result is sent only if a dialog was recorded, but animations and all shared fields
     * are reset in every case. The listener runs before dialogData is nulled, so it still receives
     * the message.
     */
    public static void closeDialog() {
        if (activeDialog != null) {
            dismissDialog(activeDialog);
            if (dialogCallback != null) {
                dialogCallback.onDialogResult(dialogData, -1);
            }
        }
        releaseAnimations(progressViews, "closeDlg");
        progressViews = null;
        activeDialog = null;
        dialogData = null;
        dialogCallback = null;
    }

    /**
     * Returns the theme attribute as whole pixels for the current display metrics, or 0 when the
     * theme does not define it, so a missing attribute adds no margin.
     */
    private static int resolveThemeDimension(Context context, int attrResId) {
        TypedValue val = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Resolve the attribute value
        if (theme.resolveAttribute(attrResId, val, true)) {
            // ...if it resolved, then convert it to a pixel dimension according to the display metrics
            return TypedValue.complexToDimensionPixelSize(val.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Отобразить диалог с сообщением.
     * При needErrReport показываемое сообщение можно отправить в отчете.
     * @param activity основная активити
     * @param messageDialog содержимое диалога (текст)
     * @param callback обработчик (колбек) для результатов вызова функции
     * @param needErrReport показывать ли ссылку на отправку отчета
     */
    public static void showDialog(final AppCompatActivity activity,
                                  MessageDialog messageDialog, MessageDialog.AlertDialogListener callback, boolean needErrReport) {

        // Closing first means a previous dialog's listener gets -1 before its state is replaced by
        // the new message and listener.
        closeDialog();
        if (!isAlive(activity)) {
            Logger.debug("DIALOG", "no activity/finishing!!!");
            return;
        }

        // Stored before any view is built, because the click handlers created below read these
        // static fields rather than local copies.
        dialogData = messageDialog;
        dialogCallback = callback;

        LayoutInflater inflater = getInflater(activity);
        View dialogLayout = inflater.inflate(R.layout.activity_dialog_layout, null);

        LinearLayout globalDialogTopLayout = dialogLayout.findViewById(R.id.globalDialogTopLayout);
        LinearLayout globalDialogTopCaptionLayout = dialogLayout.findViewById(R.id.globalDialogTopCaptionLayout);
        LinearLayout globalDialogMiddlePartLayout = dialogLayout.findViewById(R.id.globalDialogMiddlePartLayout);
        LinearLayout globalDialogBottomLayout = dialogLayout.findViewById(R.id.globalDialogBottomLayout);
        // The four layout sections take nine-patch backgrounds. The cast throws ClassCastException
        // if a mipmap loads as any other drawable type.
        DrawableHelper.setBackground(globalDialogTopLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));
        // The caption gets 15dp of bottom padding and the middle section 15dp on both sides, each
        // converted to pixels for this display.
        int verticalPaddingInPixels = ViewUtils.dpToPx(15.0f, activity);
        DrawableHelper.setBackground(globalDialogTopCaptionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        globalDialogTopCaptionLayout.setPadding(0,0,0,verticalPaddingInPixels);
        verticalPaddingInPixels = ViewUtils.dpToPx(15.0f, activity);
        DrawableHelper.setBackground(globalDialogMiddlePartLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        globalDialogMiddlePartLayout.setPadding(verticalPaddingInPixels,0,verticalPaddingInPixels,0);
        DrawableHelper.setBackground(globalDialogBottomLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView globalDlgCaptionText = dialogLayout.findViewById(R.id.globalDialogCaptionText);
        if (globalDlgCaptionText != null) {
            ViewUtils.applyTextStyle(globalDlgCaptionText);
            globalDlgCaptionText.setText(dialogData.title);
        }

        // чекбокс "больше не показывать"
        LinearLayout doNotShowAgainLayout = dialogLayout.findViewById(R.id.globalDialogDoNotShowAgainLayout);
        final CheckBox doNotShowAgainCheckbox = dialogLayout.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
        if (doNotShowAgainLayout != null) {
            // The row is visible only when the message reports hasDoNotShowAgain; GONE also
            // removes its space from the layout.
            final boolean showDoNotShowAgainLayout = dialogData.hasDoNotShowAgain();
            if (showDoNotShowAgainLayout) {
                ViewUtils.applyTextStyle(doNotShowAgainCheckbox);
                doNotShowAgainCheckbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // меняем значение show/noshow сразу при нажатии на чекбокс.
                        if (dialogData != null) {
                            // The stored value is the inverse of the checkbox, so it records
                            // whether to keep showing: a checked box stores false. It is written
                            // on each click rather than on close, and skipped if the dialog state
                            // was already cleared.
                            PreferencesStore.putBoolean(dialogData.getPrefsGroup(), dialogData.getPrefsKey(), !doNotShowAgainCheckbox.isChecked(), true);
                        }
                    }
                });
            }
            doNotShowAgainLayout.setVisibility((showDoNotShowAgainLayout)? View.VISIBLE : View.GONE);
        }

        // The caption's text size in pixels is reused for the button labels so that they match the
        // title.
        float captionTextSize = globalDlgCaptionText.getTextSize();

        TextView globalDlgMsgText = dialogLayout.findViewById(R.id.globalDialogMsgText);
        if (globalDlgMsgText != null) {
            ViewUtils.applyTextStyle(globalDlgMsgText);
            globalDlgMsgText.setText(dialogData.message);
            // ScrollingMovementMethod lets a long message be scrolled within its text view.
            globalDlgMsgText.setMovementMethod(new ScrollingMovementMethod());
        }

        // строка для отчета.

        String errorReport = null;
        // When a report is wanted, the title and message are logged at error level and kept as the
        // report text. For example, title Error and message Timeout give "Error" -> "Timeout".
        if (needErrReport) {
            String errText = "(empty)";
            if (dialogData != null) {
                errText = String.format("\"%s\" -> \"%s\"", dialogData.title, dialogData.message);
            }
            Logger.error("ERRORDLG", errText);
            errorReport = errText;
        }
        final TextView sendLogsView = dialogLayout.findViewById(R.id.globalDialogSendLogs);
        final RelativeLayout sendLogsLayout = dialogLayout.findViewById(R.id.globalDialogSendLogsImgLay);
        ImageView sendLogsImage = dialogLayout.findViewById(R.id.globalDialogSendLogsImg);
        if (sendLogsView != null) {
            ViewUtils.applyTextStyle(sendLogsView);
            sendLogsView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A fresh mutated copy of the preloader drawable, so animating this one does not
            // change other users of the same resource.
            Drawable throbberImage = ResourceUtils.getDrawable("@drawable;vmg_preloader").getConstantState().newDrawable().mutate();

            int hgt = sendLogsView.getMeasuredHeight();
            DrawableHelper.setBackground(sendLogsImage, throbberImage);
            // Sized as a square matching the measured height of the report link text, so the
            // indicator takes the link's place at the same height.
            ViewUtils.setSize(sendLogsImage, hgt, hgt);
            ViewAnimations.updateTarget(444, sendLogsImage, true, "sendLogsProgress", null);
            if (progressViews == null) {
                progressViews = new HashMap<>();
            }
            // Registered under the same key used with updateTarget, so closeDialog and the dismiss
            // listener can release it through progressViews.
            addAnimatedView(444, sendLogsImage, true, progressViews);
        }
        // контейнер с индикатором отправки изначально скрыт
        if (sendLogsLayout != null) {
            sendLogsLayout.setVisibility(View.GONE);
        }
        // ссылка на отправку отчета
        if (sendLogsView != null) {
            // The link shows only when the caller asked for a report and the settings offer
            // reports; its text is underlined through HTML.
            sendLogsView.setVisibility((needErrReport && SettingsController.isReportOffered())? View.VISIBLE : View.GONE);
            sendLogsView.setText(Html.fromHtml("<u>Отправить отчет</u>"));
            final String errReport = errorReport;
            sendLogsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Falls back to no_info when the host's log tag cannot be read, for instance
                    // when the activity is not a BaseActivity and the cast throws.
                    String disposition = "no_info";
                    try {
                        disposition = activity!=null? ((BaseActivity) activity).getLogTag() : activity.toString();
                    } catch (Exception ex) {
                        /**/
                    }
                    // The report reads like tag>error_dlg:"Error" -> "Timeout", with (null) when
                    // no report text was built.
                    String info = String.format("%s>error_dlg:%s", disposition, StringUtils.orDefault(errReport, "(null)"));
                    // The first runnable swaps the link for the progress indicator; the second
                    // brings the link back.
                    ReportSender.send(activity, info, "отчета", false, new Runnable() {
                        @Override
                        public void run() {
                            setSendLogsVisible(true, sendLogsView, sendLogsLayout);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            setSendLogsVisible(false, sendLogsView, sendLogsLayout);
                        }
                    });
                }
            });
        }

        ImageButton globalDlgCaptionBtnClose = dialogLayout.findViewById(R.id.globalDialogCaptionBtnClose);
        // The caption close button reports -1 through closeDialog.
        globalDlgCaptionBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        // сначала посчитаем доступную ширину экрана
        LinearLayout dialogButtonsLayout = dialogLayout.findViewById(R.id.globalDialogButtonsLayout);
        Point sz = DisplayUtils.getScreenSize(activity);
        // Using the shorter screen side keeps the available width the same in portrait and
        // landscape.
        int displWidth = Math.min(sz.x, sz.y);
        int marginH = ViewUtils.dpToPx(25.0f, activity);
        int marginTotal = marginH * 2;
        marginTotal += resolveThemeDimension(activity, R.attr.dialogPreferredPadding);
        // Example: a 1080 px short side at density 3 gives 75 px of margin per side, 150 px in
        // total. Adding a 48 px theme padding leaves 1080 - 198 = 882 px for the buttons.
        int maxWidthAll = displWidth - marginTotal;
        HashMap<Integer, String> buttons = dialogData.getButtons();
        if (buttons != null && buttons.size() > 0 && dialogButtonsLayout != null) {
            int btnCount = buttons.size();
            int btnSpace = ViewUtils.dpToPx(10.0f, activity);
            // Each button first gets an equal share, for example 882 / 3 = 294 px; the integer
            // division drops the remainder.
            int maxWidthOne = maxWidthAll / buttons.size();
            ArrayList<TextView> allButtons = new ArrayList<>();
            int maxRequiredWidth = 0;
            // Buttons are added in the map's iteration order.
            for (Map.Entry<Integer, String> entry : buttons.entrySet()) {
                Integer key = entry.getKey();
                String value = entry.getValue();
                TextView button = new TextView(activity);
                Drawable background = ResourceUtils.getDrawable(activity, R.drawable.dialog_btn_rounded);
                if (background != null) {
                    DrawableHelper.setBackground(button, background);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionTextSize);
                    Drawable drawable = button.getBackground();
                    // The background is copied through its constant state and mutated so that
                    // colouring this button does not recolour the others that share the drawable.
                    // The cast requires a GradientDrawable.
                    Drawable.ConstantState constantState = drawable.getConstantState();
                    drawable = constantState.newDrawable();
                    drawable.mutate();
                    GradientDrawable dr = (GradientDrawable) drawable;
                    // The fill colour is chosen from the button key.
                    int color = MessageDialog.getButtonColor(key);
                    dr.setColor(color);
                    DrawableHelper.setBackground(button, drawable);
                }
                button.setGravity(Gravity.CENTER);
                int horizontalTextPaddingInPixels = ViewUtils.dpToPx(15.0f, activity);
                int verticalTextPaddingInPixels = ViewUtils.dpToPx(5.0f, activity);
                button.setText(value);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.setIncludeFontPadding(false);
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                // The key becomes the view id, which the click handler returns as the dialog
                // result.
                button.setId(key);
                button.setPadding(horizontalTextPaddingInPixels, verticalTextPaddingInPixels, horizontalTextPaddingInPixels, verticalTextPaddingInPixels);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each button starts at the equal share and is narrowed below if every label fits.
                btnParams.width = maxWidthOne;
                button.setLayoutParams(btnParams);
                // измеряем ширину, нужную кнопке
                button.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Tracks the widest label so that one width can suit all buttons.
                int buttonWidth = button.getMeasuredWidth();
                if (buttonWidth > maxRequiredWidth) {
                    maxRequiredWidth = buttonWidth;
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof TextView && dialogCallback != null) {
                            // The dialog is dismissed and forgotten before the listener runs, so
                            // no second -1 result is reported. The listener receives the key, and
                            // the state is cleared afterwards.
                            dismissDialog(activeDialog); // перед обработкой скрываем dialog
                            activeDialog = null;
                            dialogCallback.onDialogResult(dialogData, ((TextView) v).getId());
                            dialogData = null;
                            dialogCallback = null;
                        } else {
                            // Without a listener, a click just closes the dialog, as the close
                            // button does.
                            closeDialog();
                        }
                    }
                });
                dialogButtonsLayout.addView(button);
                allButtons.add(button);
            }

            // если всем кнопкам хватает места при равномерном разделении,
            //  сужаем их, а оставшееся место отдаем под воздушные отступы.
            if (maxRequiredWidth < maxWidthOne) {
                // Harmonic mean of the needed width and the equal share, which lands wider than
                // the widest label but narrower than the share. Example: needed 200 and share 400
                // give 2*200*400/600 = 266 px.
                int btnWidth = maxRequiredWidth * 2 * maxWidthOne / (maxRequiredWidth + maxWidthOne);
                // ширина одного воздушного отступа
                int emptySpace = (maxWidthAll - (btnWidth * allButtons.size())) / (allButtons.size() + 1);
                for (int ii=0; ii < allButtons.size(); ii++) {
                    TextView button = allButtons.get(ii);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
                    lp.width = btnWidth;
                    // воздушные отступы между кнопками делим пополам между соседями
                    int rightSpace = emptySpace/2;
                    int leftSpace = emptySpace-rightSpace;
                    // Outer buttons keep a full gap at the edge, and inner gaps are split between
                    // neighbours. For example, 89 becomes 45 on the left and 44 on the right, so
                    // two adjacent margins add up to one gap.
                    lp.setMargins((ii==0)? emptySpace : leftSpace, 0, (ii <buttons.size()-1)? rightSpace : emptySpace , 0);
                    button.setLayoutParams(lp);
                }
            }
        }

        dialogLayout.postInvalidate();

        Dialog dialog = DialogBuilder.create(activity, dialogLayout);
        // A transparent window background lets the nine-patch shapes define the visible outline.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches do not cancel the dialog; any cancel that still happens goes through
        // closeDialog and reports -1.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeDialog();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal from any path, including button clicks that bypass closeDialog,
                // releases the progress animations.
                releaseAnimations(progressViews, "da.onDismiss dialog");
                progressViews = null;
            }
        });
        dialog.show();
        // Recorded only after show, so that closeDialog can later dismiss it.
        activeDialog = dialog;
    }

    // visible = true: скрыть ссылку "Отправить отчет" и показать индикатор отправки; false - наоборот
    public static void setSendLogsVisible(boolean visible, TextView sendLogsView, RelativeLayout sendLogsLayout) {
        if (sendLogsView != null) {
            sendLogsView.setVisibility((visible)? View.GONE : View.VISIBLE);
        }
        if (sendLogsLayout != null) {
            sendLogsLayout.setVisibility((visible)? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded first so that finishActivity and onClick can finish this instance.
        activeActivity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        setTitle("");
        // The dialog is built only when a message was stored before the activity started;
        // otherwise this method shows nothing.
        if (dialogData != null) {
            builder.setTitle(dialogData.title);
            LayoutInflater inflater = getInflater(this);
            View dialogLayout = inflater.inflate(R.layout.activity_dialog_layout, null);
            builder.setView(dialogLayout);

            LinearLayout globalDialogTopLayout = dialogLayout.findViewById(R.id.globalDialogTopLayout);
            LinearLayout globalDialogTopCaptionLayout = dialogLayout.findViewById(R.id.globalDialogTopCaptionLayout);
            LinearLayout globalDialogMiddlePartLayout = dialogLayout.findViewById(R.id.globalDialogMiddlePartLayout);
            LinearLayout globalDialogBottomLayout = dialogLayout.findViewById(R.id.globalDialogBottomLayout);
            DrawableHelper.setBackground(globalDialogTopLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_top));
            int verticalPaddingInPixels = ViewUtils.dpToPx(15.0f, this);
            DrawableHelper.setBackground(globalDialogTopCaptionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_top_content));
            globalDialogTopCaptionLayout.setPadding(0,0,0,verticalPaddingInPixels);
            verticalPaddingInPixels = ViewUtils.dpToPx(15.0f, this);
            DrawableHelper.setBackground(globalDialogMiddlePartLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_bottom_content));
            globalDialogMiddlePartLayout.setPadding(verticalPaddingInPixels,0,verticalPaddingInPixels,0);
            DrawableHelper.setBackground(globalDialogBottomLayout, (NinePatchDrawable) ResourceUtils.getDrawable(this, R.mipmap.login_bottom));

            TextView globalDlgMsgText = dialogLayout.findViewById(R.id.globalDialogMsgText);
            if (globalDlgMsgText != null) {
                ViewUtils.applyTextStyle(globalDlgMsgText);
                globalDlgMsgText.setText(dialogData.message);
            }
            ImageButton globalDlgCaptionBtnClose = dialogLayout.findViewById(R.id.globalDialogCaptionBtnClose);
            // The close button and every added button route to this activity's onClick, which
            // tells them apart by view type.
            globalDlgCaptionBtnClose.setOnClickListener(this);

            LinearLayout modeButtons = dialogLayout.findViewById(R.id.globalDialogButtonsLayout);
            HashMap<Integer, String> buttons = dialogData.getButtons();
            if (buttons != null && modeButtons != null) {
                for (Map.Entry<Integer, String> entry : buttons.entrySet()) {
                    Integer key = entry.getKey();
                    String value = entry.getValue();
                    Button button = new Button(this);
                    LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Zero width with equal weight splits the row evenly between the buttons.
                    btnParams.weight = 1.0f;
                    btnParams.width = 0;
                    button.setLayoutParams(btnParams);
                    button.setText(value);
                    button.setId(key);
                    button.setOnClickListener(this);
                    modeButtons.addView(button);
                }
            }
            AlertDialog dialog = builder.create();
            // Shares activeDialog with the showDialog route, so closeDialog can dismiss this
            // dialog as well.
            activeDialog = dialog;
            // Cancelling counts as no choice: finishActivity reports -1 and finishes the activity.
            dialog.setOnCancelListener(this);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing activeActivity first stops a later finishActivity from finishing this destroyed
        // instance. Whichever dialog is recorded is then dismissed.
        activeActivity = null;
        dismissDialog(activeDialog);
        activeDialog = null;
        super.onDestroy();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finishActivity();
    }

    @Override
    public void onClick(View view) {
        // Only Button views carry a result key. The close ImageButton is not a Button, so it falls
        // through to finishActivity and reports -1. dialogData is left set on this route.
        if (view instanceof Button && dialogCallback != null) {
            dialogCallback.onDialogResult(dialogData, ((Button)view).getId());
            if (activeActivity != null) {
                activeActivity.finish();
                activeActivity = null;
            }
        } else {
            finishActivity();
        }
    }
}
