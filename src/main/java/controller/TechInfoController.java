/*
 * Fills a tech info screen with the server host, the connection state, the account and the build,
 * and handles taps on its other rows. bindViews styles the rows it is given, skipping null ones,
 * and makes every row except the server text clickable, with onClick telling them apart by
 * identity. A screenshot is drawn and encoded on the UI thread, then sent in a BackgroundTask.
 * Clearing the settings needs a confirm dialog and then refreshes the server info.
 */
package controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;


import java.io.ByteArrayOutputStream;

import app.animation.AuthState;
import app.animation.BackgroundTask;
import app.animation.Logger;
import app.animation.ViewUtils;
import app.build.BuildFlavor;
import core.ServiceManager;
import helpers.ReportSender;
import ru.talvovan.app_288000040891.BaseActivity;
import ru.talvovan.app_288000040891.DialogActivity;
import ru.talvovan.app_288000040891.IniContentsActivity;
import ru.talvovan.app_288000040891.utils.MessageDialog;

/**
 * The tech info screen: shows the server the app talks to and the build, sends the log or a
 * screenshot of the screen to the server (action=report), clears the ini settings after a
 * confirm, and its font-test row asks the owner (Listener.onOpen) to open the debug menu.
 */
public class TechInfoController implements View.OnClickListener {

    public interface Listener {
        void onOpen();
    }

    private final BaseActivity activity;
    private final Listener listener;
    private TextView serverText;
    private TextView sendLogText;
    private TextView sendScreenshotText;
    private TextView clearIniText;
    private TextView fontTestText;

    public TechInfoController(BaseActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void bindViews(TextView serverText, TextView sendLogText, TextView sendScreenshotText, TextView clearIniText,
                          TextView fontTestText) {
        this.serverText = serverText;
        this.sendLogText = sendLogText;
        this.sendScreenshotText = sendScreenshotText;
        this.clearIniText = clearIniText;
        this.fontTestText = fontTestText;
        // Any row may be null; a null row is skipped, both for styling and for the click listener.
        for (TextView row : new TextView[]{serverText, sendLogText, sendScreenshotText, clearIniText, fontTestText}) {
            if (row != null) {
                ViewUtils.applyTextStyle(row, activity);
                // The server row is only informative, so it gets no click listener.
                if (row != serverText) {
                    row.setOnClickListener(this);
                }
            }
        }
        showServerInfo();
    }

    /**
     * The server's host, the connection state, the account and the build.
     */
    private void showServerInfo() {
        if (serverText == null) {
            return;
        }
        String host = BuildFlavor.getServerHost();
        // When not connected, the state includes ServiceManager's last error text in brackets.
        String state = ServiceManager.isActive() ? "подключено" : "нет соединения (" + ServiceManager.getLastError() + ")";
        // An empty host is shown as "не задан".
        serverText.setText(String.format("Сервер: %s\nСостояние: %s\nУчётная запись: %s\nВерсия: %s, сборка %d",
                host.length() > 0 ? host : "не задан", state, AuthState.getEmail(), BuildFlavor.getVersionName(),
                BuildFlavor.getBuildNumber()));
    }

    @Override
    public void onClick(View v) {
        if (v == sendLogText) {
            ReportSender.send(activity, activity.getLogTag() + ">send_log", "лога", false, null, null);
        } else if (v == sendScreenshotText) {
            sendScreenshot();
        } else if (v == clearIniText) {
            confirmClearIni();
        } else if (v == fontTestText && listener != null) {
            listener.onOpen();
        }
    }

    /**
     * Draws the screen into a PNG and sends it with the screen's log tag.
     */
    private void sendScreenshot() {
        final String image;
        try {
            View root = activity.getWindow().getDecorView();
            int w = root.getWidth();
            int h = root.getHeight();
            // A window that has not been laid out yet has a zero size, and Bitmap.createBitmap
            // would throw. It is therefore measured and laid out at the screen size first.
            if (w <= 0 || h <= 0) {
                w = activity.getScreenSize().x;
                h = activity.getScreenSize().y;
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, w, h);
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP gives a single line with no line breaks, which is sent as a request
            // parameter.
            image = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.logException(e);
            Toast.makeText(activity, "Не удалось снять экран", Toast.LENGTH_SHORT).show();
            return;
        }
        final String info = activity.getLogTag() + ">screenshot";
        new BackgroundTask() {
            // Set on the background thread and read in onPostExecute, which runs after
            // doInBackground.
            private boolean sent = false;

            @Override
            protected Void doInBackground(Void... params) {
                sent = ServiceManager.request("report", "info", info, "screenshot", image) != null;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The toast is skipped if the activity is no longer alive when the answer arrives.
                if (BaseActivity.isAlive(activity)) {
                    Toast.makeText(activity, sent ? "Снимок экрана отправлен" : "Не удалась отправка снимка экрана",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private void confirmClearIni() {
        MessageDialog dialog = new MessageDialog("Настройки",
                "Сбросить все настройки приложения? Учётная запись и адрес сервера сохранятся.",
                MessageDialog.BUTTON_YES, MessageDialog.BUTTON_NO);
        DialogActivity.showDialog(activity, dialog, new MessageDialog.AlertDialogListener() {
            @Override
            public void onDialogResult(MessageDialog d, int button) {
                if (button == MessageDialog.BUTTON_YES) {
                    // The number of cleared entries returned by clearSettings is logged.
                    int cleared = IniContentsActivity.clearSettings(activity);
                    Logger.info("TIC", "ini cleared: " + cleared);
                    Toast.makeText(activity, "Настройки сброшены", Toast.LENGTH_SHORT).show();
                    // The info is redrawn, because the cleared settings may change what it shows.
                    showServerInfo();
                }
            }
        }, false);
    }
}
