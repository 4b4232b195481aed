package app.build;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.animation.ApiEndpoints;
import app.animation.Logger;

/**
 * What this build is: its version, and the product variant the screens adapt their wording and
 * features to. This build is the community messenger: the catalog is on, no marketplace, news,
 * organization or branded variant.
 */
public class BuildFlavor {
    public static final String PACKAGE = "ru.talvovan.app_288000040891";
    private static String versionName = "";
    private static int buildNumber = 0;

    public static void init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName == null ? "" : info.versionName;
            buildNumber = info.versionCode;
        } catch (Exception e) {
            Logger.warn("FLAVOR", "no package info: " + e);
        }
    }

    /**
     * Checks that the running package is this build's; a mismatch is logged.
     */
    public static boolean verify(Context context) {
        boolean ok = PACKAGE.equals(context.getPackageName());
        if (!ok) Logger.warn("FLAVOR", "unexpected package " + context.getPackageName());
        return ok;
    }

    public static void trackEvent(Context context, String event) {
        Logger.record("FLAVOR", event + " v" + versionName + " (" + buildNumber + ")");
    }

    public static String getVersionName() {
        return versionName;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }

    /**
     * The host the app's server address names, or "".
     */
    public static String getServerHost() {
        String root = ApiEndpoints.getServerRoot();
        int start = root.indexOf("://");
        return start < 0 ? "" : root.substring(start + 3);
    }

    public static String getBuildSuffix() {
        return String.valueOf(buildNumber);
    }

    public static boolean hasUsersCatalog() {
        return true;
    }

    public static boolean isCatalogBlocked() {
        return false;
    }

    // --- variants named by later screens ---

    /** Business (company) builds call the root area "организации"; this build is not one. */
    public static boolean isBusinessBuild() {
        return false;
    }

    /** Community builds call the root area "сообщества" (this build: the community edition). */
    public static boolean isCommunityBuild() {
        return true;
    }
}
