// Replacement server for the app's chat server (a stand-in written from the app's requests):
// holds users, contacts, chats and message queues in memory and serves the record protocol on
// 127.0.0.1 ports 9040 and 9041, the chat-state lines on 9050 (ChatState) and HTTP media and
// profile pictures on 8080 and 80 (MediaHttp).
package chatserver;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatServer {
    static final Logger LOG = Logger.getLogger("chatserver");
    static final String BANNED = "\";`',&%\\/#|";
    private static final int PAGE = 50;
    private static ChatServer shared;

    static class User {
        int id;
        String yakId, password, name = "", email = "", statusText = "", pushId = "", deviceId = "", device = "";
        String profilePic = "", avatarType = "image/jpeg";
        byte[] avatar;
        long lastLogin = now();
        boolean hideLastSeen, allowAddressBook;
        final Map<String, Contact> contacts = new LinkedHashMap<>(); // key: lower-case yak id
        final Deque<Msg> queue = new ArrayDeque<>();
        final Set<String> ownIds = new LinkedHashSet<>();
        List<String> addressBook = new ArrayList<>();
        final Map<String, String> cuAcked = new HashMap<>(); // contact key -> last CU acknowledged
        final Map<String, Map<String, String>> cuBatches = new HashMap<>();
        final Set<String> pendingF = new LinkedHashSet<>();
        Set<String> upload; // R/E session

        String shownName() {
            return name.isEmpty() ? yakId : name;
        }

        String shownLastLogin() {
            return hideLastSeen ? "-1" : String.valueOf(lastLogin);
        }
    }

    static class Contact {
        String yakId, nick = "", contactId = "";
        boolean blocked;
    }

    static class Chat {
        final String sid;
        final Map<String, Boolean> members = new LinkedHashMap<>(); // key -> active

        Chat(String sid) {
            this.sid = sid;
        }
    }

    static class Msg {
        String sid, senderKey, senderField;
        int type;
        byte[] text;
        long ts;
        boolean wantsReceipt;
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Chat> chats = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final List<String> outbox = new ArrayList<>(); // password reminders (M): no mail is sent
    int nextUserId = 1, nextToken = 1;
    /** Server settings sent with every poll: CN count7/count8 (polling seconds), count9 (chat state Y/N), TT system message. */
    public String backgroundPolling = "3600", foregroundPolling = "90", chatStateSwitch = "Y", systemMessage = "";
    final ChatState chatState = new ChatState(this);
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<HttpServer> httpServers = new ArrayList<>();

    public static synchronized ChatServer startShared() {
        if (shared == null) {
            ChatServer s = new ChatServer();
            try {
                s.start();
            } catch (IOException e) {
                s.stop();
                throw new IllegalStateException("chat server could not start: " + e, e);
            }
            shared = s;
        }
        return shared;
    }

    public static void main(String[] args) throws InterruptedException {
        startShared();
        LOG.info("chat server running");
        Thread.currentThread().join();
    }

    /** Clears all state (between tests). */
    public synchronized void reset() {
        chatState.closeAll();
        users.clear();
        chats.clear();
        media.clear();
        outbox.clear();
        nextUserId = 1;
        nextToken = 1;
        backgroundPolling = "3600";
        foregroundPolling = "90";
        chatStateSwitch = "Y";
        systemMessage = "";
    }

    private void start() throws IOException {
        for (int port : new int[] {9040, 9041}) {
            ServerSocket ss = listen(port);
            daemon("chatserver-" + port, () -> acceptLoop(ss, this::serveRecords));
        }
        ServerSocket cs = listen(9050);
        daemon("chatserver-9050", () -> acceptLoop(cs, chatState::serve));
        httpServers.add(MediaHttp.start(this, 8080));
        try {
            httpServers.add(MediaHttp.start(this, 80));
        } catch (IOException e) {
            LOG.warning("port 80 (avatars.example, profiles.example) not served: " + e);
        }
    }

    /** Stops the shared server, so that it cannot be reached; the next startShared starts a new one. */
    public static synchronized void stopShared() {
        if (shared != null) {
            shared.chatState.closeAll();
            shared.stop();
            shared = null;
        }
    }

    private void stop() {
        for (HttpServer h : httpServers) h.stop(0);
        for (ServerSocket ss : listeners) {
            try {
                ss.close();
            } catch (IOException ignore) {
            }
        }
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        listeners.add(ss);
        return ss;
    }

    interface ConnHandler {
        void serve(Socket s) throws IOException;
    }

    private static void acceptLoop(ServerSocket ss, ConnHandler h) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                daemon("chatserver-conn", () -> {
                    try (Socket c = s) {
                        h.serve(c);
                    } catch (IOException e) {
                        LOG.log(Level.FINE, "connection ended", e);
                    }
                });
            } catch (IOException e) {
                if (!ss.isClosed()) LOG.log(Level.WARNING, "accept failed", e);
            }
        }
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String key(String yakId) {
        return yakId.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- record connections

    /** One request per connection, or a row of STICKY* requests on one connection. */
    private void serveRecords(Socket s) throws IOException {
        s.setSoTimeout(30000);
        PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 16);
        OutputStream out = s.getOutputStream();
        while (true) {
            byte[] head = new byte[2];
            int n = in.read(head, 0, 1);
            if (n < 0) return;
            int b = in.read();
            if (b < 0) return;
            head[1] = (byte) b;
            boolean sticky = head[0] == 'S' && head[1] == 'T';
            if (sticky) {
                byte[] rest = in.readNBytes(5);
                if (!new String(rest, StandardCharsets.ISO_8859_1).equals("ICKY*")) return;
            } else {
                in.unread(head);
            }
            List<byte[]> resp;
            try {
                List<Rec> req = new ArrayList<>();
                Rec r;
                do {
                    r = Rec.read(in);
                    if (r == null) return;
                    req.add(r);
                } while (!r.type.equals("MT"));
                resp = handle(req);
            } catch (SocketTimeoutException e) {
                return;
            } catch (IOException e) {
                LOG.info("bad request: " + e);
                resp = err(2061);
                sticky = false;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] rec : resp) all.write(rec, 0, rec.length);
            byte[] mt = Rec.build("MT", String.format("%03d", resp.size() + 1));
            all.write(mt, 0, mt.length);
            out.write(all.toByteArray()); // one write, so the client's "ends with MTP###*" test sees it whole
            out.flush();
            if (!sticky) return;
            s.setSoTimeout(60000);
        }
    }

    static List<byte[]> err(int code) {
        List<byte[]> l = new ArrayList<>();
        l.add(Rec.build("ER", "0000", "YA", "A", String.valueOf(code)));
        return l;
    }

    private static Rec first(List<Rec> q, String type) {
        for (Rec r : q) if (r.type.equals(type)) return r;
        return null;
    }

    private static List<Rec> all(List<Rec> q, String type) {
        List<Rec> l = new ArrayList<>();
        for (Rec r : q) if (r.type.equals(type)) l.add(r);
        return l;
    }

    static boolean validYakId(String id) {
        if (id.isEmpty() || id.length() >= 60) return false;
        for (char c : id.toCharArray()) if (c < ' ' || BANNED.indexOf(c) >= 0) return false;
        return true;
    }

    // ---------------------------------------------------------------- transactions

    synchronized List<byte[]> handle(List<Rec> q) {
        Rec ya = q.get(0);
        if (!ya.type.equals("YA")) return err(2061);
        String t = ya.f(0), name = ya.f(1), yakId = ya.f(2), pw = ya.f(5);
        List<byte[]> out = new ArrayList<>();
        if (t.equals("X")) return login(q, ya);
        if (t.equals("M")) {
            User u = users.get(key(yakId));
            if (u == null) return err(2243);
            if (u.email.isEmpty()) return err(2049);
            outbox.add(u.email + " " + u.yakId + " " + u.password);
            return out;
        }
        User u = users.get(key(yakId));
        if (u == null) return err(2049);
        if (!u.password.equals(pw)) return err(u.email.isEmpty() ? 2049 : 2050);
        u.lastLogin = now();
        if (!name.isEmpty()) u.name = name;
        switch (t) {
            case "I": {
                Rec yc = first(q, "YC");
                if (yc != null) out.add(addFriend(u, yc));
                return out;
            }
            case "J": {
                Rec yc = first(q, "YC");
                if (yc != null) {
                    String k = key(yc.f(1));
                    u.contacts.remove(k);
                    u.pendingF.remove(k);
                    u.cuAcked.remove(k);
                }
                return out;
            }
            case "B": {
                Rec yc = first(q, "YC");
                if (yc == null || !validYakId(yc.f(1))) return err(2061);
                upsert(u, yc.f(1), yc.f(0)).blocked = yc.f(3).equals("Y");
                return out;
            }
            case "S":
                return send(u, q, yakId);
            case "V": {
                Rec tt = first(q, "TT");
                boolean have = tt != null && media.containsKey(tt.f(0));
                out.add(Rec.build("FL", have ? "1" : "0"));
                return out;
            }
            case "Z":
                for (Chat c : chats.values()) if (c.members.containsKey(key(u.yakId))) c.members.put(key(u.yakId), true);
                return out;
            case "N":
            case "C":
                return poll(u, q);
            case "K":
            case "O":
                return download(u);
            case "R":
                u.upload = new HashSet<>();
                return uploadContacts(u, q);
            case "E":
                if (first(q, "YC") == null) { // commit: server contacts the device lacks go to F
                    for (String k : u.contacts.keySet())
                        if (u.upload == null || !u.upload.contains(k)) u.pendingF.add(k);
                    u.upload = null;
                    return out;
                }
                return uploadContacts(u, q);
            case "W":
                return matches(u, q);
            case "H": {
                ownIds(u, q);
                StringBuilder book = new StringBuilder();
                for (Rec em : all(q, "EM")) book.append(em.f(0));
                u.addressBook = new ArrayList<>();
                for (String entry : book.toString().split(";")) {
                    int comma = entry.indexOf(',');
                    String v = entry.substring(comma + 1).trim();
                    if (!v.isEmpty()) u.addressBook.add(v);
                }
                return out;
            }
            case "G":
                return downloadAll(u, q);
            case "F":
                return downloadPending(u, q);
            case "P": {
                Rec fl = first(q, "FL");
                if (fl != null) {
                    u.hideLastSeen = fl.f(1).equals("Y");
                    u.allowAddressBook = fl.f(2).equals("Y");
                    if (!u.allowAddressBook) u.addressBook = new ArrayList<>(); // access withdrawn
                }
                return out;
            }
            case "Y": {
                Rec yu = first(q, "YU");
                if (yu != null) {
                    if (!yu.f(0).isEmpty()) u.name = yu.f(0);
                    u.statusText = yu.f(4);
                }
                return out;
            }
            case "D":
                deleteUser(u);
                return out;
            default:
                return err(2039);
        }
    }

    /** X: login or register (with DE), update name/e-mail, or push id (AD). */
    private List<byte[]> login(List<Rec> q, Rec ya) {
        String name = ya.f(1), yakId = ya.f(2), pw = ya.f(5);
        Rec de = first(q, "DE"), em = first(q, "EM"), ad = first(q, "AD");
        User u = users.get(key(yakId));
        if (u == null) {
            if (de == null) return err(2049);
            if (yakId.isEmpty()) return err(2238);
            if (yakId.length() >= 60) return err(2245);
            if (!validYakId(yakId) || pw.isEmpty()) return err(2061);
            u = new User();
            u.id = nextUserId++;
            u.yakId = yakId;
            u.password = pw;
            users.put(key(yakId), u);
        } else if (!u.password.equals(pw)) {
            return err(u.email.isEmpty() ? 2049 : 2050);
        }
        u.lastLogin = now();
        if (!name.isEmpty()) u.name = name;
        if (em != null && !em.f(0).isEmpty()) u.email = em.f(0);
        if (de != null) {
            u.deviceId = ya.f(4);
            u.device = de.f(0) + " " + de.f(1) + " " + de.f(2);
        }
        if (ad != null) u.pushId = ad.f(0);
        List<byte[]> out = new ArrayList<>();
        out.add(Rec.build("SJ", "X", String.valueOf(u.id)));
        return out;
    }

    private Contact upsert(User u, String yakId, String nick) {
        Contact c = u.contacts.get(key(yakId));
        if (c == null) {
            c = new Contact();
            c.yakId = yakId;
            u.contacts.put(key(yakId), c);
        }
        if (!nick.isEmpty()) c.nick = nick;
        return c;
    }

    /** I with YC: add (or, as the client sends it, rename) a friend; answers CC. */
    private byte[] addFriend(User u, Rec yc) {
        String fid = yc.f(1);
        if (!validYakId(fid) || key(fid).equals(key(u.yakId)))
            return Rec.build("CC", "0", yc.f(0), fid, "E", "N", yc.f(4));
        Contact c = upsert(u, fid, yc.f(0));
        c.contactId = yc.f(4);
        return cc(u, c, yc.f(4));
    }

    /** CC for a contact: unregistered ids get status N and no ";lastLogin". */
    private byte[] cc(User owner, Contact c, String contactId) {
        User f = users.get(key(c.yakId));
        String nick = c.nick.isEmpty() && f != null ? f.shownName() : c.nick;
        if (f == null) return Rec.build("CC", "0", nick, c.yakId, "N", c.blocked ? "Y" : "N", contactId);
        return Rec.build("CC", String.valueOf(f.id), nick, c.yakId + ";" + f.shownLastLogin(), "S",
                c.blocked ? "Y" : "N", contactId);
    }

    /** CU fields for a contact; index 3 (lastLogin) stays out of the change signature. */
    private String[] cuFields(Contact c) {
        User f = users.get(key(c.yakId));
        String nick = c.nick.isEmpty() && f != null ? f.shownName() : c.nick;
        return new String[] {f == null ? "0" : String.valueOf(f.id), nick, c.yakId,
                f == null ? "" : f.shownLastLogin(), f == null ? "" : f.profilePic,
                f == null ? "" : f.statusText, f == null ? "N" : "S", c.blocked ? "Y" : "N"};
    }

    private static String signature(String[] cu) {
        return cu[0] + "|" + cu[1] + "|" + cu[2] + "|" + cu[4] + "|" + cu[5] + "|" + cu[6] + "|" + cu[7];
    }

    private byte[] cm(User m, String yakIdShown) {
        return Rec.build("CM", String.valueOf(m.id), m.shownLastLogin(), m.shownName(), yakIdShown);
    }

    /** S: store the message in the queue of every active member except the sender. */
    private List<byte[]> send(User u, List<Rec> q, String yakIdAsSent) {
        Rec fl = first(q, "FL"), ci = first(q, "CI");
        if (fl == null || ci == null || ci.f(0).isEmpty()) return err(2061);
        int type = fl.f(0).isEmpty() ? 0 : fl.f(0).charAt(0) - '0';
        if (type < 0 || type > 9) return err(2061);
        String me = key(u.yakId);
        Chat chat = chats.computeIfAbsent(ci.f(0), Chat::new);
        chat.members.put(me, type != 2);
        for (Rec em : all(q, "EM")) {
            String k = key(em.f(0));
            if (users.containsKey(k) && !chat.members.containsKey(k)) chat.members.put(k, true);
        }
        List<User> to = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : chat.members.entrySet()) {
            User m = users.get(e.getKey());
            if (m != null && m != u && e.getValue()) to.add(m);
        }
        if (to.isEmpty() && type != 2) return err(2243);
        List<User> deliver = new ArrayList<>();
        for (User m : to) if (!blocks(m, u)) deliver.add(m);
        if (deliver.isEmpty() && to.size() == 1) return err(2244);
        Msg msg = new Msg();
        msg.sid = chat.sid;
        msg.type = type;
        msg.text = text(all(q, "TT")).getBytes(StandardCharsets.UTF_8);
        msg.senderKey = me;
        msg.senderField = u.yakId + "," + u.shownName() + "," + u.shownLastLogin();
        msg.ts = now();
        msg.wantsReceipt = fl.f(1).equals("Y");
        for (User m : deliver) queue(m, msg);
        List<byte[]> out = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : chat.members.entrySet()) {
            User m = users.get(e.getKey());
            if (m != null && e.getValue()) out.add(cm(m, m == u ? yakIdAsSent : m.yakId));
        }
        return out;
    }

    private static boolean blocks(User owner, User other) {
        Contact c = owner.contacts.get(key(other.yakId));
        return c != null && c.blocked;
    }

    private void queue(User to, Msg m) {
        to.queue.add(m);
        chatState.send(to.id, "U");
    }

    /**
     * Re-joins the TT chunks: ASCII chunks were cut every 120 chars (padding spaces of a full chunk
     * are its own), other text was cut between words (the separating space was dropped).
     */
    private static String text(List<Rec> tts) {
        boolean ascii = true;
        for (Rec tt : tts) for (char c : tt.f(0).toCharArray()) if (c > 127) ascii = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tts.size(); i++) {
            String s = tts.get(i).f(0);
            boolean last = i == tts.size() - 1;
            if (ascii) {
                sb.append(s);
                if (!last) for (int k = s.length(); k < 120; k++) sb.append(' ');
            } else {
                if (i > 0) sb.append(' ');
                sb.append(s);
            }
        }
        return sb.toString();
    }

    /** N/C: CI token, changed contacts as CU, counters as CN; with a CI it acknowledges a CU batch. */
    private List<byte[]> poll(User u, List<Rec> q) {
        List<byte[]> out = new ArrayList<>();
        Rec ad = first(q, "AD"), ci = first(q, "CI");
        if (ad != null && !ad.f(0).isEmpty()) u.pushId = ad.f(0);
        if (ci != null) {
            Map<String, String> batch = u.cuBatches.remove(ci.f(0));
            if (batch != null) u.cuAcked.putAll(batch);
            return out;
        }
        String token = "C" + nextToken++;
        out.add(Rec.build("CI", token));
        Map<String, String> batch = new HashMap<>();
        for (Map.Entry<String, Contact> e : u.contacts.entrySet()) {
            if (batch.size() >= 200) break;
            String[] cu = cuFields(e.getValue());
            String sig = signature(cu);
            if (!sig.equals(u.cuAcked.get(e.getKey()))) {
                out.add(Rec.build("CU", (Object[]) cu));
                batch.put(e.getKey(), sig);
            }
        }
        u.cuBatches.clear();
        if (!batch.isEmpty()) u.cuBatches.put(token, batch);
        out.add(Rec.build("CN", u.pendingF.isEmpty() ? "" : String.valueOf(u.pendingF.size()),
                u.queue.isEmpty() ? "" : String.valueOf(u.queue.size()), String.valueOf(u.contacts.size()),
                "", "", "", backgroundPolling, foregroundPolling, chatStateSwitch, ""));
        // The client trims each TT and joins them without a separator: no chunk may start or end with a space.
        String sys = systemMessage.trim();
        while (!sys.isEmpty()) {
            int end = Math.min(sys.length(), 120);
            while (sys.substring(0, end).getBytes(StandardCharsets.UTF_8).length > 120) end--;
            while (end < sys.length() && end > 1 && (sys.charAt(end - 1) == ' ' || sys.charAt(end) == ' ')) end--;
            out.add(Rec.build("TT", sys.substring(0, end)));
            sys = sys.substring(end);
        }
        return out;
    }

    /** K/O (sticky): the next queued message, one per response, FQ "more" 1 while more remain, 0 at the end. */
    private List<byte[]> download(User u) {
        List<byte[]> out = new ArrayList<>();
        Msg m = null;
        while (!u.queue.isEmpty() && m == null) {
            m = u.queue.poll();
            User sender = users.get(m.senderKey);
            if (sender != null && blocks(u, sender)) m = null;
        }
        if (m == null) return out;
        out.add(Rec.build("FL", String.valueOf(m.type)));
        out.add(Rec.build("CI", m.sid));
        Chat chat = chats.get(m.sid);
        Set<String> keys = new LinkedHashSet<>();
        if (chat != null) chat.members.forEach((k, active) -> {
            if (active) keys.add(k);
        });
        keys.add(m.senderKey);
        keys.add(key(u.yakId));
        for (String k : keys) {
            User x = users.get(k);
            if (x != null) out.add(cm(x, x.yakId));
        }
        byte[] text = m.text;
        int parts = (m.type == 0 || m.type == 4) ? Math.max(1, (text.length + 119) / 120) : 1;
        if (parts == 1 && text.length > 120) text = Rec.fit(new String(text, StandardCharsets.UTF_8), 120);
        for (int p = 0; p < parts; p++) {
            int from = p * 120, to = Math.min(text.length, from + 120);
            byte[] slice = java.util.Arrays.copyOfRange(text, Math.min(from, text.length), to);
            out.add(Rec.build("ME", String.valueOf(m.ts), m.senderField, String.format("%02d", p + 1), slice));
        }
        out.add(Rec.build("FQ", "R", String.format("%04d", u.queue.isEmpty() ? 0 : 1)));
        User sender = users.get(m.senderKey);
        if (m.wantsReceipt && m.type != 9 && sender != null && sender != u) {
            Msg r = new Msg();
            r.sid = m.sid;
            r.type = 9;
            r.text = new byte[0];
            r.senderKey = key(u.yakId);
            r.senderField = u.yakId + "," + u.shownName() + "," + u.shownLastLogin();
            r.ts = now();
            queue(sender, r);
        }
        return out;
    }

    /** R/E with YC: contacts of the device, upserted without touching "blocked"; CC per YC. */
    private List<byte[]> uploadContacts(User u, List<Rec> q) {
        if (u.upload == null) u.upload = new HashSet<>();
        List<byte[]> out = new ArrayList<>();
        out.add(Rec.build("CI", "R" + u.id));
        for (Rec yc : all(q, "YC")) {
            String fid = yc.f(1);
            if (!validYakId(fid)) {
                out.add(Rec.build("CC", "0", yc.f(0), fid, "E", "N", yc.f(4)));
                continue;
            }
            Contact c;
            if (key(fid).equals(key(u.yakId))) {
                c = new Contact();
                c.yakId = fid;
                c.nick = yc.f(0);
            } else {
                c = upsert(u, fid, yc.f(0));
                c.contactId = yc.f(4);
                u.upload.add(key(fid));
            }
            out.add(cc(u, c, yc.f(4)));
        }
        return out;
    }

    private static int offset(List<Rec> q) {
        Rec fq = first(q, "FQ");
        try {
            return fq == null ? 0 : Math.max(0, Integer.parseInt(fq.f(1)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** G: the whole contact list, a page of CU per request. */
    private List<byte[]> downloadAll(User u, List<Rec> q) {
        List<byte[]> out = new ArrayList<>();
        List<Map.Entry<String, Contact>> list = new ArrayList<>(u.contacts.entrySet());
        int from = offset(q), to = Math.min(list.size(), from + PAGE);
        if (from >= to) return out;
        for (Map.Entry<String, Contact> e : list.subList(from, to)) {
            String[] cu = cuFields(e.getValue());
            out.add(Rec.build("CU", (Object[]) cu));
            u.cuAcked.put(e.getKey(), signature(cu));
        }
        out.add(Rec.build("FQ", "R", String.format("%04d", to < list.size() ? to : 0)));
        return out;
    }

    /** F: contacts the device lacks (queued at the E commit), a page of CC per request. */
    private List<byte[]> downloadPending(User u, List<Rec> q) {
        List<byte[]> out = new ArrayList<>();
        int n = 0;
        for (Iterator<String> it = u.pendingF.iterator(); it.hasNext() && n < PAGE; ) {
            Contact c = u.contacts.get(it.next());
            it.remove();
            if (c == null) continue;
            out.add(cc(u, c, ""));
            n++;
        }
        if (out.isEmpty()) return out;
        out.add(Rec.build("FQ", "R", String.format("%04d", u.pendingF.isEmpty() ? 0 : offset(q) + n)));
        return out;
    }

    private void ownIds(User u, List<Rec> q) {
        u.ownIds.clear();
        for (Rec rj : all(q, "RJ")) if (!rj.f(1).isEmpty()) u.ownIds.add(rj.f(1));
    }

    /** W: users whose own numbers or e-mails appear in the requester's uploaded address book. */
    private List<byte[]> matches(User u, List<Rec> q) {
        ownIds(u, q);
        List<User> found = new ArrayList<>();
        for (User x : users.values()) {
            if (x == u) continue;
            Set<String> ids = new LinkedHashSet<>(x.ownIds);
            if (!x.email.isEmpty()) ids.add(x.email);
            boolean hit = false;
            for (String id : ids) for (String entry : u.addressBook) if (sameId(id, entry)) hit = true;
            if (hit) found.add(x);
        }
        found.sort((a, b) -> a.id - b.id);
        List<byte[]> out = new ArrayList<>();
        int from = offset(q), to = Math.min(found.size(), from + PAGE);
        if (from >= to) return out;
        for (User x : found.subList(from, to)) out.add(Rec.build("CC", String.valueOf(x.id), x.shownName(), x.yakId, "S", "N", ""));
        out.add(Rec.build("FQ", "R", String.format("%04d", to < found.size() ? to : 0)));
        return out;
    }

    /** E-mails compare case-insensitively; numbers by digits, equal or the same last 9 digits. */
    static boolean sameId(String a, String b) {
        if (a.contains("@") || b.contains("@")) return a.trim().equalsIgnoreCase(b.trim());
        String da = a.replaceAll("\\D", ""), db = b.replaceAll("\\D", "");
        if (da.isEmpty() || db.isEmpty()) return false;
        if (da.equals(db)) return true;
        return da.length() >= 9 && db.length() >= 9 && da.endsWith(db.substring(db.length() - 9));
    }

    private void deleteUser(User u) {
        String k = key(u.yakId);
        users.remove(k);
        for (Chat c : chats.values()) c.members.remove(k);
        u.queue.clear();
        chatState.drop(u.id);
    }

    // ---------------------------------------------------------------- for ChatState / MediaHttp

    synchronized User userById(int id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    /** Users that should see a's presence: they list a as a contact or share a chat, and a has not blocked them. */
    synchronized boolean related(User watcher, User a) {
        if (watcher == a || blocks(a, watcher)) return false;
        if (watcher.contacts.containsKey(key(a.yakId))) return true;
        for (Chat c : chats.values())
            if (c.members.containsKey(key(a.yakId)) && c.members.containsKey(key(watcher.yakId))) return true;
        return false;
    }
}
