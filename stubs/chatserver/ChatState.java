// Replacement server for the app's chat server (a stand-in written from the app's requests):
// the chat-state line protocol on port 9050. In: "<userId>|ONLINE_STATUS|O|<password>" and
// "<userId>|<chatId>|T" / "|S", written without separators; out: "O|id", "X|id", "T|id|chat",
// "S|id|chat" and "U" (download now), one per line.
package chatserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatState {
    private static final String LOGIN = "ONLINE_STATUS|O|";
    private static final Pattern HEAD = Pattern.compile("(\\d{1,9})\\|");
    private final ChatServer server;
    private final Map<Integer, Conn> online = new ConcurrentHashMap<>();

    ChatState(ChatServer server) {
        this.server = server;
    }

    static final class Conn {
        final Socket s;
        final OutputStream out;
        volatile int uid;

        Conn(Socket s) throws IOException {
            this.s = s;
            this.out = s.getOutputStream();
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                s.close();
            } catch (IOException ignore) {
            }
        }
    }

    void serve(Socket s) throws IOException {
        Conn c = new Conn(s);
        InputStream in = s.getInputStream();
        StringBuilder buf = new StringBuilder();
        byte[] b = new byte[4096];
        try {
            int n;
            while ((n = in.read(b)) > 0) {
                buf.append(new String(b, 0, n, StandardCharsets.UTF_8));
                if (!parse(c, buf)) return;
            }
        } finally {
            offline(c);
        }
    }

    /** Takes every complete message off buf; false ends the connection (failed login). */
    private boolean parse(Conn c, StringBuilder buf) {
        while (true) {
            while (buf.length() > 0 && (buf.charAt(0) == '\n' || buf.charAt(0) == '\r')) buf.deleteCharAt(0);
            if (buf.length() == 0) return true;
            Matcher m = HEAD.matcher(buf);
            if (!m.lookingAt()) {
                if (buf.toString().matches("\\d{1,9}")) return true; // incomplete
                int nl = buf.indexOf("\n");
                buf.delete(0, nl < 0 ? buf.length() : nl + 1); // not a message: skip it
                continue;
            }
            int uid = Integer.parseInt(m.group(1));
            String rest = buf.substring(m.end());
            if (rest.startsWith(LOGIN)) {
                String after = rest.substring(LOGIN.length());
                ChatServer.User u = server.userById(uid);
                String pw = u == null ? null : u.password;
                if (pw == null || !after.startsWith(pw)
                        || (after.length() > pw.length() && !Character.isDigit(after.charAt(pw.length()))
                            && after.charAt(pw.length()) != '\n')) return false;
                buf.delete(0, m.end() + LOGIN.length() + pw.length());
                login(c, u);
            } else if (LOGIN.startsWith(rest)) {
                return true; // incomplete
            } else {
                int bar = rest.indexOf('|');
                if (bar < 0 || bar + 1 >= rest.length()) return true; // incomplete
                char st = rest.charAt(bar + 1);
                buf.delete(0, m.end() + bar + 2);
                if (uid == c.uid && (st == 'T' || st == 'S')) typing(uid, rest.substring(0, bar), st);
            }
        }
    }

    private void login(Conn c, ChatServer.User u) {
        c.uid = u.id;
        Conn old = online.put(u.id, c);
        if (old != null && old != c) old.close();
        for (Conn o : online.values()) {
            ChatServer.User w = server.userById(o.uid);
            if (w == null || o == c) continue;
            if (server.related(w, u)) o.send("O|" + u.id);
            if (server.related(u, w)) c.send("O|" + w.id);
        }
    }

    /** T/S goes to the other members of the chat with that SID, else to the users that see u's presence. */
    private void typing(int uid, String chatId, char st) {
        List<Conn> to = new ArrayList<>();
        synchronized (server) {
            ChatServer.User u = server.userById(uid);
            if (u == null) return;
            ChatServer.Chat chat = server.chats.get(chatId);
            boolean member = chat != null && chat.members.containsKey(ChatServer.key(u.yakId));
            for (Conn o : online.values()) {
                ChatServer.User w = server.userById(o.uid);
                if (w == null || w == u) continue;
                if (member ? Boolean.TRUE.equals(chat.members.get(ChatServer.key(w.yakId))) && !blocked(u, w)
                           : server.related(w, u)) to.add(o);
            }
        }
        for (Conn o : to) o.send(st + "|" + uid + "|" + chatId);
    }

    private static boolean blocked(ChatServer.User u, ChatServer.User w) {
        ChatServer.Contact c = u.contacts.get(ChatServer.key(w.yakId));
        return c != null && c.blocked;
    }

    private void offline(Conn c) {
        c.close();
        if (c.uid == 0 || !online.remove(c.uid, c)) return;
        ChatServer.User u = server.userById(c.uid);
        if (u == null) return;
        synchronized (server) {
            u.lastLogin = ChatServer.now();
        }
        for (Conn o : online.values()) {
            ChatServer.User w = server.userById(o.uid);
            if (w != null && server.related(w, u)) o.send("X|" + u.id);
        }
    }

    void send(int uid, String line) {
        Conn c = online.get(uid);
        if (c != null) c.send(line);
    }

    void drop(int uid) {
        Conn c = online.remove(uid);
        if (c != null) c.close();
    }

    void closeAll() {
        for (Conn c : online.values()) c.close();
        online.clear();
    }
}
