package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A message text that ends with a small postfix (the time, in its own size and colour) and a
 * status icon (sent, delivered, or the sending icon while sending). resetLayout takes the current
 * text as the message text; showPostfix shows it with the postfix appended.
 */
public class TextViewWithPostfix extends TextView {
    private CharSequence baseText = "";
    private CharSequence postfixText;
    private int postfixTextSize = 0;
    private int postfixTextColor = Color.GRAY;
    private Drawable statusIcon;
    private Drawable sendingIcon;
    private boolean sending;
    private int maxAvailableWidth = 0;
    private int moreBtnSize = 0;
    private Object msgItem;

    public TextViewWithPostfix(Context context) {
        super(context);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithPostfix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Takes the current text as the message text and drops the postfix and icons. */
    public void resetLayout() {
        baseText = getText() != null ? getText() : "";
        postfixText = null;
        statusIcon = null;
        sendingIcon = null;
        sending = false;
    }

    /** The widest the text may be, in pixels; the more-button size is kept free of it. */
    public void setMaxAvailableWidth(int widthPx) {
        maxAvailableWidth = widthPx;
        applyMaxWidth();
    }

    /** Pixels kept free at the end of the lines for the more button. */
    public void setMoreBtnSize(int sizePx) {
        moreBtnSize = Math.max(0, sizePx);
        applyMaxWidth();
    }

    private void applyMaxWidth() {
        if (maxAvailableWidth > 0) {
            setMaxWidth(Math.max(1, maxAvailableWidth - moreBtnSize));
        }
    }

    /** The message this text shows. */
    public void setCorrespondingMsgItem(Object item) {
        msgItem = item;
    }

    /** Postfix size in pixels. */
    public void setPostfixTextSize(int sizePx) {
        postfixTextSize = sizePx;
    }

    /** Postfix colour, "#RRGGBB". */
    public void setPostfixTextColor(String color) {
        try {
            postfixTextColor = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            postfixTextColor = Color.GRAY;
        }
    }

    public void setPostfixText(CharSequence text) {
        postfixText = text;
    }

    /** Icons with their bounds set; the sending icon is shown instead while sending. */
    public void setStatusIcons(Drawable status, int widthPx, int heightPx, Drawable sendingDrawable, boolean isSending) {
        statusIcon = status;
        sendingIcon = sendingDrawable;
        sending = isSending;
        for (Drawable d : new Drawable[]{statusIcon, sendingIcon}) {
            if (d != null && d.getBounds().isEmpty() && widthPx > 0 && heightPx > 0) {
                d.setBounds(0, 0, widthPx, heightPx);
            }
        }
    }

    /** Leaves the message text without postfix and icon. */
    public void hidePostfix() {
        postfixText = null;
        statusIcon = null;
        sendingIcon = null;
        sending = false;
    }

    /** Shows the message text followed by the postfix and the status icon, if set. */
    public void showPostfix() {
        SpannableStringBuilder sb = new SpannableStringBuilder(baseText);
        if (postfixText != null && postfixText.length() > 0) {
            int start = sb.length();
            sb.append(postfixText);
            if (postfixTextSize > 0) {
                sb.setSpan(new AbsoluteSizeSpan(postfixTextSize), start, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            sb.setSpan(new ForegroundColorSpan(postfixTextColor), start, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        Drawable icon = sending && sendingIcon != null ? sendingIcon : statusIcon;
        if (icon != null) {
            sb.append(" ");
            int start = sb.length();
            sb.append("\uFFFC");
            sb.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(sb, BufferType.SPANNABLE);
    }
}
