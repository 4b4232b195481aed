package app.animation;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import app.build.BuildFlavor;
import app.text.StringUtils;
import core.ServiceManager;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * Asks the server for the latest version of the app (action=version) and keeps the answer. A run
 * started after init(screen) also installs: when the answer names a newer build with a download
 * address, that address is opened from the screen.
 */
public class UpdateChecker extends BackgroundTask {
    private static volatile int latestVersionCode = -1;
    private static volatile boolean important = false;
    private static volatile boolean running = false;
    private static volatile String latestVersionName = "";
    private static volatile String downloadUrl = "";
    private static BaseActivity screen = null;

    /**
     * The screen that shows the result of the next check.
     */
    public static void init(BaseActivity activity) {
        screen = activity;
    }

    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    public boolean isActivityAvailable() {
        return BaseActivity.isAlive(screen);
    }

    @Override
    protected Void doInBackground(Void... params) {
        JSONObject answer = ServiceManager.request("version");
        if (answer != null) {
            latestVersionCode = answer.optInt("version_code", -1);
            important = answer.optBoolean("important");
            latestVersionName = answer.optString("version_name", "");
            String url = answer.optString("url", "");
            downloadUrl = url.length() > 0 && getUpdateCount() > 0 ? StringUtils.completeUrl(url) : "";
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        running = false;
        BaseActivity installFrom = screen;
        screen = null;
        if (downloadUrl.length() > 0 && BaseActivity.isAlive(installFrom)) {
            Intent download = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            BaseActivity.launchActivity(installFrom, download, "update:download");
        }
        ActivityMessenger.send(3, 7, 0, null);
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * The server's latest version code, -1 before a check answered.
     */
    public static int getLatestVersionCode() {
        return latestVersionCode;
    }

    /**
     * The name of the server's latest version ("" before a check answered).
     */
    public static String getLatestVersionName() {
        return latestVersionName;
    }

    /**
     * Where the newer build can be downloaded, "" when no newer build or no address is known.
     */
    public static String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * 1 when a newer version than this build is known, else 0.
     */
    public static int getUpdateCount() {
        return latestVersionCode > BuildFlavor.getBuildNumber() ? 1 : 0;
    }

    /**
     * -1 not checked yet, 0 up to date, 1 an update exists, 2 an important update exists.
     */
    public static int getUpdateState() {
        if (latestVersionCode < 0) return -1;
        if (getUpdateCount() == 0) return 0;
        return important ? 2 : 1;
    }
}
