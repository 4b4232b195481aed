package app.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

import startup.AppInit;

/**
 * Pictures by url. Local files load at once; a network picture is fetched in the background and
 * kept in memory, and its arrival is announced with message 86 whose obj is the url, after which
 * load returns it. Mark pictures are saved under the app's files.
 */
public class BitmapLoader {
    public static final int MSG_BITMAP_LOADED = 86;

    private static final HashMap<String, Bitmap> cache = new HashMap<>();
    private static final HashSet<String> loading = new HashSet<>();

    /** The picture, or null while it is still loading or when it cannot be had. */
    public static Bitmap load(Context context, String url) {
        if (url == null || url.length() == 0) return null;
        synchronized (cache) {
            Bitmap cached = cache.get(url);
            if (cached != null) return cached;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            fetch(url);
            return null;
        }
        String path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap != null) {
            synchronized (cache) {
                cache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    private static void fetch(final String url) {
        synchronized (cache) {
            if (!loading.add(url)) return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    ConnectionConfigurator.configure(conn);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (IOException e) {
                    Logger.logException(e);
                } finally {
                    if (conn != null) conn.disconnect();
                }
                synchronized (cache) {
                    loading.remove(url);
                    if (bitmap != null) cache.put(url, bitmap);
                }
                if (bitmap != null) {
                    ActivityMessenger.send(MSG_BITMAP_LOADED, 0, 0, url);
                }
            }
        }, "BitmapLoader").start();
    }

    /**
     * Saves a mark's picture (bytes or a stream) as files/section/type_id_mark_index.ext and returns
     * its local url ("file:" + path). The extension comes from the mime type.
     */
    public static String saveMarkImage(String section, int elementType, int elementId, int markId, int index,
                                       String mimeType, Object content) throws IOException {
        Context ctx = AppInit.getApplication();
        String ext = mimeType != null && mimeType.toLowerCase().contains("png") ? "png" : "jpg";
        File dir = new File(ctx.getFilesDir(), section);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, String.format("%d_%d_%d_%d.%s", elementType, elementId, markId, index, ext));
        OutputStream out = new FileOutputStream(file);
        try {
            if (content instanceof byte[]) {
                out.write((byte[]) content);
            } else if (content instanceof InputStream) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = ((InputStream) content).read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } else {
                throw new IOException("no picture content");
            }
        } finally {
            out.close();
        }
        return Uri.fromFile(file).toString();
    }
}
