/*
 * Part of the server replacement (see StubServers): Facebook's Graph API at graph.facebook.com,
 * the calls the app makes: POST me/feed (a wall post) and POST me/photos (a photo with a
 * message, multipart). It accepts the tokens Facebook sign-in gives here ("fb-" and a value, from
 * the SDK stand-in or www.facebook.com) and keeps, per token, what was posted. Errors come in
 * Graph's shape, {"error":{"message":..,"type":..,"code":..}} with status 400.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FbGraph implements HttpHandler {
    public static final class Post {
        public final String id;
        public final String message;
        /** The uploaded picture, or null for a plain wall post. */
        public final byte[] photo;

        Post(String id, String message, byte[] photo) {
            this.id = id;
            this.message = message;
            this.photo = photo;
        }
    }

    /** Access token -> what was posted with it, in order. */
    public static final Map<String, List<Post>> POSTS = new HashMap<>();
    private static final Map<String, Integer> USERS = new HashMap<>();
    private static int nextId = 5000;

    public static synchronized List<Post> posts(String token) {
        List<Post> list = POSTS.get(token);
        return list == null ? new ArrayList<Post>() : new ArrayList<>(list);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "");
        Map<String, String> p = StubServers.params(ex);
        Map<String, FormData.Part> parts = FormData.parts(ex);
        for (Map.Entry<String, FormData.Part> e : parts.entrySet()) {
            if (e.getValue().filename == null) p.put(e.getKey(), e.getValue().text());
        }
        String token = p.get("access_token");
        String reply;
        synchronized (FbGraph.class) {
            if (!path.equals("/me/feed") && !path.equals("/me/photos")) {
                reply = error(803, "(#803) Some of the aliases you requested do not exist: " + path, "OAuthException");
            } else if (token == null || token.isEmpty()) {
                reply = error(2500, "An active access token must be used to query information about the current user.", "OAuthException");
            } else if (!token.startsWith("fb-")) {
                // Any token starting with "fb-" passes, while Graph checks that a token is valid
                // and unexpired rather than looking at its prefix.
                reply = error(190, "Invalid OAuth access token.", "OAuthException");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply = error(100, "(#100) Only POST is supported for " + path, "GraphMethodException");
            } else {
                reply = post(token, path, p.get("message"), parts);
            }
        }
        StubServers.reply(ex, reply.startsWith("{\"error\"") ? 400 : 200, "application/json; charset=utf-8", reply);
    }

    private static String post(String token, String path, String message, Map<String, FormData.Part> parts) {
        byte[] photo = null;
        if (path.equals("/me/photos")) {
            for (FormData.Part part : parts.values()) {
                if (part.filename != null && part.data.length > 0) photo = part.data;
            }
            if (photo == null) return error(324, "(#324) Requires upload file", "OAuthException");
        } else if (message == null || message.isEmpty()) {
            return error(100, "(#100) Missing message or attachment", "OAuthException");
        }
        Integer user = USERS.get(token);
        if (user == null) {
            // User ids are handed out in order from 100001, one for each new token, while Graph
            // gives a user one fixed id however many tokens they hold.
            user = USERS.size() + 100001;
            USERS.put(token, user);
        }
        String id = String.valueOf(++nextId);
        List<Post> list = POSTS.get(token);
        if (list == null) {
            list = new ArrayList<>();
            POSTS.put(token, list);
        }
        list.add(new Post(user + "_" + id, message == null ? "" : message, photo));
        if (photo != null) return "{\"id\":\"" + id + "\",\"post_id\":\"" + user + "_" + id + "\"}";
        return "{\"id\":\"" + user + "_" + id + "\"}";
    }

    static String error(int code, String message, String type) {
        // fbtrace_id is always "stub", while Graph sends a different trace id with each error.
        return "{\"error\":{\"message\":" + FormData.quote(message) + ",\"type\":\"" + type + "\",\"code\":" + code
                + ",\"fbtrace_id\":\"stub\"}}";
    }
}
