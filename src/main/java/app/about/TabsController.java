package app.about;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.animation.Logger;
import app.tabs.TabViewFactory;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * A row of custom tabs in a horizontal scroller: each tab is a view made by a TabViewFactory and
 * tagged with its name. A tap selects the tab (selected colour behind it, the normal colour behind
 * the others) and then passes the tap to the tab's listener. Mode 1 stretches the tabs to fill
 * the scroller's width when they fit; other modes keep their measured widths.
 */
public class TabsController {
    private String tag = "";
    private BaseActivity activity;
    private LinearLayout container;
    private HorizontalScrollView scroll;
    private int mode;
    private int selectedColor;
    private int normalColor;
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<View> views = new ArrayList<>();
    private int current = -1;

    public void init(String tag, BaseActivity activity, LinearLayout container, HorizontalScrollView scroll, int mode,
                     int selectedColor, int normalColor) {
        this.tag = tag;
        this.activity = activity;
        this.container = container;
        this.scroll = scroll;
        this.mode = mode;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        keys.clear();
        views.clear();
        current = -1;
        if (container != null) container.removeAllViews();
    }

    public void addTab(String name, View.OnClickListener listener, TabViewFactory factory) {
        addTab(name, listener, factory, true, true);
    }

    /**
     * enabled = false shows the tab but ignores taps on it; bright is handed to the factory.
     */
    public void addTab(final String name, final View.OnClickListener listener, TabViewFactory factory, boolean enabled,
                       boolean bright) {
        if (factory == null || container == null || !BaseActivity.isAlive(activity)) {
            Logger.warn("TABS", tag + " addTab " + name + " !!! not ready !!!");
            return;
        }
        View view = factory.createTabView(name, bright);
        if (view == null) return;
        view.setTag(name);
        view.setEnabled(enabled);
        view.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectKey(name);
                if (listener != null) listener.onClick(v);
            }
        } : null);
        keys.add(name);
        views.add(view);
        container.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        paint();
    }

    /**
     * Recomputes the tab widths: in mode 1 tabs that fit share the scroller's width by their
     * measured widths; otherwise (or when they do not fit) each keeps its own width.
     */
    public void invalidate() {
        if (container == null) return;
        int total = 0;
        int[] need = new int[views.size()];
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            need[i] = v.getMeasuredWidth();
            total += need[i];
        }
        int width = scroll != null && scroll.getWidth() > 0 ? scroll.getWidth() : activity.getScreenSize().x;
        boolean stretch = mode == 1 && total > 0 && total <= width;
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            lp.width = stretch ? (int) ((long) need[i] * width / total) : ViewGroup.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(lp);
        }
        container.requestLayout();
    }

    /**
     * Marks the tab at this position selected and scrolls it into view; taps are not replayed.
     */
    public void select(int index) {
        if (index < 0 || index >= views.size()) return;
        current = index;
        paint();
        final View v = views.get(index);
        if (scroll != null) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.smoothScrollTo(v.getLeft(), 0);
                }
            });
        }
    }

    public void selectKey(String name) {
        select(keys.indexOf(name));
    }

    public String getCurrentKey() {
        return current >= 0 && current < keys.size() ? keys.get(current) : null;
    }

    public View viewAt(int index) {
        return index >= 0 && index < views.size() ? views.get(index) : null;
    }

    private void paint() {
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setBackgroundColor(i == current ? selectedColor : normalColor);
        }
    }
}
