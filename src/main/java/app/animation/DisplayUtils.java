package app.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The display's size, and image re-encoding to a bounded size.
 */
public class DisplayUtils {
    /** Width (x) and height (y) of the display in pixels. */
    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Decodes the image, scales it down so its longer side is at most maxSide pixels (keeping its
     * proportions) and encodes it again in the given format. Null when the stream is no image.
     */
    public static InputStream compressImage(InputStream in, int maxSide, Bitmap.CompressFormat format) {
        if (in == null) return null;
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longer = Math.max(w, h);
        if (maxSide > 0 && longer > maxSide) {
            float k = maxSide / (float) longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format != null ? format : Bitmap.CompressFormat.JPEG, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
