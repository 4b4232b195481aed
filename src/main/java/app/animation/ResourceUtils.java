package app.animation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import startup.AppInit;

/**
 * Resources of the app: drawables by id or by spec, colours, the base icon size.
 * <p>
 * A drawable spec is "[$user_image;]@drawable;BASE[;LAYER]...". BASE is a drawable name, optionally
 * with "_scale=S" or "_scaleXY=SX|SY": the picture is then the base's own size divided by S. Each
 * LAYER is a drawable name drawn over the base, optionally followed by "*scale=S" or
 * "*scaleXY=SX|SY" (its size is the picture's size divided by S; without it the layer fills the
 * picture), "*ALIGN=TL|TR|BL|BR|C" (default centre) and "|offsetx=N|offsety=N" (dp, or "%" of the
 * layer's size, moving inward from the aligned edges). A plain "@drawable;NAME" or "NAME" is the
 * resource itself; anything else is drawn into a bitmap.
 */
public class ResourceUtils {
    /** Width and height of a size; iconSize is the side of the square base icon. */
    public static class Size {
        public int width;
        public int height;
        public int iconSize;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
            this.iconSize = Math.min(width, height);
        }
    }

    private static final Pattern SCALE = Pattern.compile("^(.*?)_scale=([0-9.]+)f?$");
    private static final Pattern SCALE_XY = Pattern.compile("^(.*?)_scaleXY=([0-9.]+)f?\\|([0-9.]+)f?$");

    private static final HashMap<String, Bitmap> composed = new HashMap<>();
    private static ResourceUtils instance;

    private static Context context() {
        return AppInit.getApplication();
    }

    public static ResourceUtils getInstance() {
        if (instance == null) {
            instance = new ResourceUtils();
        }
        return instance;
    }

    /** Side in pixels of the images in file lists: the base icon size. */
    public int getImageSize() {
        return getScreenSize().iconSize;
    }

    public static Resources getResources() {
        Context ctx = context();
        return ctx != null ? ctx.getResources() : Resources.getSystem();
    }

    private static DisplayMetrics metrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * The base icon size derived from the screen: a seventh of its shorter side, the same in
     * both directions (45 px on a 320 px wide screen). Icons, avatars and badges are sized from it.
     */
    public static Size getScreenSize() {
        DisplayMetrics dm = metrics();
        int side = (int) (Math.min(dm.widthPixels, dm.heightPixels) / 7f);
        return new Size(side, side);
    }

    /** A fraction of the base icon size, in pixels. */
    public static float getDimension(float fraction, boolean horizontal) {
        Size size = getScreenSize();
        return fraction * (horizontal ? size.width : size.height);
    }

    public static int getDensityDpi() {
        return metrics().densityDpi;
    }

    public static int getSmallestWidthDp() {
        return getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static int getColor(Context context, int resId) {
        Context ctx = context != null ? context : context();
        return ctx.getResources().getColor(resId);
    }

    /** A drawable or colour resource by id; null when there is none. */
    public static Drawable getDrawable(Context context, int resId) {
        Context ctx = context != null ? context : context();
        if (resId == 0 || ctx == null) return null;
        try {
            return ctx.getResources().getDrawable(resId, ctx.getTheme());
        } catch (Resources.NotFoundException e) {
            Logger.logException(e);
            return null;
        }
    }

    public static Drawable getDrawable(int resId) {
        return getDrawable(null, resId);
    }

    /** A drawable by spec (see the class comment); null when the base is not found. */
    public static Drawable getDrawable(String spec) {
        if (spec == null || spec.trim().length() == 0) return null;
        Context ctx = context();
        if (ctx == null) return null;
        boolean toBitmap = false;
        ArrayList<String> items = new ArrayList<>();
        for (String part : spec.split(";")) {
            String p = part.trim();
            if (p.length() == 0) continue;
            if (p.startsWith("$")) {
                toBitmap = true;
            } else if (!p.startsWith("@")) {
                items.add(p);
            }
        }
        if (items.isEmpty()) return null;
        String baseItem = items.get(0);
        int star = baseItem.indexOf('*');
        String baseName = star >= 0 ? baseItem.substring(0, star) : baseItem;
        float sx = 1f;
        float sy = 1f;
        Matcher m = SCALE_XY.matcher(baseName);
        if (m.matches()) {
            baseName = m.group(1);
            sx = parseScale(m.group(2));
            sy = parseScale(m.group(3));
        } else {
            m = SCALE.matcher(baseName);
            if (m.matches()) {
                baseName = m.group(1);
                sx = sy = parseScale(m.group(2));
            }
        }
        Drawable base = byName(ctx, baseName);
        if (base == null) return null;
        if (!toBitmap && items.size() == 1 && sx == 1f && sy == 1f) {
            return base;
        }
        Bitmap bitmap;
        synchronized (composed) {
            bitmap = composed.get(spec);
            if (bitmap == null) {
                bitmap = compose(ctx, base, sx, sy, items);
                composed.put(spec, bitmap);
            }
        }
        return new BitmapDrawable(ctx.getResources(), bitmap);
    }

    private static Bitmap compose(Context ctx, Drawable base, float sx, float sy, ArrayList<String> items) {
        int unitW = base.getIntrinsicWidth() > 0 ? base.getIntrinsicWidth() : getScreenSize().width;
        int unitH = base.getIntrinsicHeight() > 0 ? base.getIntrinsicHeight() : getScreenSize().height;
        int w = Math.max(1, Math.round(unitW / sx));
        int h = Math.max(1, Math.round(unitH / sy));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable b = base.getConstantState() != null ? base.getConstantState().newDrawable().mutate() : base;
        b.setBounds(0, 0, w, h);
        b.draw(canvas);
        for (int i = 1; i < items.size(); i++) {
            drawLayer(ctx, canvas, w, h, items.get(i));
        }
        return bitmap;
    }

    private static void drawLayer(Context ctx, Canvas canvas, int w, int h, String item) {
        String[] tokens = item.split("\\*");
        Drawable d = byName(ctx, tokens[0].trim());
        if (d == null) return;
        float lsx = 1f;
        float lsy = 1f;
        String align = "C";
        String offX = null;
        String offY = null;
        for (int t = 1; t < tokens.length; t++) {
            String[] pieces = tokens[t].split("\\|");
            String key = null;
            for (String piece : pieces) {
                int eq = piece.indexOf('=');
                if (eq < 0) {
                    if ("scaleXY".equals(key)) lsy = parseScale(piece);
                    continue;
                }
                key = piece.substring(0, eq).trim();
                String value = piece.substring(eq + 1).trim();
                if (key.equals("scale")) {
                    lsx = lsy = parseScale(value);
                } else if (key.equals("scaleXY")) {
                    lsx = lsy = parseScale(value);
                } else if (key.equalsIgnoreCase("ALIGN")) {
                    align = value.toUpperCase();
                } else if (key.equals("offsetx")) {
                    offX = value;
                } else if (key.equals("offsety")) {
                    offY = value;
                }
            }
        }
        int lw = Math.max(1, Math.round(w / lsx));
        int lh = Math.max(1, Math.round(h / lsy));
        int dx = offset(offX, lw);
        int dy = offset(offY, lh);
        int left = align.contains("L") ? dx : (align.contains("R") ? w - lw - dx : (w - lw) / 2 + dx);
        int top = align.contains("T") ? dy : (align.contains("B") ? h - lh - dy : (h - lh) / 2 + dy);
        Drawable layer = d.getConstantState() != null ? d.getConstantState().newDrawable().mutate() : d;
        layer.setBounds(left, top, left + lw, top + lh);
        layer.draw(canvas);
    }

    private static int offset(String value, int layerSize) {
        if (value == null || value.length() == 0) return 0;
        try {
            if (value.endsWith("%")) {
                return Math.round(Float.parseFloat(value.substring(0, value.length() - 1)) * layerSize / 100f);
            }
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value), metrics()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static float parseScale(String value) {
        try {
            float f = Float.parseFloat(value.trim().replace("f", ""));
            return f > 0 ? f : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    private static Drawable byName(Context ctx, String name) {
        if (name == null || name.length() == 0) return null;
        Resources res = ctx.getResources();
        int id = res.getIdentifier(name, "drawable", ctx.getPackageName());
        if (id == 0) {
            id = res.getIdentifier(name, "mipmap", ctx.getPackageName());
        }
        return id != 0 ? getDrawable(ctx, id) : null;
    }

    /**
     * The drawable as a bitmap; a null drawable is replaced by the drawable named fallbackName.
     * With copy set the result is always a new bitmap, otherwise a bitmap drawable gives its own.
     */
    public static Bitmap toBitmap(Drawable drawable, String fallbackName, boolean copy) {
        Drawable d = drawable;
        if (d == null && context() != null) {
            d = byName(context(), fallbackName);
        }
        if (d == null) return null;
        if (!copy && d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
            return ((BitmapDrawable) d).getBitmap();
        }
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getScreenSize().width;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getScreenSize().height;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int widthPx, int heightPx) {
        if (bitmap == null || widthPx <= 0 || heightPx <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, widthPx, heightPx, true);
    }
}
