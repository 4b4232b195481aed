package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A FlowLayout for attachment panels whose number of rows the caller fixes (setMaxLinesCount),
 * with its rows kept apart by setVerticalOffset.
 */
public class FixedLineNumberLayout extends FlowLayout {
    public FixedLineNumberLayout(Context context) {
        super(context);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedLineNumberLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
