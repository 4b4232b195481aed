package app.animation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.about.WebDavPublicFilesController;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * Opens the links and pictures a user taps: saved pictures in the system viewer, links to a folder
 * or file of a WebDAV server of the settings in the public files screen, other links through the
 * app's link router (in-app sections, web apps or the browser).
 */
public class ImageViewer {
    private static PopupWindow preview;

    /**
     * Opens the url. The anchor and x, y (screen point of the tap, -1 when unknown) are not needed
     * to open; fromPush is passed on to the link router.
     */
    public static void open(String url, Context context, View anchor, int x, int y, boolean fromPush) {
        if (url == null || url.trim().length() == 0 || context == null) return;
        String u = url.trim();
        if (u.startsWith("file:") || u.startsWith("content:") || u.startsWith("/")) {
            Uri uri = u.startsWith("/") ? Uri.fromFile(new java.io.File(u)) : Uri.parse(u);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startView(context, intent);
            } catch (RuntimeException e) {
                // A file link may not be passed to another app on newer Android versions.
                Logger.logException(e);
            }
            return;
        }
        Intent files = WebDavPublicFilesController.buildIntent(context, u);
        if (files != null) {
            BaseActivity.launchActivity(context, files, "imageviewer:webdav");
            return;
        }
        if (context instanceof BaseActivity && InnerLinkRouter.processUrl(u, (BaseActivity) context, fromPush) > 0) {
            return;
        }
        startView(context, new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
    }

    /**
     * A long press on a link: a small popup with the link at the tap point; tapping it opens the
     * link.
     */
    public static void showPreview(final String url, final Context context, View anchor, int x, int y) {
        if (url == null || url.length() == 0 || !(context instanceof Activity)) return;
        if (preview != null && preview.isShowing()) {
            preview.dismiss();
        }
        TextView text = new TextView(context);
        int pad = ViewUtils.dpToPx(10f, context);
        text.setPadding(pad, pad, pad, pad);
        text.setText(url);
        text.setTextColor(Color.parseColor("#002880"));
        text.setBackgroundColor(Color.WHITE);
        ViewUtils.applyTextStyle(text);
        ViewUtils.setTextSize(text, app.about.FontSettings.getSmallSize());
        final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                open(url, context, null, -1, -1, false);
            }
        });
        preview = popup;
        View parent = anchor != null ? anchor : ((Activity) context).getWindow().getDecorView();
        if (x >= 0 && y >= 0) {
            popup.showAtLocation(parent, Gravity.TOP | Gravity.START, x, y);
        } else {
            popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    private static void startView(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logException(e);
        }
    }
}
