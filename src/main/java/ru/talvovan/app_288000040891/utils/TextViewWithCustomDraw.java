/*
 * Subclasses TextView without adding anything: its three constructors pass context, attributes and
 * default style straight to TextView, so it inflates and behaves like a plain TextView.
 */
package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view of the About screen.
 */
public class TextViewWithCustomDraw extends TextView {
    public TextViewWithCustomDraw(Context context) {
        super(context);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithCustomDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
