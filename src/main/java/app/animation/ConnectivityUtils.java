package app.animation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.text.StringUtils;
import core.ServiceManager;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.talvovan.app_288000040891.ApplicationCustom;
import ru.talvovan.app_288000040891.R;

/**
 * The network and the WebDAV file server. The WebDAV servers are a setting (AppSettings
 * "webdav_url": one base URL per line, the line number is the setting index; index 0 holds the
 * users', groups' and common folders of the files tabs). The requests (PROPFIND, GET, PUT, MKCOL,
 * COPY, MOVE, DELETE) go through OkHttp, with the account's credentials, and block: call them off
 * the UI thread.
 */
public class ConnectivityUtils {
    public static final String KEY_WEBDAV_URL = "webdav_url";
    private static final String TAG = "WEBDAV";
    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:displayname/><d:resourcetype/>"
            + "<d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>";
    private static OkHttpClient client = null;

    /** One WebDAV server of the setting: its base URL (ending in "/"). */
    public static class ServerInfo {
        private final String baseUrl;

        public ServerInfo(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }
    }

    /** One entry of a folder listing. */
    public static class DavResource {
        public final String url;
        public final String name;
        public final boolean directory;
        public final long size;

        public DavResource(String url, String name, boolean directory, long size) {
            this.url = url;
            this.name = name;
            this.directory = directory;
            this.size = size;
        }

        public boolean isDirectory() {
            return directory;
        }
    }

    /** A folder listing: the HTTP status and, on success, the folder's entries (not itself). */
    public static class Listing {
        public final int code;
        public final ArrayList<DavResource> items;

        Listing(int code, ArrayList<DavResource> items) {
            this.code = code;
            this.items = items;
        }

        public boolean isOk() {
            return code == 207 || code == 200;
        }
    }

    /** The WebDAV base URLs of the setting, in index order (each ending in "/"). */
    public static ArrayList<String> getSettings() {
        ArrayList<String> list = new ArrayList<>();
        for (String line : AppSettings.getString(KEY_WEBDAV_URL, "").split("\n")) {
            String url = line.trim();
            if (url.length() == 0) continue;
            list.add(url.endsWith("/") ? url : url + "/");
        }
        return list;
    }

    /** The files server of the users' and groups' folders (index 0), or null when none is set. */
    public static ServerInfo getServerInfo() {
        ArrayList<String> list = getSettings();
        return list.isEmpty() ? null : new ServerInfo(list.get(0));
    }

    public static String getUsersPath() {
        return "users";
    }

    public static String getGroupsPath() {
        return "groups";
    }

    public static String getCommonPath() {
        return "common";
    }

