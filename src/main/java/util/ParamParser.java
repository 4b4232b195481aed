package util;

import java.util.HashMap;

/**
 * Reads "key=value" pairs from an element's description text. Pairs are separated by ';', '&'
 * or line breaks; keys and values are trimmed, and a pair without '=' is skipped.
 */
public class ParamParser {

    public static HashMap<String, String> parse(String text) {
        HashMap<String, String> params = new HashMap<>();
        if (text == null) return params;
        for (String pair : text.split("[;&\\r\\n]")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return params;
    }
}
