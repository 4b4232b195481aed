package app.ui.adapter;

/**
 * Colours of the chat bubbles' parts that the message lists share.
 */
public class BundleUtils {
    /** The text colour of a quoted message inside a bubble. */
    public static int quoteTextColor = 0xFF5A6478;
}
