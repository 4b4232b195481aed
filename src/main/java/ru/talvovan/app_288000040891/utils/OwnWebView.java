package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view for web apps and the home page (its controller sets it up).
 */
public class OwnWebView extends WebView {
    public OwnWebView(Context context) {
        super(context);
    }

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OwnWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
