package app.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A job in three steps, like AsyncTask: onPreExecute runs on the calling (UI) thread inside
 * execute(), doInBackground on a worker thread, and onPostExecute back on the main thread,
 * always, so a subclass checks isActivityAvailable() there itself when it needs its screen.
 */
public abstract class BackgroundTask {
    private static final ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BackgroundTask");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Void doInBackground(Void... params);

    protected void onPostExecute(Void result) {
    }

    /**
     * Whether the screen the task reports to still exists; true unless a subclass knows better.
     */
    public boolean isActivityAvailable() {
        return true;
    }

    /**
     * An exception from doInBackground is logged and onPostExecute still runs.
     */
    public void execute(final Void... params) {
        onPreExecute();
        workers.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doInBackground(params);
                } catch (Exception e) {
                    Logger.error("BT", "doInBackground " + BackgroundTask.this, e);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(null);
                    }
                });
            }
        });
    }
}
