package app.brand;

import android.content.Context;

import ru.talvovan.app_288000040891.ApplicationCustom;

/**
 * The brand a custom-brand build shows on its About screen: the application's label as title and
 * no subtitle of its own.
 */
public class BrandInfo {

    public static String getTitle() {
        Context context = ApplicationCustom.getContext();
        return context == null ? "" : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getSubtitle() {
        return "";
    }
}
