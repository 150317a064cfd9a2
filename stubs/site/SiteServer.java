/*
 * Stand-in for the site's server on this machine: the release endpoint with the APK it
 * describes (built here by aapt), and the route/loop job API, which checks the session cookie
 * and moves a job through its progress to "done". The setting btp.site (set by start) points
 * the app's https://maps-app.example addresses at it; other https hosts are not reachable.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public final class SiteServer {
    public static HttpServer server;
    public static String session = "session=stand-in";
    /** The release published: its package, version and, when set, a checksum other than the APK's. */
    public static String releasePackage = "com.biketourplanner.app", releaseName = "2.2.0", releaseSha256;
    public static int releaseCode = 12, percentStep = 50;
    public static final Map<String, Integer> JOBS = new HashMap<>();
    static boolean handlerSet;

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/api/android/release", SiteServer::release);
            server.createContext("/downloads/", SiteServer::download);
            server.createContext("/api/", SiteServer::job);
            server.start();
        }
        System.setProperty("btp.site", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        if (!handlerSet) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String site = System.getProperty("btp.site");
                    if (site == null || !"maps-app.example".equals(url.getHost())) throw new IOException("no network: " + url);
                    return new URL(site + url.getFile()).openConnection();
                }
            });
            handlerSet = true;
        }
        return System.getProperty("btp.site");
    }

    /** The APK of the published release, built from a manifest with its package and version. */
    public static synchronized byte[] apk() throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("release").toFile();
        File manifest = new File(dir, "AndroidManifest.xml"), apk = new File(dir, "release.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + releasePackage + "\" android:versionCode=\"" + releaseCode + "\" android:versionName=\"" + releaseName
                + "\"><uses-sdk android:minSdkVersion=\"26\"/><application/></manifest>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IOException("aapt failed");
        return Files.readAllBytes(apk.toPath());
    }

    static void release(HttpExchange exchange) throws IOException {
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk())) hash.append(String.format("%02x", b));
            send(exchange, 200, "{\"versionCode\":" + releaseCode + ",\"versionName\":\"" + releaseName
                    + "\",\"notesIt\":\"Novità\",\"notesEn\":\"What is new\",\"url\":\"https://maps-app.example/downloads/release.apk\",\"sha256\":\""
                    + (releaseSha256 != null ? releaseSha256 : hash) + "\"}");
        } catch (Exception e) {
            send(exchange, 500, "{}");
        }
    }

    static void download(HttpExchange exchange) throws IOException {
        try {
            byte[] body = apk();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (InterruptedException e) {
            send(exchange, 500, "");
        }
    }

    /** /api/{route,loop}-jobs/{id}[/advance]: a read, or for route jobs a POST that advances. */
    static void job(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (parts.length < 4 || !parts[2].matches("(route|loop)-jobs")) { send(exchange, 404, "{}"); return; }
        if (cookie == null || !cookie.contains(session)) { send(exchange, 401, "{}"); return; }
        boolean advance = parts.length == 5 && parts[4].equals("advance");
        if (advance && !exchange.getRequestMethod().equals("POST")) { send(exchange, 405, "{}"); return; }
        int percent;
        synchronized (JOBS) {
            // A loop job advances on its own on the site; a route job when the app asks.
            percent = Math.min(100, JOBS.getOrDefault(parts[3], 0) + (advance || parts[2].startsWith("loop") ? percentStep : 0));
            JOBS.put(parts[3], percent);
        }
        send(exchange, 200, percent >= 100 ? "{\"status\":\"done\",\"completion\":\"done\"}" : "{\"status\":\"running\",\"percent\":" + percent + "}");
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
