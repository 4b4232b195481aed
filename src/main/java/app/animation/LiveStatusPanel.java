package app.animation;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The "live status" panel of an element's messages page: a text that may be collapsed to a
 * height limit, with an arrow to expand or collapse it.
 */
public class LiveStatusPanel {

    /** What a render left: the panel expanded, or its text fits without collapsing. */
    public static class RenderResult {
        public boolean expanded;
        public boolean collapseRequired;
    }

    /**
     * Shows the text (hides the panel without one) in a panel of the given width; a text taller
     * than maxHeight is cut to it unless expanded, and the arrow then toggles through onToggle.
     */
    public static RenderResult render(ScrollView scroll, LinearLayout layout, TextView textView, RelativeLayout buttonLayout,
                                      ImageView button, SpannableStringBuilder text, boolean visible, int width,
                                      int maxHeight, int padding, boolean expanded, View.OnClickListener onToggle) {
        RenderResult result = new RenderResult();
        boolean show = visible && text != null && text.length() > 0 && layout != null && textView != null;
        if (layout != null) layout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            result.collapseRequired = true;
            return result;
        }
        layout.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        textView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width - 2 * padding, 1), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        boolean tall = maxHeight > 0 && textView.getMeasuredHeight() > maxHeight;
        result.collapseRequired = !tall;
        result.expanded = tall && expanded;
        if (scroll != null) {
            ViewGroup.LayoutParams lp = scroll.getLayoutParams();
            if (lp != null) {
                lp.height = tall && !result.expanded ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
                scroll.setLayoutParams(lp);
            }
        }
        if (buttonLayout != null) {
            buttonLayout.setVisibility(tall ? View.VISIBLE : View.GONE);
            buttonLayout.setOnClickListener(onToggle);
        }
        if (button != null) {
            button.setImageDrawable(ResourceUtils.getDrawable(result.expanded ? "@drawable;vmg_more_btn_up"
                    : "@drawable;vmg_more_btn_down"));
            button.setOnClickListener(onToggle);
        }
        return result;
    }
}
