package app.animation;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets view backgrounds; an animated drawable is started once it is set.
 */
public class DrawableHelper {
    /** A null drawable removes the background. */
    public static void setBackground(View view, Drawable drawable) {
        if (view == null) return;
        view.setBackground(drawable);
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }
}
