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

    /**
     * A community sub-variant built on another edition (files areas then say "community"): not
     * this build, which is the community edition itself.
     */
    public static boolean isCommunityVariant() {
        return false;
    }

    // About: this build is the open-community edition; no custom, branded or
    // marketplace wording.
    public static String getCustomTitle() {
        return "";
    }

    public static String getCustomSubtitle() {
        return "";
    }

    public static String getBrandedTitle() {
        return "";
    }

    /**
     * Where a newer build can be installed from outside the store: the address the server's
     * version answer gave for a version newer than this one, "" when none is known.
     */
    public static String getUpdateUrl() {
        return app.animation.UpdateChecker.getDownloadUrl();
    }

    public static boolean isCommunityEdition() {
        return true;
    }

    public static boolean isOpenCommunity() {
        return true;
    }

    public static boolean isClosedCommunity() {
        return false;
    }

    public static boolean isClientEdition() {
        return false;
    }

    public static boolean isBranded() {
        return false;
    }

    public static boolean isCustomBrand() {
        return false;
    }

    public static boolean isCorporateStaff() {
        return false;
    }

    public static boolean isCorporateClients() {
        return false;
    }

    public static boolean isScrapMarketplace() {
        return false;
    }

    public static boolean isGrainMarketplace() {
        return false;
    }

    public static boolean isTenderMarketplace() {
        return false;
    }

    public static boolean isSugarMarketplace() {
        return false;
    }

    public static boolean isGrainNewsAgency() {
        return false;
    }

    public static boolean isMetalNewsAgency() {
        return false;
    }

    public static boolean isDebtCommunicator() {
        return false;
    }

    public static boolean isCargoMarketplace() {
        return false;
    }

    public static boolean isWarehouseServices() {
        return false;
    }

    public static boolean isIndustrialEquipment() {
        return false;
    }

    public static boolean isRealEstate() {
        return false;
    }

    /**
     * The inner-organization variant (screens open straight on the organization's forms): not this
     * build.
     */
    public static boolean isInnerOrganization() {
        return false;
    }

    /**
     * An organization variant (parents and contacts come from the organization): not this build.
     */
    public static boolean isOrganizationFlavor() {
        return false;
    }

    // Services: the network variant (organizations joined in a network) labels an
    // organization's files as the community's: not this build.
    public static boolean isNetworkBuild() {
        return false;
    }

    // Search: the staff variant names the elements search after staff and departments:
    // not this build.
    public static boolean isStaffMode() {
        return false;
    }
}
