package app.about;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.animation.AppSettings;
import app.animation.ImageViewer;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.text.StringUtils;
import core.ServiceManager;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * The home tab's links panel: the home page's title and info text over its picture, and its
 * links, each opened through the app's link router. The content is the one the server gave
 * (kept in the settings by ServiceManager.syncHomepage, which initLinks asks for).
 */
public class LinksController {
    /** How many links the panel shows. */
    public int linkCount = 0;

    private BaseActivity activity;
    private LinearLayout panel;
    private ScrollView scrollView;
    private LinearLayout innerLayout;
    private LinearLayout linksLayout;
    private boolean loading = false;

    /**
     * Takes the panel's views, shows the stored home page and fetches the current one.
     */
    public void initLinks(BaseActivity activity, LinearLayout panel, ScrollView scrollView, LinearLayout innerLayout,
                          LinearLayout linksLayout) {
        this.activity = activity;
        this.panel = panel;
        this.scrollView = scrollView;
        this.innerLayout = innerLayout;
        this.linksLayout = linksLayout;
        clear();
        ServiceManager.post(new Runnable() {
            @Override
            public void run() {
                ServiceManager.syncHomepage();
            }
        });
    }

    /**
     * Drops the rows shown and builds them again from the stored home page.
     */
    public void clear() {
        if (linksLayout == null || activity == null) return;
        linksLayout.removeAllViews();
        linkCount = 0;
        int color = parseColor(AppSettings.getString("home_font_color", ""));
        AppSettings.SessionState session = AppSettings.getSession();
        addText(session != null ? session.getTitle() : "", color, FontSettings.getTitleTextSize(), true);
        addText(AppSettings.getString("home_info", ""), color, FontSettings.getTextSize(), false);
        try {
            JSONArray links = new JSONArray(AppSettings.getString("home_links", "[]"));
            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                addLink(link.optString("title"), link.optString("url"), color);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        setLoading(loading);
        if (scrollView != null) scrollView.scrollTo(0, 0);
        // the launcher's options follow the stored home page (its settings entry for admins)
        activity.invalidateOptionsMenu();
    }

    private static int parseColor(String hex) {
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    private TextView addText(String text, int color, float size, boolean bold) {
        if (StringUtils.isEmpty(text)) return null;
        TextView view = new TextView(activity);
        ViewUtils.applyTextStyle(view, activity);
        ViewUtils.setTextSize(view, size);
        if (bold) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setTextColor(color);
        view.setText(text);
        int pad = ViewUtils.dpToPx(8f, activity);
        view.setPadding(0, pad, 0, pad);
        linksLayout.addView(view);
        return view;
    }

    private void addLink(final String title, final String url, int color) {
        if (StringUtils.isEmpty(url)) return;
        TextView view = addText(StringUtils.orDefault(title, url), color, FontSettings.getMainTextSize(), false);
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        view.setTag(url);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading && BaseActivity.isAlive(activity)) ImageViewer.open(StringUtils.completeUrl(url), activity, v, -1, -1, false);
            }
        });
        linkCount++;
    }

    /**
     * The home page's picture behind the panel; null removes it.
     */
    public void setImage(Bitmap bitmap) {
        if (innerLayout == null) return;
        innerLayout.setBackground(bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap));
    }

    /**
     * While loading, the links are dimmed and do not open.
     */
    public void setLoading(boolean on) {
        loading = on;
        if (linksLayout == null) return;
        for (int i = 0; i < linksLayout.getChildCount(); i++) {
            View child = linksLayout.getChildAt(i);
            if (child.getTag() instanceof String) child.setAlpha(on ? 0.5f : 1f);
        }
        if (panel != null) panel.setEnabled(!on);
    }
}
