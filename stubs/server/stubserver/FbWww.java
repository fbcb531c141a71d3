/*
 * Part of the server replacement (see StubServers): Facebook's web host www.facebook.com. The
 * OAuth dialog (implicit flow) issues a token that graph.facebook.com accepts and redirects to
 * redirect_uri with it in the fragment, as the sign-in page ends; login_success.html is the
 * callback page.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class FbWww implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubServers.params(ex);
        if (path.matches("(/v\\d+\\.\\d+)?/dialog/oauth/?")) {
            String redirect = p.get("redirect_uri");
            if (redirect == null || p.get("client_id") == null) {
                StubServers.reply(ex, 400, "application/json", FbGraph.error(100, "Missing client_id or redirect_uri", "OAuthException"));
                return;
            }
            String fragment;
            if (!"token".equals(p.get("response_type"))) {
                fragment = "error=unsupported_response_type";
            } else {
                String scope = p.containsKey("scope") ? p.get("scope") : "";
                // A token asked with offline_access does not expire; others last 60 days.
                fragment = "access_token=fb-" + UUID.randomUUID() + "&expires_in="
                        + (scope.contains("offline_access") ? "0" : "5183999");
            }
            ex.getResponseHeaders().set("Location", redirect + "#" + fragment);
            StubServers.reply(ex, 302, "text/html", "");
        } else if (path.equals("/connect/login_success.html")) {
            StubServers.reply(ex, 200, "text/html; charset=utf-8", "<html><body>Success</body></html>");
        } else {
            StubServers.reply(ex, 404, "text/plain", "not found");
        }
    }
}
