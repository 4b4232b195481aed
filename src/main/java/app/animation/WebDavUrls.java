package app.animation;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * URLs of WebDAV folders and files. A folder URL ends in "/". Names are kept decoded and are
 * encoded only inside URLs, so "Отчёты 2024" is ".../%D0%9E...%202024/".
 */
public class WebDavUrls {

    /** Builds a folder URL from a base URL and path segments, one folder per segment. */
    public static class PathBuilder {
        private String base = "";
        private final ArrayList<String> segments = new ArrayList<>();

        public void setBase(String base) {
            this.base = base == null ? "" : base;
            segments.clear();
        }

        public void append(String segment) {
            if (segment != null && segment.length() > 0) segments.add(segment);
        }

        /** The folder URL the builder describes now; null when its base is not a URL. */
        public static String build(PathBuilder builder) {
            String url = builder.base;
            for (String s : builder.segments) {
                url = childOf(url, s, true);
                if (url == null) return null;
            }
            return url;
        }
    }

    private static HttpUrl parse(String url) {
        return url == null ? null : HttpUrl.parse(url);
    }

    /** The URL of an entry of the folder: a sub-folder (ending in "/") or a file; null for a bad folder URL. */
    public static String childOf(String folderUrl, String name, boolean folder) {
        HttpUrl u = parse(folderUrl);
        if (u == null) return null;
        HttpUrl.Builder b = u.newBuilder();
        List<String> segs = u.pathSegments();
        if (!segs.isEmpty() && segs.get(segs.size() - 1).isEmpty()) b.removePathSegment(segs.size() - 1);
        b.addPathSegment(name);
        if (folder) b.addPathSegment("");
        return b.build().toString();
    }

    /** The folder holding the entry, or null at the server's root. */
    public static String parentOf(String url) {
        HttpUrl u = parse(url);
        if (u == null) return null;
        List<String> segs = names(u);
        if (segs.isEmpty()) return null;
        HttpUrl.Builder b = u.newBuilder().encodedPath("/");
        for (int i = 0; i < segs.size() - 1; i++) b.addPathSegment(segs.get(i));
        if (segs.size() > 1) b.addPathSegment("");
        return b.build().toString();
    }

    /** The decoded name of the entry (its last path segment), "" at the root. */
    public static String nameOf(String url) {
        HttpUrl u = parse(url);
        if (u == null) return "";
        List<String> segs = names(u);
        return segs.isEmpty() ? "" : segs.get(segs.size() - 1);
    }

    /** The decoded path, "/a/b", for comparing URLs however they were encoded. */
    public static String pathOf(String url) {
        HttpUrl u = parse(url);
        if (u == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : names(u)) sb.append('/').append(s);
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /** True when both URLs name the same entry. */
    public static boolean same(String a, String b) {
        HttpUrl ua = parse(a);
        HttpUrl ub = parse(b);
        return ua != null && ub != null && ua.host().equals(ub.host()) && ua.port() == ub.port()
                && pathOf(a).equals(pathOf(b));
    }

    /** True when the entry lies inside the folder (or is it). */
    public static boolean isInside(String url, String folderUrl) {
        String p = pathOf(url);
        String f = pathOf(folderUrl);
        return p.equals(f) || p.startsWith(f.endsWith("/") ? f : f + "/");
    }

    /** The decoded folder names from the folder down to the entry, "" when it is the folder itself. */
    public static String relativePath(String folderUrl, String url) {
        if (folderUrl == null || url == null || !isInside(url, folderUrl)) return "";
        String f = pathOf(folderUrl);
        String rest = pathOf(url).substring(f.length());
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    /** An href of a WebDAV answer ("/webdav/a/b.txt" or a full URL) as a full URL. */
    public static String absolute(String requestUrl, String href) {
        HttpUrl u = parse(requestUrl);
        HttpUrl r = u == null ? null : u.resolve(href);
        return r == null ? href : r.toString();
    }

    private static List<String> names(HttpUrl u) {
        ArrayList<String> list = new ArrayList<>();
        for (String s : u.pathSegments()) {
            if (s.length() > 0) list.add(s);
        }
        return list;
    }
}
