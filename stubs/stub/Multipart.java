package stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the app's server (see StubServer), not the real one. Reads a
 * multipart/form-data body (as the app's MultipartWriter writes it) into request
 * parameters. A text part's value comes percent-encoded (StringUtils.encode) and is decoded; a
 * file part gives its file name under the part's name and its size in bytes under "NAME.size"
 * (several files under one name: the names joined by '\n', the sizes added up).
 */
class Multipart {

    static boolean isMultipart(String contentType) {
        return contentType != null && contentType.toLowerCase().startsWith("multipart/form-data");
    }

    static Map<String, String> parse(byte[] body, String contentType) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        String boundary = null;
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return params;
        // ISO-8859-1 keeps one char per byte, so offsets in the text are offsets in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) break;
            int next = text.indexOf("\r\n" + delimiter, start);
            if (next < 0) break;
            String part = text.substring(start, next);
            if (part.startsWith("\r\n")) part = part.substring(2);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0) readPart(params, part.substring(0, headersEnd), part.substring(headersEnd + 4));
            pos = next + 2;
        }
        return params;
    }

    private static void readPart(Map<String, String> params, String headers, String content)
            throws UnsupportedEncodingException {
        String name = attribute(headers, "name");
        if (name == null) return;
        String fileName = attribute(headers, "filename");
        if (fileName == null) {
            String value = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            params.put(name, URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"));
            return;
        }
        String old = params.get(name);
        params.put(name, old == null ? fileName : old + "\n" + fileName);
        int size = 0;
        try {
            size = Integer.parseInt(params.get(name + ".size"));
        } catch (Exception e) {
            // first file under this name
        }
        params.put(name + ".size", String.valueOf(size + content.length()));
    }

    private static String attribute(String headers, String key) {
        String marker = key + "=\"";
        int i = -1;
        while ((i = headers.indexOf(marker, i + 1)) >= 0) {
            // "name=" must not be the tail of "filename="
            if (i == 0 || !Character.isLetter(headers.charAt(i - 1))) break;
        }
        if (i < 0) return null;
        int end = headers.indexOf('"', i + marker.length());
        return end < 0 ? null : headers.substring(i + marker.length(), end);
    }
}
