package app.text;

/**
 * Makes a server's notification or error text fit for one line of display.
 */
public class ErrorText {

    /**
     * The text without BB-code and HTML tags, with entities decoded and runs of whitespace (line
     * breaks too) made one space; null gives "".
     */
    public static String clean(String text) {
        if (text == null) return "";
        String plain = text.replaceAll("\\[/?[a-zA-Z]+(=[^\\]]*)?\\]", "").replaceAll("<[^>]*>", "");
        return StringUtils.unescape(plain).replaceAll("\\s+", " ").trim();
    }
}
