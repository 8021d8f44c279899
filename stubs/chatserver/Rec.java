// Replacement server for the app's chat server (a stand-in written from the app's requests):
// one fixed-width record of the main protocol, read and written with the field widths of the
// client's api/*_Record classes (UTF-8 byte widths, space padding, '*' terminator).
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class Rec {

    /** Field widths after type (2) and format (1), before the terminator. */
    static final Map<String, int[]> LAYOUT = new HashMap<>();
    static {
        // requests (api/YA_Record, DE_Record, EM_Record, FL_Record, CI_Record, TT_Record, YC_Record,
        // YU_Record, RJ_Record, FQ_Record, AD_Record, MT_Record)
        LAYOUT.put("YA", new int[] {1, 60, 100, 3, 40, 20});
        LAYOUT.put("DE", new int[] {10, 30, 30});
        LAYOUT.put("EM", new int[] {100});
        LAYOUT.put("FL", new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        LAYOUT.put("CI", new int[] {30});
        LAYOUT.put("TT", new int[] {120});
        LAYOUT.put("YC", new int[] {60, 100, 1, 1, 5});
        LAYOUT.put("YU", new int[] {60, 100, 10, 35, 140, 1, 1});
        LAYOUT.put("RJ", new int[] {1, 100});
        LAYOUT.put("FQ", new int[] {1, 4});
        LAYOUT.put("AD", new int[] {240});
        LAYOUT.put("MT", new int[] {3});
        // responses only (SJ as the client's SJ_Record(ByteArrayInputStream) reads it)
        LAYOUT.put("SJ", new int[] {1, 30});
        LAYOUT.put("ER", new int[] {4, 2, 1, 4});
        LAYOUT.put("CC", new int[] {10, 60, 100, 1, 1, 5});
        LAYOUT.put("CM", new int[] {10, 10, 60, 100});
        LAYOUT.put("CU", new int[] {10, 60, 100, 10, 35, 140, 1, 1});
        LAYOUT.put("CN", new int[] {4, 4, 4, 4, 4, 4, 4, 4, 4, 4});
        LAYOUT.put("ME", new int[] {14, 100, 2, 120});
    }
    static final String REQUEST_TYPES = " YA DE EM FL CI TT YC YU RJ FQ AD MT ";

    final String type;
    final String[] f; // trimmed field values

    private Rec(String type, String[] f) {
        this.type = type;
        this.f = f;
    }

    String f(int i) {
        return f[i];
    }

    /** Reads one request record; returns null on a clean end of stream before its type. */
    static Rec read(PushbackInputStream in) throws IOException {
        byte[] t = new byte[2];
        int n = in.read(t, 0, 1);
        if (n < 0) return null;
        t[1] = (byte) readByte(in);
        String type = new String(t, StandardCharsets.ISO_8859_1);
        int[] w = LAYOUT.get(type);
        if (w == null || !REQUEST_TYPES.contains(" " + type + " ")) throw new IOException("bad record type " + type);
        readByte(in); // format
        if (type.equals("FQ")) {
            // FQ sent without a transaction type carries the Java string "null" in its place.
            byte[] head = readN(in, 4);
            if (new String(head, StandardCharsets.ISO_8859_1).equals("null")) {
                byte[] rest = readN(in, 5);
                return new Rec(type, new String[] {"", str(rest, 0, 4)});
            }
            byte[] rest = readN(in, 2); // last digit and '*'
            byte[] all = Arrays.copyOf(head, 5);
            all[4] = rest[0];
            return new Rec(type, new String[] {str(all, 0, 1), str(all, 1, 4)});
        }
        int total = 0;
        for (int x : w) total += x;
        byte[] body = readN(in, total + 1);
        if (body[total] != '*') body = readOverflow(in, body);
        return new Rec(type, split(body, w, body.length - 1 - total));
    }

    /**
     * A client that cuts over-long values by chars, not bytes, can make a field of multi-byte text
     * longer than its width: read on to the '*' that is followed by a record type.
     */
    private static byte[] readOverflow(PushbackInputStream in, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body, 0, body.length);
        while (true) {
            int b = readByte(in);
            out.write(b);
            if (b == '*') {
                byte[] next = readN(in, 2);
                in.unread(next);
                if (REQUEST_TYPES.contains(" " + new String(next, StandardCharsets.ISO_8859_1) + " ")) break;
            }
            if (out.size() > 4096) throw new IOException("record without terminator");
        }
        return out.toByteArray();
    }

    /** Splits the record body; extra bytes go to the first wide field that then decodes whole. */
    private static String[] split(byte[] body, int[] w, int extra) throws IOException {
        for (int cand = 0; cand < w.length; cand++) {
            if (extra > 0 && w[cand] < 10) continue;
            String[] out = new String[w.length];
            int pos = 0;
            boolean ok = true;
            for (int i = 0; i < w.length && ok; i++) {
                int len = w[i] + (i == cand ? extra : 0);
                try {
                    out[i] = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body, pos, len)).toString().trim();
                } catch (CharacterCodingException e) {
                    ok = false;
                }
                pos += len;
            }
            if (ok) return out;
            if (extra == 0) break;
        }
        if (extra == 0) { // malformed bytes inside a field: decode leniently
            String[] out = new String[w.length];
            int pos = 0;
            for (int i = 0; i < w.length; i++) {
                out[i] = str(body, pos, w[i]);
                pos += w[i];
            }
            return out;
        }
        throw new IOException("overflowing record");
    }

    private static String str(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8).trim();
    }

    private static int readByte(PushbackInputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private static byte[] readN(PushbackInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new EOFException();
            off += r;
        }
        return b;
    }

    /** One response record, format 'P'; fields are Strings (trimmed, fitted) or raw byte[]. */
    static byte[] build(String type, Object... fields) {
        int[] w = LAYOUT.get(type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type.charAt(0));
        out.write(type.charAt(1));
        out.write('P');
        for (int i = 0; i < w.length; i++) {
            Object v = i < fields.length ? fields[i] : "";
            byte[] b = v instanceof byte[] ? (byte[]) v : fit(String.valueOf(v), w[i]);
            out.write(b, 0, Math.min(b.length, w[i]));
            for (int k = b.length; k < w[i]; k++) out.write(' ');
        }
        out.write('*');
        return out.toByteArray();
    }

    /** Trimmed UTF-8 bytes of s, cut at a character boundary to at most width bytes. */
    static byte[] fit(String s, int width) {
        byte[] b = s.trim().getBytes(StandardCharsets.UTF_8);
        if (b.length <= width) return b;
        int end = width;
        while (end > 0 && (b[end] & 0xC0) == 0x80) end--;
        return Arrays.copyOf(b, end);
    }
}
