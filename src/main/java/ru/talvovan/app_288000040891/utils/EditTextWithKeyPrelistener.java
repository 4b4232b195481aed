package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * An edit field that tells a listener about keys before the input method sees them (such as Back
 * while the keyboard is shown) and that can highlight search matches: the occurrences of the
 * search string at the given positions. The positions list is the caller's and may change in
 * place; it is read under its own lock.
 */
public class EditTextWithKeyPrelistener extends EditText {
    public interface KeyPreListener {
        /** True when the key is handled. */
        boolean onKeyPre(EditText editText, int keyCode, KeyEvent event);
    }

    private static final int HIGHLIGHT_COLOR = Color.parseColor("#FFE066");

    private KeyPreListener keyPreListener;
    private ArrayList<Integer> searchPositions;
    private String searchStr;
    private boolean showSelection;
    private final Paint highlightPaint = new Paint();
    private final Path highlightPath = new Path();

    public EditTextWithKeyPrelistener(Context context) {
        super(context);
        init();
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithKeyPrelistener(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        highlightPaint.setColor(HIGHLIGHT_COLOR);
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    public void setOnKeyPreListener(KeyPreListener listener) {
        keyPreListener = listener;
    }

    public void setSearchPositions(ArrayList<Integer> positions) {
        searchPositions = positions;
        invalidate();
    }

    public void setSearchStr(String str) {
        searchStr = str;
        invalidate();
    }

    public void setShowSelection(boolean show) {
        showSelection = show;
        invalidate();
    }

    /** Redraws the highlight after the text or the positions changed. */
    public void updateHighlight() {
        invalidate();
    }

    /**
     * The vertical scroll offset that brings the line holding the character to the top: the
     * field's top plus the line's top, in pixels. -1 while the text is not laid out.
     */
    public int scrollOffsetOf(int charIndex) {
        Layout layout = getLayout();
        if (layout == null || charIndex < 0) return -1;
        int line = layout.getLineForOffset(Math.min(charIndex, getText().length()));
        return getTop() + getTotalPaddingTop() + layout.getLineTop(line);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyPreListener != null && keyPreListener.onKeyPre(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        ArrayList<Integer> positions = searchPositions;
        if (showSelection && layout != null && positions != null && searchStr != null && searchStr.length() > 0) {
            int textLength = getText().length();
            canvas.save();
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            synchronized (positions) {
                for (Integer start : positions) {
                    if (start == null || start < 0 || start >= textLength) continue;
                    int end = Math.min(textLength, start + searchStr.length());
                    highlightPath.reset();
                    layout.getSelectionPath(start, end, highlightPath);
                    canvas.drawPath(highlightPath, highlightPaint);
                }
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}
