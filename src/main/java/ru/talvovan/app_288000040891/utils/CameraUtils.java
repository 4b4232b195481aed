package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * Files for photos taken with the camera app: they live in the cache folder "camera", which is
 * emptied at each start, and are shared with the camera through the app's FileProvider.
 */
public class CameraUtils {
    public static final String AUTHORITY = "ru.talvovan.app_288000040891.files";

    private static File folder() {
        Context context = ApplicationCustom.getContext();
        File dir = new File(context.getCacheDir(), "camera");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Deletes the photos left from an earlier run.
     */
    public static void init() {
        File[] old = folder().listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }
    }

    /**
     * A new, empty file for the photo of the given request code.
     */
    public static File createImageFile(int code) {
        return new File(folder(), String.format("IMG_%d_%d.jpg", code, System.currentTimeMillis()));
    }

    public static Uri getUriForFile(File file) {
        return FileProvider.getUriForFile(ApplicationCustom.getContext(), AUTHORITY, file);
    }
}
