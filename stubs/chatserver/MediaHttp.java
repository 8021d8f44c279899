// Replacement server for the app's chat server (a stand-in written from the app's requests):
// the HTTP side. GET /photo-download.php?ref=<name.ext> and /profile-download.php?email=<yakId>
// serve stored bytes (404 with no body when there are none); POST or PUT to /photo-upload and
// /profile-upload (".php" also accepted) store a body sent raw with the fields in the query
// string (as media.HttpHelper sends it: ?ref=&ext=&deviceID=&email=) or as multipart/form-data
// (first part with a filename is the file, the other parts are fields). photo: stored as
// "<ref>.<ext>"; profile: the avatar of the user named by email (password checked if given).
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

final class MediaHttp implements HttpHandler {
    private final ChatServer server;

    private MediaHttp(ChatServer server) {
        this.server = server;
    }

    static HttpServer start(ChatServer server, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new MediaHttp(server));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chatserver-http-" + port);
            t.setDaemon(true);
            return t;
        }));
        // the dispatcher thread inherits the daemon flag of the thread that starts it
        try {
            ChatServer.daemon("chatserver-http-start", http::start).join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return http;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // download URLs are built with only spaces escaped; media.HttpHelper uses URLEncoder
            Map<String, String> p = query(ex.getRequestURI().getRawQuery(), !method.equals("GET"));
            if (path.equals("/photo-download.php") && method.equals("GET")) {
                String ref = p.getOrDefault("ref", "");
                byte[] b = null;
                String found = null;
                if (safe(ref)) synchronized (server) {
                    b = server.media.get(ref);
                    found = ref;
                    for (Map.Entry<String, byte[]> e : server.media.entrySet()) {
                        if (b != null) break;
                        if (base(e.getKey()).equals(base(ref))) {
                            b = e.getValue();
                            found = e.getKey();
                        }
                    }
                }
                reply(ex, b, b == null ? null : typeOf(found));
            } else if (path.equals("/profile-download.php") && method.equals("GET")) {
                byte[] b = null;
                String type = null;
                synchronized (server) {
                    ChatServer.User u = server.users.get(ChatServer.key(p.getOrDefault("email", "")));
                    if (u != null) {
                        b = u.avatar;
                        type = u.avatarType;
                    }
                }
                reply(ex, b, type);
            } else if (path.matches("/(photo|profile)-upload(\\.php)?") && (method.equals("POST") || method.equals("PUT"))) {
                upload(ex, p, path.startsWith("/profile"));
            } else {
                reply(ex, null, null);
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, Map<String, String> p, boolean profile) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] file = body;
        String fileName = null, fileType = ct;
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            file = null;
            String boundary = ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
                int next = indexOf(body, delim, start);
                if (start < 2 || next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = attr(head, "name"), fn = attr(head, "filename");
                if (fn != null && file == null) {
                    file = content;
                    fileName = fn;
                    fileType = head.replaceAll("(?is).*content-type:\\s*([^\\s;]+).*", "$1");
                    if (fileType.equals(head)) fileType = null;
                } else if (name != null) {
                    p.put(name, new String(content, StandardCharsets.UTF_8).trim());
                }
                pos = next;
            }
        }
        if (file == null || file.length == 0) {
            status(ex, 400);
            return;
        }
        String name = first(p, "ref");
        if (name == null) name = fileName;
        String ext = first(p, "ext");
        synchronized (server) {
            if (profile) {
                String owner = first(p, "email");
                ChatServer.User u = owner == null ? null : server.users.get(ChatServer.key(owner));
                String pw = first(p, "password");
                if (u == null || (pw != null && !pw.equals(u.password))) {
                    status(ex, u == null ? 404 : 403);
                    return;
                }
                u.avatar = file;
                u.avatarType = fileType != null && fileType.startsWith("image/") ? fileType
                        : typeOf(ext != null ? "x." + ext : name != null ? name : "x.jpg");
                u.profilePic = u.id + "_" + (server.nextToken++) + "_" + ChatServer.now() + ".jpg";
            } else {
                if (name == null) {
                    status(ex, 400);
                    return;
                }
                if (ext != null && !name.endsWith("." + ext)) name = name + "." + ext;
                if (!safe(name)) {
                    status(ex, 400);
                    return;
                }
                server.media.put(name, file);
            }
        }
        reply(ex, "OK".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) {
            String v = p.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return null;
    }

    private static String attr(String head, String a) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + a + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static boolean safe(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
    }

    private static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    static String typeOf(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "3gp": return "video/3gpp";
            case "mp4": return "video/mp4";
            case "amr": return "audio/amr";
            case "caf": return "audio/x-caf";
            default: return "application/octet-stream";
        }
    }

    /** Query values are %-decoded; '+' is a space only in form-encoded (upload) queries. */
    private static Map<String, String> query(String raw, boolean plusIsSpace) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            try {
                m.put(kv.substring(0, eq), URLDecoder.decode(plusIsSpace ? kv.substring(eq + 1) : kv.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        return m;
    }

    private static void status(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
    }

    private static void reply(HttpExchange ex, byte[] b, String type) throws IOException {
        if (b == null) {
            status(ex, 404);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
