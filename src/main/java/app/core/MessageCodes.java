package app.core;

/**
 * Codes the app's messages and stored marks are keyed by.
 */
public class MessageCodes {
    /** arg1 of message 66 when an element's data changed on the server. */
    public static final int ELEMENT_CHANGED = 35;

    /**
     * The code of a subtype within a type, e.g. subtype(3, 36) = 3036 (reminder marks) and
     * subtype(3, 37) = 3037 (attention marks).
     */
    public static int subtype(int type, int code) {
        return type * 1000 + code;
    }

    /**
     * The name of the settings store of a subtype: "subtype_<subtype(type, code)>".
     */
    public static String key(int type, int code) {
        return "subtype_" + subtype(type, code);
    }

    public static Integer orDefault(Integer value, int def) {
        return value != null ? value : Integer.valueOf(def);
    }
}
