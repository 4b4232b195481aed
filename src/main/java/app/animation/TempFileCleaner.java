package app.animation;

import android.content.Context;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * Removes the temporary files an operation leaves in the app's cache directory. begin(tag) opens
 * a scope on the calling thread and end() closes the innermost one, deleting the cache files
 * written since it began; clean(tag) closes every scope still open under that tag (for example
 * when its screen pauses) the same way.
 */
public class TempFileCleaner {
    private static class Scope {
        final String tag;
        final long startMillis;

        Scope(String tag, long startMillis) {
            this.tag = tag;
            this.startMillis = startMillis;
        }
    }

    private static final ThreadLocal<ArrayDeque<Scope>> threadScopes = new ThreadLocal<ArrayDeque<Scope>>() {
        @Override
        protected ArrayDeque<Scope> initialValue() {
            return new ArrayDeque<>();
        }
    };
    private static final ArrayList<Scope> openScopes = new ArrayList<>();

    public static void begin(String tag) {
        // File times have a one-second resolution on some file systems.
        Scope scope = new Scope(tag, System.currentTimeMillis() / 1000L * 1000L);
        threadScopes.get().push(scope);
        synchronized (openScopes) {
            openScopes.add(scope);
        }
    }

    /**
     * Does nothing when this thread has no open scope, or when clean() already closed it.
     */
    public static void end() {
        Scope scope = threadScopes.get().poll();
        if (scope == null) {
            return;
        }
        boolean wasOpen;
        synchronized (openScopes) {
            wasOpen = openScopes.remove(scope);
        }
        if (wasOpen) {
            deleteSince(scope);
        }
    }

    public static void clean(String tag) {
        if (tag == null) {
            return;
        }
        ArrayList<Scope> closed = new ArrayList<>();
        synchronized (openScopes) {
            Iterator<Scope> it = openScopes.iterator();
            while (it.hasNext()) {
                Scope scope = it.next();
                if (tag.equals(scope.tag)) {
                    it.remove();
                    closed.add(scope);
                }
            }
        }
        for (Scope scope : closed) {
            deleteSince(scope);
        }
    }

    private static void deleteSince(Scope scope) {
        Context context = ApplicationCustom.getContext();
        File dir = context != null ? context.getCacheDir() : null;
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        int deleted = 0;
        for (File file : files) {
            if (file.isFile() && file.lastModified() >= scope.startMillis && file.delete()) {
                deleted++;
            }
        }
        if (deleted > 0) {
            Logger.debug("TFC", String.format("%s: %d temporary file(s) removed", scope.tag, deleted));
        }
    }
}
