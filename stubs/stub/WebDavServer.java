package stub;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.tomcat.util.modeler.Registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.stream.Stream;

/**
 * STAND-IN for the WebDAV file server behind the app's files screens, for development and tests
 * only: Apache Tomcat's own WebdavServlet (a real WebDAV server: PROPFIND, GET, PUT, MKCOL, COPY,
 * MOVE, DELETE, LOCK), embedded and bound to 127.0.0.1, serving one folder on disk. The tests and
 * the start command make that folder, put folders and files in it (seed copies a data folder such
 * as stubs/data/webdav), and point the app's WebDAV setting (AppSettings "webdav_url", see
 * app.animation.ConnectivityUtils) at baseUrl(). It is not the real file server: no accounts, no
 * access rights.
 *
 * Run alone: java -cp target/test-classes:TOMCAT_EMBED_CORE_JAR stub.WebDavServer FOLDER [PORT]
 */
public class WebDavServer {
    private final Tomcat tomcat;
    private final Connector connector;
    private final File root;
    private final File work;

    private WebDavServer(File root, int port) throws Exception {
        this.root = root;
        // one JVM runs several Robolectric sandboxes: no JMX names and no global URL handler to clash
        Registry.disableRegistry();
        TomcatURLStreamHandlerFactory.disable();
        java.util.logging.Logger.getLogger("org.apache").setLevel(Level.WARNING);
        work = Files.createTempDirectory("webdav-stub").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(work.getAbsolutePath());
        connector = new Connector();
        connector.setPort(port);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("/webdav", root.getAbsolutePath());
        StandardRoot resources = new StandardRoot(context);
        // files the tests write straight to disk are seen at once
        resources.setCachingAllowed(false);
        context.setResources(resources);
        ((org.apache.catalina.core.StandardContext) context).setClearReferencesThreadLocals(false);
        ((org.apache.catalina.core.StandardContext) context).setClearReferencesRmiTargets(false);
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        servlet.addInitParameter("readonly", "false");
        servlet.addInitParameter("listings", "true");
        servlet.setLoadOnStartup(1);
        context.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
    }

    /**
     * Serves the folder (made when missing) on the port (0: a free one).
     */
    public static WebDavServer start(File root, int port) throws Exception {
        root.mkdirs();
        return new WebDavServer(root, port);
    }

    /**
     * Serves a new empty temporary folder on a free port.
     */
    public static WebDavServer start() throws Exception {
        return start(Files.createTempDirectory("webdav-root").toFile(), 0);
    }

    public int port() {
        return connector.getLocalPort();
    }

    /** The value of the app's WebDAV setting for this server: the root folder's URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/webdav/";
    }

    public File root() {
        return root;
    }

    /**
     * Puts a text file at the path under the root (folders made as needed).
     */
    public File put(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Makes the folder at the path under the root.
     */
    public File folder(String path) {
        File f = new File(root, path);
        f.mkdirs();
        return f;
    }

    /**
     * Copies the folders and files of a data folder into the root.
     */
    public void seed(File from) throws IOException {
        Path src = from.toPath();
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path dst = root.toPath().resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dst);
                else Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception e) {
            System.err.println("webdav stand-in: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        WebDavServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("webdav stand-in: " + server.baseUrl());
    }
}
