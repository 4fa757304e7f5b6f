// Stand-in for the web servers the clients talk to (see README, stubs/server). It serves only
// 127.0.0.1: pages from the docroot data files, the served jars (packed with Pack200 on request),
// a session cookie, and the remoteProxy endpoint of the 002 library.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.compress.harmony.pack200.Archive;
import org.apache.commons.compress.harmony.pack200.PackingOptions;

public class StandInServer {
    static final String SESSION_COOKIE = "JSESSIONID";
    static final String WEB_UI = "/topaz/";
    static final String SSO_COOKIE = "LWSSO_COOKIE_KEY";
    static final String DIAG_COOKIE = "jsessionid2";
    static final String DIAGNOSTICS = "/diagnostics/";
    static final String CONFIGURATION = "/SiteScope/";
    static final String CONFIGURATION_COOKIE = "SiteScope";
    static final String SHOW_TX_BD = "/topaz/appmon/tcAPI";
    static final String DIAG_LOGIN = "/opal/admin/action/login.do";

    private final HttpServer server;
    private final Path jarDir;
    private final String basicCredentials;
    private final RemoteProxyService remoteProxy = new RemoteProxyService();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * @param port             the port on 127.0.0.1, 0 for any free one
     * @param jarDir           the folder of the served jars
     * @param basicCredentials "user:password" that the remoteProxy endpoint requires, or null
     */
    public StandInServer(int port, Path jarDir, String basicCredentials) throws IOException {
        this.jarDir = jarDir;
        this.basicCredentials = basicCredentials;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <port> [--basic user:password] [--jars folder]");
            System.exit(2);
        }
        String basic = null;
        Path jars = defaultJarDir();
        for (int i = 1; i + 1 < args.length; i += 2) {
            if (args[i].equals("--basic")) {
                basic = args[i + 1];
            } else if (args[i].equals("--jars")) {
                jars = Paths.get(args[i + 1]);
            }
        }
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), jars, basic);
        s.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.getPort() + "/ serving jars from " + jars);
    }

    /** The jars folder the build fills, beside this class's jar or classes folder. */
    public static Path defaultJarDir() throws URISyntaxException {
        Path here = Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return here.getParent().resolve("jars");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public RemoteProxyService getRemoteProxy() {
        return remoteProxy;
    }

    /** Each request so far, as "METHOD path?query Cookie: header". */
    public List<String> getRequests() {
        return requests;
    }

    /** Sets a cookie that the request did not bring. */
    private static void setCookie(HttpExchange ex, String cookies, String name, String path) {
        if (!has(cookies, name)) {
            ex.getResponseHeaders().add("Set-Cookie", name + "=" + UUID.randomUUID() + "; Path=" + path);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            String request = ex.getRequestMethod() + " " + ex.getRequestURI() + " Cookie: " + cookies;
            requests.add(request);
            System.out.println(request);
            setCookie(ex, cookies, SESSION_COOKIE, "/");
            if (path.startsWith(WEB_UI)) {
                // the web UI's single sign-on cookie, and the diagnostics session its pages hand on
                setCookie(ex, cookies, SSO_COOKIE, WEB_UI);
                setCookie(ex, cookies, DIAG_COOKIE, "/");
                if (path.endsWith(".jar") && !has(cookies, SSO_COOKIE)) {
                    send(ex, 401, "text/plain", "Not signed in".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (path.startsWith(DIAGNOSTICS)) {
                setCookie(ex, cookies, DIAG_COOKIE, "/");
            }
            if ((path.equals(SHOW_TX_BD) || path.equals(DIAG_LOGIN)) && !has(cookies, DIAG_COOKIE)) {
                // the diagnostics pages that the web client hands on need its diagnostics session
                send(ex, 401, "text/plain", "No diagnostics session".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith(DIAGNOSTICS + "maintenance/") && !path.endsWith(".jar") && !isAuthorized(ex, maintenanceCredentials())) {
                // wrong credentials get the page that asks to try again, once
                boolean wrong = ex.getRequestHeaders().containsKey("Authorization") && ex.getRequestURI().getQuery() == null;
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Diagnostics maintenance\"");
                send(ex, 401, "text/html", page(DIAGNOSTICS + (wrong ? "tryagain.html" : "signin.html")));
                return;
            }
            if (path.endsWith("/dropped")) {
                // a page whose load fails: the connection closes without an answer
                return;
            }
            if (path.startsWith(CONFIGURATION) && configurationPage(ex, path, cookies)) {
                return;
            }
            if (path.endsWith("/remoteProxy") && ex.getRequestMethod().equals("POST")) {
                if (basicCredentials != null && !isAuthorized(ex, basicCredentials)) {
                    ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"remoteProxy\"");
                    send(ex, 401, "text/plain", "Credentials required".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "application/octet-stream", remoteProxy.invoke(ex.getRequestBody().readAllBytes()));
            } else if (path.endsWith(".jar.pack.gz")) {
                Path jar = servedJar(path.substring(0, path.length() - ".pack.gz".length()));
                if (jar == null) {
                    notFound(ex);
                } else {
                    send(ex, 200, "application/x-java-pack200", pack(jar));
                }
            } else if (path.endsWith(".jar")) {
                Path jar = servedJar(path);
                if (jar == null) {
                    notFound(ex);
                } else {
                    send(ex, 200, "application/java-archive", Files.readAllBytes(jar));
                }
            } else {
                byte[] page = page(path.endsWith("/") ? path + "index.html" : path);
                if (page == null && page(path + "/index.html") != null) {
                    redirect(ex, path + "/");
                } else if (page == null) {
                    notFound(ex);
                } else {
                    send(ex, 200, contentType(path), page);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static boolean isAuthorized(HttpExchange ex, String credentials) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        return expected.equals(auth);
    }

    /**
     * The configuration server's sign-in: its form sets the SiteScope cookie, and its pages and
     * applet parameters need it. A launch from the web client (a page asked with data) signs in
     * by itself. Returns whether the request was answered here.
     */
    private boolean configurationPage(HttpExchange ex, String path, String cookies) throws IOException {
        if (path.equals(CONFIGURATION + "j_security_check") && ex.getRequestMethod().equals("POST")) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (form.contains("j_username=") && !form.contains("j_username=&") && !form.endsWith("j_password=")) {
                ex.getResponseHeaders().add("Set-Cookie", CONFIGURATION_COOKIE + "=" + UUID.randomUUID() + "; Path=" + CONFIGURATION);
                redirect(ex, CONFIGURATION + "servlet/Main");
            } else {
                redirect(ex, CONFIGURATION);
            }
            return true;
        }
        boolean signedIn = has(cookies, CONFIGURATION_COOKIE);
        String query = ex.getRequestURI().getQuery();
        if (!signedIn && path.startsWith(CONFIGURATION + "servlet/") && query != null && query.contains("data=")) {
            setCookie(ex, cookies, CONFIGURATION_COOKIE, CONFIGURATION);
            signedIn = true;
        }
        if (!signedIn && (path.startsWith(CONFIGURATION + "servlet/") || path.startsWith(CONFIGURATION + "jsp/tabs.jsp"))) {
            redirect(ex, CONFIGURATION);
            return true;
        }
        return false;
    }

    /** The diagnostics maintenance pages take the --basic credentials, admin:admin without them. */
    private String maintenanceCredentials() {
        return basicCredentials == null ? "admin:admin" : basicCredentials;
    }

    private static boolean has(String cookies, String name) {
        return cookies != null && cookies.contains(name + "=");
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    /** A served jar is found by its file name alone, whatever folder the request names. */
    private Path servedJar(String path) {
        Path jar = jarDir.resolve(path.substring(path.lastIndexOf('/') + 1));
        return Files.isRegularFile(jar) ? jar : null;
    }

    /** Packs a jar with Pack200 and gzip, as the bootstrap's .jar.pack.gz downloads expect. */
    static byte[] pack(Path jar) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarFile in = new JarFile(jar.toFile())) {
            PackingOptions options = new PackingOptions();
            // The packer's class reader predates the stack maps of Java 7 class files and would drop
            // them, so class files travel in the archive as they are.
            for (JarEntry entry : Collections.list(in.entries())) {
                if (entry.getName().endsWith(".class")) {
                    options.addPassFile(entry.getName());
                }
            }
            options.setGzip(true);
            new Archive(in, bytes, options).pack();
        }
        return bytes.toByteArray();
    }

    static byte[] page(String path) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/docroot" + path)) {
            byte[] page = in == null ? null : in.readAllBytes();
            // a folder of the docroot reads as empty
            return page == null || page.length == 0 ? null : page;
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".js")) {
            return "text/javascript";
        }
        return path.endsWith(".css") ? "text/css" : "text/html; charset=UTF-8";
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", ("Not found: " + ex.getRequestURI()).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
