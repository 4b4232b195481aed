package app.provider;

import android.graphics.Point;

/**
 * Gives a controller the size of the screen its host activity shows on.
 */
public interface DisplayProvider {
    Point getDisplaySize();
}
