/*
 * Replacement for Google Drive's REST API (v3) on www.googleapis.com, the calls BackupFilesGDrive
 * makes: files kept per account (its bearer token), listed (optionally by name='...'), uploaded
 * (uploadType=multipart: JSON metadata, then the content), downloaded (alt=media) and deleted.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleDrive implements HttpHandler {
    /** A stored file. */
    public static class DriveFile {
        public final String id, name;
        public final byte[] content;

        DriveFile(String id, String name, byte[] content) {
            this.id = id;
            this.name = name;
            this.content = content;
        }
    }

    /** Bearer token (the account) -> file id -> file. */
    public static final Map<String, Map<String, DriveFile>> FILES = new ConcurrentHashMap<>();
    private static int nextId;
    private static final String JSON = "application/json; charset=UTF-8";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            StubServers.reply(ex, 401, JSON, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
            return;
        }
        Map<String, DriveFile> files = FILES.computeIfAbsent(auth.substring(7), k -> new LinkedHashMap<>());
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> p = StubServers.params(ex);
        synchronized (files) {
            if (path.equals("/upload/drive/v3/files") && method.equals("POST")) {
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (!"multipart".equals(p.get("uploadType")) || !b.find()) {
                    StubServers.reply(ex, 400, JSON, "{\"error\":{\"code\":400,\"message\":\"Bad Request\"}}");
                    return;
                }
                // Latin-1 keeps every byte of the content as one char.
                String[] parts = new String(StubServers.body(ex), StandardCharsets.ISO_8859_1)
                        .split("\r?\n?--" + Pattern.quote(b.group(1)));
                Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(parts[1]);
                String data = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
                DriveFile f = new DriveFile(String.valueOf(++nextId), name.find() ? name.group(1) : "Untitled",
                        data.getBytes(StandardCharsets.ISO_8859_1));
                files.put(f.id, f);
                StubServers.reply(ex, 200, JSON, json(f));
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                Matcher name = Pattern.compile("name\\s*=\\s*'([^']*)'").matcher(String.valueOf(p.get("q")));
                String wanted = name.find() ? name.group(1) : null;
                StringBuilder list = new StringBuilder();
                for (DriveFile f : files.values()) {
                    if (wanted != null && !wanted.equals(f.name)) continue;
                    list.append(list.length() == 0 ? "" : ",").append(json(f));
                }
                StubServers.reply(ex, 200, JSON, "{\"files\":[" + list + "]}");
            } else if (path.startsWith("/drive/v3/files/") && files.containsKey(path.substring(16))) {
                DriveFile f = files.get(path.substring(16));
                if (method.equals("DELETE")) {
                    files.remove(f.id);
                    StubServers.reply(ex, 204, JSON, "");
                } else if ("media".equals(p.get("alt"))) {
                    StubServers.reply(ex, 200, "application/octet-stream", f.content);
                } else {
                    StubServers.reply(ex, 200, JSON, json(f));
                }
            } else {
                StubServers.reply(ex, 404, JSON, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            }
        }
    }

    private static String json(DriveFile f) {
        return "{\"id\":\"" + f.id + "\",\"name\":\"" + f.name + "\"}";
    }
}
