/*
 * Looks up resource ids by name and type in the application's own package, using the application
 * context when none is given.
 */
package app.animation;

import android.content.Context;

import ru.talvovan.app_288000040891.ApplicationCustom;

public class ResourceHelper {
  public static int getResourceId(Context context, String name, String type) {
    // Returns -1 for a null or empty name or type, no context, or a lookup that throws; an unknown
    // name yields getIdentifier's 0.
    if (app.text.StringUtils.orDefault(name, "").length() == 0 || app.text.StringUtils.orDefault(type, "").length() == 0) {
      return -1;
    }
    if (context == null) {
      context = ApplicationCustom.getContext();
    }
    if (context == null) {
      return -1;
    }
    try {
      return context.getResources().getIdentifier(name, type, context.getPackageName());
    } catch (Exception e) {
      return -1;
    }
  }

  public static int getDrawableId (Context context, String name) {
    return getResourceId(context, name, "drawable");
  }

  public static int getRawId (Context context, String name) {
    return getResourceId(context, name, "raw");
  }
}
