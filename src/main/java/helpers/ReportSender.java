/*
 * Each call runs one background task: the pre-step runs the start callback, the background step
 * reads the kept crash log as UTF-8 text and posts it with the info through
 * ServiceManager.request, and the post step shows a result toast unless silent, then runs the end
 * callback.
 */
package helpers;

import android.app.Activity;
import android.widget.Toast;


import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.animation.BackgroundTask;
import app.animation.Logger;
import common.CrashHandler;
import core.ServiceManager;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * Sends a problem report to the server (action=report): where it happened, and the crash log the
 * app kept. onStart runs before sending and onEnd after the answer, both on the UI thread.
 */
public class ReportSender {

    public static void send(final Activity activity, final String info, final String caption, final boolean silent,
                            final Runnable onStart, final Runnable onEnd) {
        new BackgroundTask() {
            // Written in doInBackground and read in onPostExecute; stays false unless the request
            // returns a non-null answer.
            private boolean sent = false;

            @Override
            protected void onPreExecute() {
                if (onStart != null) onStart.run();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Stays empty when there is no crash file or reading fails, so the report still
                // goes out without a log.
                String log = "";
                try {
                    File crash = new File(activity.getFilesDir(), CrashHandler.FILE_NAME);
                    if (crash.exists()) log = new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Logger.logException(e);
                }
                sent = ServiceManager.request("report", "info", info, "log", log) != null;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The toast is skipped when BaseActivity.isAlive rejects the activity, but onEnd
                // still runs.
                if (!silent && BaseActivity.isAlive(activity)) {
                    Toast.makeText(activity, (sent ? "Отправка " : "Не удалась отправка ") + caption, Toast.LENGTH_SHORT).show();
                }
                if (onEnd != null) onEnd.run();
            }
        }.execute();
    }
}
