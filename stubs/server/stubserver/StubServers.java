/*
 * Replacement for the servers the app talks to, which can't be had here: the app's own server
 * (http://statuses.example) and the social networks' API and OAuth hosts, all on this machine.
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 (certificate stubs/server.p12); stubs/hosts
 * points the host names at 127.0.0.1. A request goes to the handler registered for its Host header.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    /** Host name -> handler of that host. */
    public static final Map<String, HttpHandler> HOSTS = new HashMap<>();
    private static boolean started;

    static {
        HOSTS.put("statuses.example", new StatusesSite());
        HOSTS.put("oauth.vk.com", new VkOAuth());
        HOSTS.put("api.vk.com", new VkApi());
        HOSTS.put("www.facebook.com", new FbWww());
        HOSTS.put("graph.facebook.com", new FbGraph());
        HOSTS.put("api.twitter.com", new TwitterServer());
        HOSTS.put("connect.ok.ru", new OkServer());
        HOSTS.put("api.ok.ru", new OkServer());
        HOSTS.put("connect.mail.ru", new MoiMirServer());
        HOSTS.put("www.appsmail.ru", new MoiMirServer());
        HOSTS.put("www.googleapis.com", new GoogleDrive());
    }

    private StubServers() {
    }

    /** Starts both servers once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) return;
        HttpHandler byHost = StubServers::dispatch;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", byHost);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.dir", "stubs") + "/server.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Initialises the JDK's TLS classes now, before Robolectric adds Conscrypt as a provider.
        ssl.createSSLEngine();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", byHost);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        started = true;
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        HttpHandler h = HOSTS.get(host);
        try {
            if (h == null) reply(ex, 404, "text/plain", "no such host: " + host);
            else h.handle(ex);
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    /** The request body, read whole. */
    public static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    /** The query's parameters, and those of a urlencoded body. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(ex), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String form, Map<String, String> p) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Ends an implicit-flow sign-in (/oauth/authorize): redirects to redirect_uri with the fragment
     * that signIn makes, or an error fragment for a response_type other than token; 400 without
     * client_id or redirect_uri.
     */
    public static void implicitGrant(HttpExchange ex, Map<String, String> p, Supplier<String> signIn) throws IOException {
        String redirect = p.get("redirect_uri");
        if (redirect == null || p.get("client_id") == null) {
            reply(ex, 400, "text/plain", "client_id and redirect_uri are required");
            return;
        }
        String fragment = "token".equals(p.get("response_type")) ? signIn.get() : "error=unsupported_response_type";
        ex.getResponseHeaders().set("Location", redirect + "#" + fragment);
        reply(ex, 302, "text/html", "");
    }

    public static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
