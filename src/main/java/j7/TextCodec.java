package j7;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The form note texts are kept in by the server and in the notes table: the UTF-8 bytes of the
 * text in Base64 (RFC 4648, with padding, no line breaks), so any text (line breaks, BB-code, any
 * script) travels as plain ASCII. decrypt(encrypt(s)) equals s.
 */
public class TextCodec {

    /**
     * The stored form of the text ("" for null).
     */
    public static String encrypt(String text) {
        if (text == null) return "";
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The text of its stored form ("" for null); a stored form that is not Base64 is returned as
     * it is.
     */
    public static String decrypt(String stored) {
        if (stored == null) return "";
        String compact = stored.replaceAll("\\s", "");
        if (compact.length() % 4 != 0 || !compact.matches("[A-Za-z0-9+/]*={0,2}")) return stored;
        try {
            return new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return stored;
        }
    }
}