    /** True when the device has a connected network. */
    public static boolean isOnline() {
        Context context = ApplicationCustom.getContext();
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when online and signed in to the app's server. */
    public static boolean isConnected() {
        return isOnline() && ServiceManager.isActive();
    }

    /** True when a WebDAV server is set. */
    public static boolean isPublicFilesEnabled() {
        return !getSettings().isEmpty();
    }

    /** True when the files can be reached now: a WebDAV server is set and the app is connected. */
    public static boolean isAvailable() {
        return isPublicFilesEnabled() && isConnected();
    }

    /**
     * The URL on the WebDAV server of the setting index: a missing URL is the server's root, a
     * path is taken under the root, a full URL must lie on that server. Null for an index that is
     * not set or a URL elsewhere.
     */
    public static String resolveUrl(String url, int settingIndex) {
        ArrayList<String> list = getSettings();
        if (settingIndex < 0 || settingIndex >= list.size()) return null;
        String base = list.get(settingIndex);
        if (url == null || url.trim().length() == 0) return base;
        String u = url.trim();
        if (u.contains("://")) return u.startsWith(base) || (u + "/").equals(base) ? u : null;
        while (u.startsWith("/")) u = u.substring(1);
        return base + u;
    }

    /** The index of the setting whose server holds the URL, or -1. */
    public static int getSettingIndex(String url) {
        if (url == null) return -1;
        ArrayList<String> list = getSettings();
        for (int i = 0; i < list.size(); i++) {
            if (url.startsWith(list.get(i)) || (url + "/").equals(list.get(i))) return i;
        }
        return -1;
    }

    /** The caption of the public files area, the first part of its path caption. */
    public static String getAppInfo() {
        return StringUtils.getString(R.string.web_dav_public_files_caption);
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).followRedirects(false).build();
        }
        return client;
    }

    private static Request.Builder request(String url) {
        Request.Builder b = new Request.Builder().url(url);
        if (AuthState.hasCredentials()) {
            b.header("Authorization", Credentials.basic(AuthState.getEmail(), AuthState.getPassword()));
        }
        return b;
    }

    private static int send(Request.Builder b) throws IOException {
        try (Response r = client().newCall(b.build()).execute()) {
            return r.code();
        }
    }

    /** Lists a folder (PROPFIND, depth 1). A transport error gives code -1. */
    public static Listing list(String folderUrl) {
        try (Response r = client().newCall(request(folderUrl).header("Depth", "1")
                .method("PROPFIND", RequestBody.create(XML, PROPFIND_BODY)).build()).execute()) {
            ArrayList<DavResource> items = new ArrayList<>();
            if (r.code() == 207) {
                String self = WebDavUrls.pathOf(folderUrl);
                for (DavResource res : parseMultistatus(r.body().string(), folderUrl)) {
                    if (!WebDavUrls.pathOf(res.url).equals(self)) items.add(res);
                }
            }
            return new Listing(r.code(), items);
        } catch (Exception e) {
            Logger.warn(TAG, "PROPFIND " + folderUrl + ": " + e);
            return new Listing(-1, new ArrayList<DavResource>());
        }
    }

    private static ArrayList<DavResource> parseMultistatus(String xml, String requestUrl) throws Exception {
        ArrayList<DavResource> list = new ArrayList<>();
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new StringReader(xml));
        String href = null;
        String name = null;
        boolean dir = false;
        long size = 0;
        String text = "";
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                text = "";
                if ("response".equals(p.getName())) {
                    href = null;
                    name = null;
                    dir = false;
                    size = 0;
                } else if ("collection".equals(p.getName())) {
                    dir = true;
                }
            } else if (ev == XmlPullParser.TEXT) {
                text += p.getText();
            } else if (ev == XmlPullParser.END_TAG) {
                String tag = p.getName();
                if ("href".equals(tag)) href = text.trim();
                else if ("displayname".equals(tag)) name = text.trim();
                else if ("getcontentlength".equals(tag)) size = StringUtils.parseLongOr(text.trim(), 0);
                else if ("response".equals(tag) && href != null) {
                    String url = WebDavUrls.absolute(requestUrl, href);
                    if (dir && !url.endsWith("/")) url += "/";
                    list.add(new DavResource(url, StringUtils.isEmpty(name) ? WebDavUrls.nameOf(url) : name, dir, size));
                }
            }
        }
        return list;
    }

    /** Makes a folder (MKCOL); 201 made, 405 already there. */
    public static int makeFolder(String folderUrl) {
        try {
            return send(request(folderUrl).method("MKCOL", null));
        } catch (IOException e) {
            Logger.warn(TAG, "MKCOL " + folderUrl + ": " + e);
            return -1;
        }
    }

    /**
     * Copies or moves a file or folder (COPY / MOVE). Without overwrite an existing target is
     * refused with 412; 201 and 204 are success.
     */
    public static int transfer(String fromUrl, String toUrl, boolean move, boolean overwrite) {
        try {
            return send(request(fromUrl).header("Destination", toUrl).header("Overwrite", overwrite ? "T" : "F")
                    .header("Depth", "infinity").method(move ? "MOVE" : "COPY", null));
        } catch (IOException e) {
            Logger.warn(TAG, (move ? "MOVE " : "COPY ") + fromUrl + ": " + e);
            return -1;
        }
    }

    /** Stores the bytes of the stream as the file at the URL (PUT); 201 and 204 are success. */
    public static int upload(InputStream in, String fileUrl) {
        try {
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
            byte[] bytes = buffer.toByteArray();
            return send(request(fileUrl).put(RequestBody.create(MediaType.parse("application/octet-stream"), bytes)));
        } catch (IOException e) {
            Logger.warn(TAG, "PUT " + fileUrl + ": " + e);
            return -1;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Fetches the file at the URL into the local file (GET); 200 is success. */
    public static int download(String fileUrl, File to) {
        try (Response r = client().newCall(request(fileUrl).get().build()).execute()) {
            if (r.code() != 200) return r.code();
            to.getParentFile().mkdirs();
            try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            return 200;
        } catch (IOException e) {
            Logger.warn(TAG, "GET " + fileUrl + ": " + e);
            to.delete();
            return -1;
        }
    }
}
