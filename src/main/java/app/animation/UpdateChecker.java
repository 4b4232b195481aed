package app.animation;

import org.json.JSONObject;

import app.build.BuildFlavor;
import core.ServiceManager;
import ru.talvovan.app_288000040891.BaseActivity;

/**
 * Asks the server for the latest version of the app (action=version) and keeps the answer.
 */
public class UpdateChecker extends BackgroundTask {
    private static volatile int latestVersionCode = -1;
    private static volatile boolean important = false;
    private static volatile boolean running = false;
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
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        running = false;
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
