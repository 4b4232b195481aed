package app.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Drawables made from pictures.
 */
public class DrawableUtils {
    /**
     * The avatar picture at url; until it has loaded (or without url) the empty avatar "empty_source".
     */
    public static Drawable getAvatar(String url) {
        Bitmap bitmap = BitmapLoader.load(null, url);
        if (bitmap != null) {
            return new BitmapDrawable(ResourceUtils.getResources(), bitmap);
        }
        return ResourceUtils.getDrawable("@drawable;empty_source");
    }
}
