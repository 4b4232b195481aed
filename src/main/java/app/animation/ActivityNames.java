package app.animation;

import android.net.Uri;

import java.util.List;

import app.text.StringUtils;
import model.Element;

/**
 * The names of the app's screens and sections, and the in-app links built on them. An in-app link
 * is a path under "/app/" on the server (ApiEndpoints.getServerRoot()):
 * "/app/NAME" opens a global section (contacts, dialogs, feeds, apps, marks, home, settings,
 * search); "/app/TYPE:ID/SECTION" opens a section (dialog, feed, info, app) of an element, and
 * "/app/@UNIQUE_NAME/SECTION" the same for the element with that unique name; a feed link may end
 * in "/SER:NUM" (a message). Any other address on the server is a web app, the rest is external.
 */
public class ActivityNames {
    public static final String LINK_PATH = "app";
    private static final String[] GLOBAL_SECTIONS = {"contacts", "dialogs", "feeds", "apps", "marks", "home", "settings", "search"};
    private static final String[] ELEMENT_SECTIONS = {"dialog", "feed", "info", "app"};

    /**
     * A link taken apart: a global section, an element section (by ids or by unique name), or
     * another address on the server (a web app).
     */
    public static class ResolvedLink {
        public String globalSectionName = null;
        public String sectionName = null;
        public String uniqueName = null;
        public boolean hasUniqueName = false;
        public int elementId = -1;
        public int elementType = -1;
        public int forumSerId = -1;
        public int forumNumId = -1;
        private boolean onServer = false;

        public boolean isGlobalSection() {
            return globalSectionName != null;
        }

        public boolean isMinitelSection() {
            return sectionName != null;
        }

        /**
         * An address on the app's server that is no section: it opens in the app's web view.
         */
        public boolean isWebApp() {
            return onServer && !isGlobalSection() && !isMinitelSection();
        }
    }

    /**
     * The link parsed; null for an empty link, one that is not http(s) or one off the server
     * (relative links are taken on the server).
     */
    public static ResolvedLink parseLink(String url) {
        String trimmed = StringUtils.trimUrl(url);
        int colon = trimmed.indexOf(':');
        if (colon > 0 && trimmed.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*") && !isHttp(trimmed.substring(0, colon))) {
            return null;
        }
        String full = StringUtils.completeUrl(trimmed);
        if (full.length() == 0) return null;
        Uri uri = Uri.parse(full);
        if (!isHttp(uri.getScheme())) return null;
        ResolvedLink link = new ResolvedLink();
        String root = ApiEndpoints.getServerRoot();
        link.onServer = root.length() > 0 && (full.equals(root) || full.startsWith(root + "/") || full.startsWith(root + "?"));
        if (!link.onServer) return null;
        List<String> parts = uri.getPathSegments();
        if (parts.size() < 2 || !LINK_PATH.equals(parts.get(0))) return link;
        String first = parts.get(1);
        if (parts.size() == 2 && indexOf(GLOBAL_SECTIONS, first) >= 0) {
            link.globalSectionName = first;
            return link;
        }
        if (parts.size() < 3 || indexOf(ELEMENT_SECTIONS, parts.get(2)) < 0) return link;
        if (first.startsWith("@") && first.length() > 1) {
            link.uniqueName = first.substring(1);
            link.hasUniqueName = true;
        } else {
            Logger.ElementId id = Element.parseId(first);
            if (id == null || id.type < 0 || id.id < 0) return link;
            link.elementType = id.type;
            link.elementId = id.id;
        }
        link.sectionName = parts.get(2);
        if (parts.size() > 3) {
            Logger.ElementId message = Element.parseId(parts.get(3));
            if (message != null) {
                link.forumSerId = message.type;
                link.forumNumId = message.id;
            }
        }
        return link;
    }

    /**
     * True for a link to a section of the app (global or of an element).
     */
    public static boolean isKnownUrl(String url) {
        ResolvedLink link = parseLink(url);
        return link != null && (link.isGlobalSection() || link.isMinitelSection());
    }

    /**
     * The link of one section (dialog, feed, info, app) of the element, e.g. "/app/4:101/feed".
     */
    public static String getActivityName(Element element, String section) {
        if (element == null || section == null) return null;
        return "/" + LINK_PATH + "/" + Element.formatParam(element.getType(), element.getId()) + "/" + section;
    }

    /** The name of the global search screen. */
    public static String globalSearch() {
        return "GlobalSearchActivity";
    }

    /** The name of the application settings screen. */
    public static String settingsSection() {
        return "ApplicationSettingsActivity";
    }

    private static boolean isHttp(String scheme) {
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }
}
