/*
 * Part of the server replacement (see StubServers): Odnoklassniki's hosts. connect.ok.ru
 * /oauth/authorize (implicit flow) signs a new user in and redirects to redirect_uri with
 * access_token, session_secret_key and expires_in in the fragment, as the sign-in page ends.
 * api.ok.ru /fb.do runs the REST method users.setStatus for a known token
 * whose sig (md5 of the sorted name=value pairs, less sig and access_token, then the session
 * secret key) matches; otherwise it answers the API's error object.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OkServer implements HttpHandler {
    /** token -> {user id, session secret key} */
    public static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>();
    /** user id -> the statuses set, oldest first */
    public static final Map<String, List<String>> STATUSES = new ConcurrentHashMap<>();
    private static int users;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubServers.params(ex);
        if (path.equals("/oauth/authorize")) {
            StubServers.implicitGrant(ex, p, () -> {
                String token = UUID.randomUUID().toString().replace("-", "");
                String secret = UUID.randomUUID().toString().replace("-", "");
                synchronized (OkServer.class) {
                    SESSIONS.put(token, new String[] {String.valueOf(++users), secret});
                }
                return "access_token=" + token + "&session_secret_key=" + secret + "&expires_in=1800";
            });
        } else if (path.equals("/fb.do")) {
            StubServers.reply(ex, 200, "application/json;charset=utf-8", api(p));
        } else {
            StubServers.reply(ex, 404, "text/plain", "not found");
        }
    }

    private static String api(Map<String, String> p) {
        if (p.get("application_key") == null) return error(101, "PARAM_API_KEY : No application key");
        String[] session = SESSIONS.get(String.valueOf(p.get("access_token")));
        if (session == null) return error(102, "PARAM_SESSION_EXPIRED : Session expired");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("sig") && !e.getKey().equals("access_token")) {
                signed.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        if (!md5(signed + session[1]).equals(p.get("sig"))) return error(104, "PARAM_SIGNATURE : Invalid signature");
        List<String> statuses = STATUSES.computeIfAbsent(session[0], k -> new ArrayList<>());
        String method = String.valueOf(p.get("method"));
        if (method.equals("users.setStatus")) {
            if (p.get("status") == null) return error(100, "PARAM : Missing required parameter status");
            statuses.add(p.get("status"));
            return "true";
        }
        return error(3, "METHOD : Method " + method + " not found");
    }

    private static String error(int code, String msg) {
        return "{\"error_code\":" + code + ",\"error_data\":null,\"error_msg\":\"" + msg + "\"}";
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
