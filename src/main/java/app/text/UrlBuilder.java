package app.text;

/**
 * Addresses of an element's own content inside the app: "element://<type>/<id>", and its n-th
 * item (e.g. a mark's attached image) "element://<type>/<id>/<n>". A base other than null
 * replaces "element://".
 */
public class UrlBuilder {

    public static String forElement(String base, int type, int id) {
        return (base == null ? "element://" : base) + type + "/" + id;
    }

    public static String withIndex(String url, int index) {
        return url + "/" + index;
    }
}
