package app.animation;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Writes a multipart/form-data request body: writeStart, then the parts (each one after the
 * first says so with notFirst), then writeEnd.
 */
public class MultipartWriter {
    private static final String CRLF = "\r\n";

    private static void write(DataOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeStart(DataOutputStream out, String boundary) throws IOException {
        write(out, "--" + boundary + CRLF);
    }

    /**
     * A text field; the value is sent as UTF-8.
     */
    public static void writeField(DataOutputStream out, String boundary, String name, String value, boolean notFirst)
            throws IOException {
        if (notFirst) write(out, CRLF + "--" + boundary + CRLF);
        write(out, "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
        write(out, value == null ? "" : value);
    }

    /**
     * A file part: its Content-Disposition line as given, a Content-Type guessed from fileName,
     * then the stream's bytes (the stream is closed).
     */
    public static void writeFile(DataOutputStream out, String boundary, String disposition, String fileName,
                                 InputStream in, boolean notFirst) throws IOException {
        if (notFirst) write(out, CRLF + "--" + boundary + CRLF);
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
        write(out, disposition + CRLF + "Content-Type: " + (type == null ? "application/octet-stream" : type) + CRLF + CRLF);
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
    }

    public static void writeEnd(DataOutputStream out, String boundary) throws IOException {
        write(out, CRLF + "--" + boundary + "--" + CRLF);
        out.flush();
    }
}
