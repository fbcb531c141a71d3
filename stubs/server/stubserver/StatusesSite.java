/*
 * Replacement for the app's own server, http://statuses.example (it can't be had here):
 * cgi-bin/apps/update.cgi lists the statuses databases it holds for the posted lang, and serves
 * each zip at the path it lists; sendstatus.cgi keeps a submitted status; showstatus.cgi returns
 * the statuses submitted for the posted table ("stnew": the new ones of the Russian table
 * "statuses"). It holds the databases it is given (offer), none at first.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StatusesSite implements HttpHandler {
    public static final String BASES = "/bases/";

    /** One database zip on offer. */
    public static final class Base {
        public final String base, basename, lang, addtime;
        public final int num;
        public final byte[] zip;

        Base(String base, String basename, String lang, int num, byte[] zip) {
            this.base = base;
            this.basename = basename;
            this.lang = lang;
            this.num = num;
            this.zip = zip;
            this.addtime = LocalDate.now().toString();
        }
    }

    /** One submitted status. */
    public static final class Submitted {
        public final int code, cat;
        public final String table, status, addtime;

        Submitted(int code, String table, int cat, String status) {
            this.code = code;
            this.table = table;
            this.cat = cat;
            this.status = status;
            this.addtime = LocalDate.now().toString();
        }
    }

    public static final List<Base> OFFERED = new ArrayList<>();
    public static final List<Submitted> SUBMITTED = new ArrayList<>();
    /** While true the server is down: it drops every request unanswered. */
    public static volatile boolean down;

    /** Puts a database zip (holding num statuses) on offer for lang; returns its base name. */
    public static synchronized String offer(String lang, String basename, int num, byte[] zip) {
        String base = "stbase" + (OFFERED.size() + 1);
        OFFERED.add(new Base(base, basename, lang, num, zip));
        return base;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (down) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StubServers.params(ex);
        if (path.startsWith(BASES)) {
            Base b = find(path.substring(BASES.length()));
            if (b == null) StubServers.reply(ex, 404, "text/html", "<h1>404 Not Found</h1>");
            else StubServers.reply(ex, 200, "application/zip", b.zip);
        } else if (path.endsWith("/update.cgi")) {
            update(ex, p.get("lang"));
        } else if (path.endsWith("/sendstatus.cgi")) {
            send(ex, p.get("table"), p.get("cat"), p.get("status"));
        } else if (path.endsWith("/showstatus.cgi")) {
            show(ex, p.get("table"));
        } else {
            StubServers.reply(ex, 404, "text/html", "<h1>404 Not Found</h1>");
        }
    }

    private static synchronized Base find(String file) {
        for (Base b : OFFERED) {
            if (file.equals(b.base + ".zip")) return b;
        }
        return null;
    }

    private static synchronized void update(HttpExchange ex, String lang) throws IOException {
        if (lang == null || lang.isEmpty()) {
            answer(ex, "no lang", "");
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        StringBuilder items = new StringBuilder();
        for (Base b : OFFERED) {
            if (!b.lang.equals(lang)) continue;
            items.append("<item>").append(tag("base", b.base)).append(tag("basename", b.basename))
                    .append(tag("lang", b.lang)).append(tag("addtime", b.addtime))
                    .append(tag("num", String.valueOf(b.num)))
                    .append(tag("path", "http://" + host + BASES)).append("</item>");
        }
        answer(ex, "OK", items.toString());
    }

    private static synchronized void send(HttpExchange ex, String table, String cat, String status)
            throws IOException {
        int category;
        try {
            category = Integer.parseInt(cat);
        } catch (NumberFormatException e) {
            answer(ex, "no category", "");
            return;
        }
        if (table == null || table.isEmpty() || status == null || status.isEmpty()) {
            answer(ex, table == null || table.isEmpty() ? "no table" : "no status", "");
            return;
        }
        SUBMITTED.add(new Submitted(SUBMITTED.size() + 1, table, category, status));
        answer(ex, "OK", "");
    }

    private static synchronized void show(HttpExchange ex, String table) throws IOException {
        if (table == null || table.isEmpty()) {
            answer(ex, "no table", "");
            return;
        }
        String from = "stnew".equals(table) ? "statuses" : table;
        StringBuilder items = new StringBuilder();
        // newest first
        for (int i = SUBMITTED.size() - 1; i >= 0; i--) {
            Submitted s = SUBMITTED.get(i);
            if (!s.table.equals(from)) continue;
            items.append("<item>").append(tag("code", String.valueOf(s.code)))
                    .append(tag("category", String.valueOf(s.cat))).append(tag("status", s.status))
                    .append(tag("addtime", s.addtime)).append("</item>");
        }
        answer(ex, "OK", items.toString());
    }

    private static void answer(HttpExchange ex, String result, String items) throws IOException {
        StubServers.reply(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>"
                + "<answer>" + tag("result", result) + "</answer>" + items + "</data>");
    }

    private static String tag(String name, String text) {
        String t = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + t + "</" + name + ">";
    }
}
