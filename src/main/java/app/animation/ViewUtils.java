package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.about.FontSettings;
import ru.talvovan.app_288000040891.R;

/**
 * View helpers: dp and sp conversions, the app's font and text sizes on text views, view sizes
 * and text measurements. Sizes passed as float are in sp, sizes passed as int are in pixels.
 */
public class ViewUtils {
    /** Small text size in sp; labels next to icons use 1.5 times it. */
    public static float smallTextSize = 10f;
    /** Base text size in sp of plain captions. */
    public static float baseTextSize = 16f;

    /** Grey of secondary captions. */
    public static final int CAPTION_COLOR = Color.parseColor("#767676");

    private static DisplayMetrics metrics(Context context) {
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        return res.getDisplayMetrics();
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)));
    }

    /** Sp to pixels; a null context uses the system display metrics. */
    public static float spToPx(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(context));
    }

    public static float spToPx(float sp) {
        return spToPx(sp, null);
    }

    /** Sp to whole pixels. */
    public static int scaleTextSize(int sp) {
        return Math.round(spToPx(sp));
    }

    public static float pxToSp(float px, Context context) {
        return px / metrics(context).scaledDensity;
    }

    /** Puts the app's text font on a text view, or on every text view inside a group. */
    public static void applyTextStyle(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Typeface current = tv.getTypeface();
            tv.setTypeface(FontSettings.getTextFont(), current != null ? current.getStyle() : Typeface.NORMAL);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextStyle(group.getChildAt(i));
            }
        }
    }

    public static void applyTextStyle(View view, Context context) {
        applyTextStyle(view);
    }

    /** The app's text font and a text size in sp. */
    public static void applyTextStyle(TextView view, Context context, float sizeSp) {
        applyTextStyle(view);
        setTextSize(view, sizeSp);
    }

    /** Back to plain text: no bold or italic, no underline or strike-through, no shadow. */
    public static void resetTextState(TextView view) {
        if (view == null) return;
        view.setTypeface(Typeface.create(view.getTypeface(), Typeface.NORMAL));
        view.setPaintFlags(view.getPaintFlags() & ~(Paint.UNDERLINE_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG));
        view.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
    }

    public static void setFont(TextView view, Typeface font) {
        if (view != null && font != null) {
            view.setTypeface(font);
        }
    }

    /** Back to the system's default typeface. */
    public static void resetTypeface(TextView view, Context context) {
        if (view != null) {
            view.setTypeface(Typeface.DEFAULT);
        }
    }

    public static Typeface getTypeface(Context context) {
        return FontSettings.getTextFont();
    }

    public static void setTextSize(TextView view, float sizeSp) {
        if (view != null && sizeSp > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        }
    }

    public static void setTextSize(TextView view, int sizePx) {
        if (view != null && sizePx > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    public static void setTextSize(TextView view, Context context, float sizeSp) {
        setTextSize(view, sizeSp);
    }

    public static void setTextSizeRaw(TextView view, float sizePx) {
        if (view != null && sizePx > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        }
    }

    /** A size that is already in pixels when scaled is true, in sp otherwise. */
    public static void setScaledFontSize(TextView view, float size, boolean scaled) {
        if (scaled) {
            setTextSizeRaw(view, size);
        } else {
            setTextSize(view, size);
        }
    }

    /** Line spacing as a multiple of the text height; 0 or less keeps single spacing. */
    public static void setLineSpacingMultiplier(TextView view, Context context, float scale) {
        if (view != null) {
            view.setLineSpacing(0f, scale > 0 ? scale : 1f);
        }
    }

    /** Extra pixels between lines, keeping the multiplier. */
    public static void setLineSpacingExtra(TextView view, float extraPx) {
        if (view != null) {
            view.setLineSpacing(extraPx, view.getLineSpacingMultiplier());
        }
    }

    public static void setTextPadding(TextView view, Context context, int paddingPx) {
        if (view != null) {
            view.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        }
    }

    public static void applyTextColor(TextView view, Context context) {
        if (view != null) {
            view.setTextColor(CAPTION_COLOR);
        }
    }

    /** A soft dark shadow that keeps light text readable over pictures. */
    public static void applyShadow(TextView view, Context context) {
        if (view != null) {
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, metrics(context));
            view.setShadowLayer(radius, 0f, radius / 2f, Color.parseColor("#99000000"));
        }
    }

    /** The live-status line: app font in italic, caption grey. */
    public static void applyLiveStatusStyle(TextView view) {
        if (view != null) {
            view.setTypeface(FontSettings.getTextFont(), Typeface.ITALIC);
            view.setTextColor(CAPTION_COLOR);
        }
    }

    /** A counter badge text: bold and centred. */
    public static void styleCounter(TextView view, Context context) {
        if (view != null) {
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
            view.setGravity(Gravity.CENTER);
        }
    }

    /** Tints the icons of a menu in the app's primary colour. */
    public static void tintMenu(Menu menu, Context context) {
        if (menu == null || context == null) return;
        int color = context.getResources().getColor(R.color.colorPrimary);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }
        }
    }

    /** Makes a small view an easy touch target: clickable, focusable, at least 40 dp high. */
    public static void setupTouchTarget(View view) {
        if (view != null) {
            view.setClickable(true);
            view.setFocusable(true);
            view.setMinimumHeight(dpToPx(40f, view.getContext()));
        }
    }

    /** Sets the layout width and height in pixels, keeping the other layout parameters. */
    public static void setSize(View view, int widthPx, int heightPx) {
        if (view == null) return;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(widthPx, heightPx);
        } else {
            lp.width = widthPx;
            lp.height = heightPx;
        }
        view.setLayoutParams(lp);
    }

    /** Number of lines the text takes at the given width; one line for no width. */
    public static int countLines(CharSequence text, TextPaint paint, int widthPx) {
        if (text == null || text.length() == 0) return 0;
        if (widthPx <= 0) return 1;
        StaticLayout layout = new StaticLayout(text, paint, widthPx, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        return layout.getLineCount();
    }

    /** Width in pixels of the text laid out on one line. */
    public static int measureTextWidth(CharSequence text, TextPaint paint) {
        if (text == null) return 0;
        return (int) Math.ceil(Layout.getDesiredWidth(text, paint));
    }

    /** Lays the text out again after its spans or size changed. */
    public static void refreshTextLayout(TextView view) {
        if (view != null) {
            view.requestLayout();
            view.invalidate();
        }
    }
}
