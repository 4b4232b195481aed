package app.animation;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.HashMap;

import ru.talvovan.app_288000040891.utils.CameraUtils;

/**
 * Reads the images a camera or gallery request returned into a map of Uri -> file path (or the
 * picked document's name). parseResult returns how many it found, or a negative code that
 * getError turns into the text to show.
 */
public class ImagePicker {
    public static final int NO_DATA = -1;
    public static final int NO_CAMERA_FILE = -2;
    public static final int FAILED = -3;

    /**
     * For the camera (isCamera), the newest non-empty photo file CameraUtils made for fileCode; for
     * the gallery, the result's data Uri or its clip items.
     */
    public static int parseResult(Activity activity, HashMap<Object, String> images, Intent data, boolean isCamera,
                                  int fileCode) {
        if (activity == null || images == null) {
            return FAILED;
        }
        try {
            if (isCamera) {
                File photo = newestPhoto(fileCode);
                if (photo == null) {
                    return NO_CAMERA_FILE;
                }
                images.put(CameraUtils.getUriForFile(photo), photo.getAbsolutePath());
                return 1;
            }
            if (data == null) {
                return NO_DATA;
            }
            int found = 0;
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !images.containsKey(uri)) {
                    images.put(uri, describe(activity, uri));
                    found++;
                }
            }
            Uri uri = data.getData();
            if (uri != null && !images.containsKey(uri)) {
                images.put(uri, describe(activity, uri));
                found++;
            }
            return found > 0 ? found : NO_DATA;
        } catch (Exception e) {
            Logger.error("IMGPICK", "parseResult", e);
            return FAILED;
        }
    }

    /**
     * "" for a result of one image or more, else what went wrong.
     */
    public static String getError(int result) {
        if (result > 0) {
            return "";
        }
        switch (result) {
            case NO_CAMERA_FILE:
                return "Не найден снимок камеры";
            case NO_DATA:
                return "Изображение не выбрано";
            default:
                return "Не удалось получить изображение";
        }
    }

    /**
     * The newest non-empty file of the camera folder named for this code (CameraUtils names them
     * IMG_code_millis.jpg).
     */
    private static File newestPhoto(int fileCode) {
        File folder = CameraUtils.createImageFile(fileCode).getParentFile();
        File[] files = folder == null ? null : folder.listFiles();
        File newest = null;
        String prefix = "IMG_" + fileCode + "_";
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];
            if (f.getName().startsWith(prefix) && f.length() > 0
                    && (newest == null || f.getName().compareTo(newest.getName()) > 0)) {
                newest = f;
            }
        }
        return newest;
    }

    /**
     * A file Uri's path, else the document's display name, else the Uri's last segment.
     */
    private static String describe(Activity activity, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return uri.getPath();
        }
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Logger.warn("IMGPICK", "no name for " + uri + ": " + e);
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : uri.toString();
    }
}
