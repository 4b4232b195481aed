package app.about;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Plain drawables made in code: a solid colour fill and a rounded badge with a border.
 */
public class DrawableFactory {
    /** Fills its bounds with one colour. */
    public static class SolidColorDrawable extends ColorDrawable {
        public SolidColorDrawable(int color) {
            super(color);
        }

        /** A colour written "#RRGGBB" or "#AARRGGBB". */
        public SolidColorDrawable(String color) {
            super(Color.parseColor(color));
        }
    }

    /** A pill-shaped badge (ends fully rounded) with a border of borderWidth pixels. */
    public static class RoundedDrawable extends GradientDrawable {
        public RoundedDrawable(int backColor, int borderColor, int borderWidth) {
            setShape(GradientDrawable.RECTANGLE);
            setColor(backColor);
            setStroke(borderWidth, borderColor);
        }

        @Override
        protected void onBoundsChange(Rect r) {
            super.onBoundsChange(r);
            setCornerRadius(Math.min(r.width(), r.height()) / 2f);
        }
    }
}
