package app.animation;

/**
 * Checks of texts the user entered.
 */
public class StringChecks {

    /**
     * True when the text has something besides whitespace.
     */
    public static boolean isValid(String text) {
        return text != null && text.trim().length() > 0;
    }
}
