/*
 * Records an uncaught exception in an appended crash.log and in the Logger, then passes it on. The
 * constructor reads the current default handler as previous, so an instance must be created before
 * it is set as the default, or it would chain to itself.
 */
package common;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

import app.animation.Logger;

/**
 * Writes an uncaught exception to crash.log in the app's files, then hands it to the handler
 * that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String FILE_NAME = "crash.log";
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Appends (the true flag) and swallows any write failure so that the logging and chaining
        // below still run.
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(context.getFilesDir(), FILE_NAME), true))) {
            out.println(new Date() + " " + thread.getName());
            e.printStackTrace(out);
        } catch (Exception ignored) {
        }
        Logger.error("CRASH", "uncaught in " + thread.getName(), e);
        // Passing the exception on lets the earlier handler's crash handling proceed; with none,
        // it stops here.
        if (previous != null) previous.uncaughtException(thread, e);
    }
}
