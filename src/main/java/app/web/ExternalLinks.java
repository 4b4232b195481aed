package app.web;

/**
 * Links to other sites found in messages.
 */
public class ExternalLinks {

    /**
     * The address to open for a link written in a message: an address without a scheme is taken
     * as a web address.
     */
    public static String wrapUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.length() == 0 || u.contains("://") || u.startsWith("mailto:") || u.startsWith("tel:")) return u;
        return "http://" + u;
    }
}
