/*
 * Part of the server replacement (see StubServers): VK's OAuth host oauth.vk.com. /authorize
 * (implicit flow) signs a new user in at api.vk.com and redirects to redirect_uri with the token
 * in the fragment, as the sign-in page ends; /logout ends the browser session (counted);
 * /blank.html is the callback page.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class VkOAuth implements HttpHandler {
    /** VK's scope bit for a token that does not expire. */
    private static final int OFFLINE = 65536;
    public static int logouts;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubServers.params(ex);
        if (path.equals("/authorize")) {
            String redirect = p.get("redirect_uri");
            if (redirect == null || p.get("client_id") == null) {
                StubServers.reply(ex, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"client_id and redirect_uri are required\"}");
                return;
            }
            String fragment;
            if (!"token".equals(p.get("response_type"))) {
                fragment = "error=unsupported_response_type&error_description=only+token+is+supported";
            } else {
                int scope;
                try {
                    scope = Integer.parseInt(p.containsKey("scope") ? p.get("scope") : "0");
                } catch (NumberFormatException e) {
                    scope = 0;
                }
                String[] signed = VkApi.signIn();
                fragment = "access_token=" + signed[0] + "&expires_in=" + ((scope & OFFLINE) != 0 ? "0" : "86400")
                        + "&user_id=" + signed[1];
            }
            ex.getResponseHeaders().set("Location", redirect + "#" + fragment);
            StubServers.reply(ex, 302, "text/html", "");
        } else if (path.equals("/logout")) {
            synchronized (VkOAuth.class) {
                logouts++;
            }
            StubServers.reply(ex, 200, "text/html; charset=utf-8", "<html><body>logged out</body></html>");
        } else if (path.equals("/blank.html")) {
            StubServers.reply(ex, 200, "text/html; charset=utf-8", "<html><body></body></html>");
        } else {
            StubServers.reply(ex, 404, "text/plain", "not found");
        }
    }
}
