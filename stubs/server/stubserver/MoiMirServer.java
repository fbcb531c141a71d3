/*
 * Part of the server replacement (see StubServers): Moi Mir's hosts. connect.mail.ru
 * /oauth/authorize (implicit flow) signs a new user in and redirects to redirect_uri with
 * access_token, expires_in and x_mailru_vid (the user id) in the fragment, as the sign-in page
 * ends. www.appsmail.ru /platform/api runs stream.post for a known session_key with a sig
 * (the application's private key is not known here, so only its presence is checked);
 * otherwise it answers the API's error object.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MoiMirServer implements HttpHandler {
    /** token -> user id */
    public static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    /** user id -> the texts posted to the stream, oldest first */
    public static final Map<String, List<String>> STREAM = new ConcurrentHashMap<>();
    private static long users = 1000;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubServers.params(ex);
        if (path.equals("/oauth/authorize")) {
            StubServers.implicitGrant(ex, p, () -> {
                String token = UUID.randomUUID().toString().replace("-", "");
                String uid;
                synchronized (MoiMirServer.class) {
                    uid = String.valueOf(++users);
                }
                SESSIONS.put(token, uid);
                return "access_token=" + token + "&token_type=bearer&expires_in=86400&refresh_token="
                        + UUID.randomUUID().toString().replace("-", "") + "&x_mailru_vid=" + uid;
            });
        } else if (path.equals("/platform/api")) {
            String uid = SESSIONS.get(String.valueOf(p.get("session_key")));
            String method = String.valueOf(p.get("method"));
            if (p.get("app_id") == null) {
                error(ex, 101, "Invalid parameter: app_id");
            } else if (p.get("sig") == null) {
                error(ex, 104, "Invalid signature");
            } else if (uid == null) {
                error(ex, 102, "Authorization failed: the session key or uid has expired");
            } else if (!method.equals("stream.post")) {
                error(ex, 3, "Unknown method called: " + method);
            } else if (p.get("text") == null || p.get("text").isEmpty()) {
                error(ex, 100, "Invalid parameter: text");
            } else {
                List<String> stream = STREAM.computeIfAbsent(uid, k -> new ArrayList<>());
                stream.add(p.get("text"));
                StubServers.reply(ex, 200, "application/json", "{\"post_id\":\"" + uid + "_" + stream.size() + "\"}");
            }
        } else {
            StubServers.reply(ex, 404, "text/plain", "not found");
        }
    }

    private static void error(HttpExchange ex, int code, String msg) throws IOException {
        StubServers.reply(ex, 400, "application/json", "{\"error\":{\"error_code\":" + code + ",\"error_msg\":\"" + msg + "\"}}");
    }
}
