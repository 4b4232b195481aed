package app.element;

import app.config.AppConfig;
import model.Element;

/**
 * The file areas of the organisation or community: its root (whose files are the common folder),
 * the areas that publish to all of it, and the flag by which the server marks a group's files as
 * published. The root is the organisation (type 1) named by the account's own user element
 * (property "org_id" from the server); without it there is no root.
 */
public class FileAreaResolver {
    public static final int TYPE_ORGANIZATION = 1;

    /** The element property that is "1" when the group's files are published. */
    public static String getPublishFlagKey() {
        return "public_files";
    }

    /** The organisation or community the account belongs to, or null. */
    public static Element getRoot() {
        Element me = ElementFactory.getElement(AppConfig.getMyUserId(), Element.TYPE_USER);
        int orgId = me == null ? 0 : parse(me.getProperty("org_id", ""));
        return orgId > 0 ? ElementFactory.getElement(orgId, TYPE_ORGANIZATION) : null;
    }

    /** True for the root: its files are the common folder. */
    public static boolean isCommonArea(int type, int id) {
        Element root = getRoot();
        return root != null && root.getType() == type && root.getId() == id;
    }

    /** True when the element's files are published to the whole organisation: the root. */
    public static boolean isPublishArea(Element element) {
        return element != null && isCommonArea(element.getType(), element.getId());
    }

    /** True for an organisation-wide area (an organisation or the root), false for a department. */
    public static boolean isGroupArea(Element element) {
        return element != null && (element.getType() == TYPE_ORGANIZATION || isPublishArea(element));
    }

    /** True when the area is the organisation's own, not one of its departments. */
    public static boolean isOrganizationArea(int orgId, int deptId) {
        return orgId > 0 && (deptId <= 0 || deptId == orgId);
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
