/*
 * Part of the server replacement (see StubServers): the VK API at api.vk.com, the methods the
 * app calls (/method/<name>) and the photo upload URLs they hand out (/upload/...). It keeps,
 * per access token that oauth.vk.com issued, what the app sent: statuses, wall posts, albums
 * and photos. Errors come in VK's shape, {"error":{"error_code":..,"error_msg":..}}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VkApi implements HttpHandler {
    /** The album VK keeps a user's wall photos in. */
    public static final int WALL_ALBUM = -14;

    public static final class Photo {
        public final int id;
        public final int albumId;
        public final byte[] data;

        Photo(int id, int albumId, byte[] data) {
            this.id = id;
            this.albumId = albumId;
            this.data = data;
        }
    }

    public static final class Album {
        public final int id;
        public final String title;
        public final String description;
        public final List<Photo> photos = new ArrayList<>();

        Album(int id, String title, String description) {
            this.id = id;
            this.title = title;
            this.description = description;
        }
    }

    public static final class Post {
        public final int id;
        public final String message;
        /** The attached photo, or null. */
        public final Photo photo;

        Post(int id, String message, Photo photo) {
            this.id = id;
            this.message = message;
            this.photo = photo;
        }
    }

    /** What one signed-in user has, reached by the token issued to them. */
    public static final class Account {
        public final int userId;
        public final List<String> statuses = new ArrayList<>();
        public final List<Post> wall = new ArrayList<>();
        public final List<Album> albums = new ArrayList<>();
        public final List<Photo> wallPhotos = new ArrayList<>();
        public int visits;

        Account(int userId) {
            this.userId = userId;
        }
    }

    /** A photo upload waiting for photos.save / photos.saveWallPhoto. */
    private static final class Upload {
        final Account account;
        final int albumId;
        final List<byte[]> files;

        Upload(Account account, int albumId, List<byte[]> files) {
            this.account = account;
            this.albumId = albumId;
            this.files = files;
        }
    }

    /** Access token -> account. */
    public static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Map<String, Upload> UPLOAD_URLS = new HashMap<>();
    private static final Map<String, Upload> UPLOADED = new HashMap<>();
    private static int nextUser = 1000;
    private static int nextId = 100;

    /** Issues a token for a new user (oauth.vk.com's authorize); returns {token, user id}. */
    static synchronized String[] signIn() {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        Account a = new Account(++nextUser);
        ACCOUNTS.put(token, a);
        return new String[] {token, String.valueOf(a.userId)};
    }

    /** The account a token was issued for, or null. */
    public static synchronized Account account(String token) {
        return ACCOUNTS.get(token);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String reply;
        synchronized (VkApi.class) {
            if (path.startsWith("/method/")) {
                reply = method(path.substring("/method/".length()), StubServers.params(ex));
            } else if (path.startsWith("/upload/")) {
                reply = upload(ex);
            } else {
                StubServers.reply(ex, 404, "text/plain", "not found");
                return;
            }
        }
        StubServers.reply(ex, 200, "application/json; charset=utf-8", reply);
    }

    private static String method(String name, Map<String, String> p) {
        String token = p.get("access_token");
        if (token == null || token.isEmpty()) {
            return error(5, "User authorization failed: no access_token passed.", name);
        }
        Account a = ACCOUNTS.get(token);
        if (a == null) {
            return error(5, "User authorization failed: invalid access_token (4).", name);
        }
        switch (name) {
            case "stats.trackVisitor":
                a.visits++;
                return "{\"response\":1}";
            case "status.set":
                a.statuses.add(p.containsKey("text") ? p.get("text") : "");
                return "{\"response\":1}";
            case "wall.post": {
                String message = p.get("message");
                String attachment = p.containsKey("attachments") ? p.get("attachments") : p.get("attachment");
                Photo photo = null;
                if (attachment != null && !attachment.isEmpty()) {
                    photo = find(a, attachment);
                    if (photo == null) return missing("attachments is invalid", name);
                }
                if ((message == null || message.isEmpty()) && photo == null) {
                    return missing("message or attachments required", name);
                }
                Post post = new Post(++nextId, message == null ? "" : message, photo);
                a.wall.add(post);
                return "{\"response\":{\"post_id\":" + post.id + "}}";
            }
            case "photos.getAlbums": {
                StringBuilder items = new StringBuilder();
                for (Album al : a.albums) {
                    if (items.length() > 0) items.append(',');
                    items.append(album(a, al));
                }
                return "{\"response\":{\"count\":" + a.albums.size() + ",\"items\":[" + items + "]}}";
            }
            case "photos.createAlbum": {
                String title = p.get("title");
                if (title == null || title.length() < 2) return missing("title is missing", name);
                Album al = new Album(++nextId, title, p.containsKey("description") ? p.get("description") : "");
                a.albums.add(al);
                return "{\"response\":" + album(a, al) + "}";
            }
            case "photos.getUploadServer": {
                Album al = album(a, p.get("album_id"));
                if (al == null) return missing("album_id is invalid", name);
                return uploadServer(a, al.id, "album");
            }
            case "photos.getWallUploadServer":
                return uploadServer(a, WALL_ALBUM, "wall");
            case "photos.save": {
                Upload up = UPLOADED.get(p.get("hash"));
                Album al = album(a, p.get("album_id"));
                if (up == null || up.account != a || al == null || up.albumId != al.id
                        || p.get("server") == null || p.get("photos_list") == null) {
                    return missing("photos_list is invalid", name);
                }
                UPLOADED.remove(p.get("hash"));
                List<Photo> saved = new ArrayList<>();
                for (byte[] f : up.files) saved.add(new Photo(++nextId, al.id, f));
                al.photos.addAll(saved);
                return "{\"response\":" + photos(a, saved) + "}";
            }
            case "photos.saveWallPhoto": {
                Upload up = UPLOADED.get(p.get("hash"));
                if (up == null || up.account != a || up.albumId != WALL_ALBUM
                        || p.get("server") == null || p.get("photo") == null) {
                    return missing("photo is invalid", name);
                }
                UPLOADED.remove(p.get("hash"));
                Photo ph = new Photo(++nextId, WALL_ALBUM, up.files.get(0));
                a.wallPhotos.add(ph);
                List<Photo> saved = new ArrayList<>();
                saved.add(ph);
                return "{\"response\":" + photos(a, saved) + "}";
            }
            default:
                return error(3, "Unknown method passed", name);
        }
    }

    /** The upload endpoint: keeps the files sent and answers with what photos.save* needs. */
    private static String upload(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServers.params(ex);
        Upload target = UPLOAD_URLS.get(q.get("k"));
        if (target == null) return "{\"error\":\"ERR_UPLOAD_BAD_KEY: upload key is invalid\"}";
        List<byte[]> files = new ArrayList<>();
        for (FormData.Part part : FormData.parts(ex).values()) {
            if (part.filename != null && part.data.length > 0) files.add(part.data);
        }
        if (files.isEmpty()) return "{\"error\":\"ERR_UPLOAD_FILE_NOT_UPLOADED: no file\"}";
        String hash = UUID.randomUUID().toString().replace("-", "");
        UPLOADED.put(hash, new Upload(target.account, target.albumId, files));
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) list.append(',');
            list.append("{\"photo\":\"").append(hash).append('_').append(i).append("\",\"sizes\":[]}");
        }
        String listJson = FormData.quote("[" + list + "]");
        if (target.albumId == WALL_ALBUM) {
            return "{\"server\":1,\"photo\":" + listJson + ",\"hash\":\"" + hash + "\"}";
        }
        return "{\"server\":1,\"photos_list\":" + listJson + ",\"aid\":" + target.albumId + ",\"hash\":\"" + hash + "\"}";
    }

    private static String uploadServer(Account a, int albumId, String kind) {
        String key = UUID.randomUUID().toString().replace("-", "");
        UPLOAD_URLS.put(key, new Upload(a, albumId, null));
        String url = "https://api.vk.com/upload/" + kind + "?aid=" + albumId + "&uid=" + a.userId + "&k=" + key;
        return "{\"response\":{\"upload_url\":" + FormData.quote(url) + ",\"album_id\":" + albumId
                + ",\"user_id\":" + a.userId + "}}";
    }

    private static Album album(Account a, String id) {
        for (Album al : a.albums) {
            if (String.valueOf(al.id).equals(id)) return al;
        }
        return null;
    }

    /** A saved photo of the user named "photo<owner>_<id>" or by its bare id. */
    private static Photo find(Account a, String attachment) {
        String id = attachment.replaceFirst("^photo" + a.userId + "_", "");
        List<Photo> all = new ArrayList<>(a.wallPhotos);
        for (Album al : a.albums) all.addAll(al.photos);
        for (Photo ph : all) {
            if (String.valueOf(ph.id).equals(id)) return ph;
        }
        return null;
    }

    private static String album(Account a, Album al) {
        return "{\"id\":" + al.id + ",\"owner_id\":" + a.userId + ",\"title\":" + FormData.quote(al.title)
                + ",\"description\":" + FormData.quote(al.description) + ",\"size\":" + al.photos.size() + "}";
    }

    private static String photos(Account a, List<Photo> list) {
        StringBuilder out = new StringBuilder("[");
        for (Photo ph : list) {
            if (out.length() > 1) out.append(',');
            out.append("{\"id\":").append(ph.id).append(",\"album_id\":").append(ph.albumId)
                    .append(",\"owner_id\":").append(a.userId).append(",\"text\":\"\"}");
        }
        return out.append(']').toString();
    }

    private static String missing(String what, String method) {
        return error(100, "One of the parameters specified was missing or invalid: " + what, method);
    }

    private static String error(int code, String msg, String method) {
        return "{\"error\":{\"error_code\":" + code + ",\"error_msg\":" + FormData.quote(msg)
                + ",\"request_params\":[{\"key\":\"method\",\"value\":" + FormData.quote(method) + "}]}}";
    }
}
