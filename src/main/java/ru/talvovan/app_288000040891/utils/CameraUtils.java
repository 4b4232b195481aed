package ru.talvovan.app_288000040891.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.BaseActivity;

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

    /** Request codes of takePhoto (ImagePicker.parseResult finds the photo by it). */
    public static final int REQUEST_CAMERA = 12;

    /**
     * Opens the camera app (chooser titled title) to take a photo into a new file of request 12.
     */
    public static boolean takePhoto(BaseActivity activity, String logTag, String title) {
        if (activity == null) return false;
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(createImageFile(REQUEST_CAMERA)));
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return BaseActivity.startActivityForResultSafe(activity, Intent.createChooser(capture, title), REQUEST_CAMERA,
                logTag + ":camera");
    }

    /**
     * Opens the gallery to pick a picture; the result comes with requestCode.
     */
    public static boolean pickImage(BaseActivity activity, int requestCode, String logTag) {
        if (activity == null) return false;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        return BaseActivity.startActivityForResultSafe(activity, pick, requestCode, logTag + ":gallery");
    }
}
