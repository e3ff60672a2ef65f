package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Two roles share this name (see the top of Codec.java):
 * - static helpers: reading length-prefixed messages, null-safe field getters, stream and URL
 *   utilities (below);
 * - a search result item, a RequestTask subclass wrapping one result message (its fields, getters,
 *   writeTo and the readLegacy/readVersioned factories). That role, and the "extends RequestTask"
 *   it needs, belong to the search classes and are added with them.
 */
public final class ProtoReader {

    // ---- messages

    /**
     * Reads a big-endian int length and then that many bytes as a message of type. Stream errors
     * are rethrown as they are, undeclared, since callers read inside Persistable.read.
     */
    public static ProtoMessage read(IndexedTable type, DataInput in) {
        try {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Bad message length " + length);
            }
            byte[] data = new byte[length];
            in.readFully(data);
            ProtoMessage message = new ProtoMessage(type);
            message.parse(data);
            return message;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static ProtoMessage readMessage(IndexedTable type, DataInput in) {
        return read(type, in);
    }

    public static ProtoMessage parse(IndexedTable type, DataInput in) {
        return read(type, in);
    }

    // ---- null-safe getters: a null message reads as absent

    public static int getInt(ProtoMessage message, int tag) {
        return message == null ? 0 : message.getInt(tag);
    }

    public static int intValue(ProtoMessage message, int tag) {
        return getInt(message, tag);
    }

    public static long getLong(ProtoMessage message, int tag) {
        return message == null ? 0 : message.getLong(tag);
    }

    public static long getLongValue(ProtoMessage message, int tag) {
        return getLong(message, tag);
    }

    public static long longValue(ProtoMessage message, int tag) {
        return getLong(message, tag);
    }

    public static String getString(ProtoMessage message, int tag) {
        return message == null ? null : message.getString(tag);
    }

    /** The string only if the field is present, so a default never shows. */
    public static String optionalValue(ProtoMessage message, int tag) {
        return message != null && message.has(tag) ? message.getString(tag) : null;
    }

    /** Value index of repeated string field tag, or null past the end. */
    public static String readString(int tag, int index, ProtoMessage message) {
        return message != null && index < message.getCount(tag) ? message.getString(tag, index) : null;
    }

    // ---- streams

    /** Skips exactly count bytes. */
    public static void skip(DataInput in, int count) throws IOException {
        while (count > 0) {
            int skipped = in.skipBytes(count);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do with a stream that will not close
            }
        }
    }

    // ---- text and URLs

    /** The two parts joined with ", ", leaving out an empty one. */
    public static String combine(String first, String second) {
        if (first == null || first.length() == 0) {
            return second == null ? "" : second;
        } else if (second == null || second.length() == 0) {
            return first;
        }
        return first + ", " + second;
    }

    /** The dialable characters of a label holding a phone number: digits, '+', '*' and '#'. */
    public static String extractNumber(String label) {
        StringBuffer number = new StringBuffer();
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') {
                number.append(c);
            }
        }
        return number.toString();
    }

    /** The host of a URL, for example "www.example.com" for "http://www.example.com:80/a?b". */
    public static String getHostLabel(String url) {
        int start = url.indexOf("://");
        start = start == -1 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) {
            end++;
        }
        String host = url.substring(start, end);
        host = host.substring(host.indexOf('@') + 1);
        int port = host.indexOf(':');
        return port == -1 ? host : host.substring(0, port);
    }

    /** Resolves path against base the way a browser resolves a link. */
    public static String resolve(String base, String path) {
        if (base == null || path == null) {
            return path;
        }
        int colon = path.indexOf(':');
        if (colon > 0 && colon < firstOf(path, "/?#", 0)) {
            return path;
        }

        int schemeEnd = base.indexOf("://");
        int hostEnd = schemeEnd == -1 ? 0 : firstOf(base, "/?#", schemeEnd + 3);
        int queryStart = firstOf(base, "?#", hostEnd);
        if (path.startsWith("//")) {
            return base.substring(0, base.indexOf(':') + 1) + path;
        } else if (path.length() == 0 || path.charAt(0) == '#') {
            return base.substring(0, firstOf(base, "#", hostEnd)) + path;
        } else if (path.charAt(0) == '?') {
            return base.substring(0, queryStart) + path;
        }

        String basePath = schemeEnd != -1 && hostEnd == queryStart ? "/" : base.substring(hostEnd, queryStart);
        String joined = path.charAt(0) == '/' ? path : basePath.substring(0, basePath.lastIndexOf('/') + 1) + path;
        return base.substring(0, hostEnd) + removeDots(joined);
    }

    private static int firstOf(String s, String chars, int from) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) != -1) {
                return i;
            }
        }
        return s.length();
    }

    /** Drops "." segments and ".." with the segment before it; a query or fragment is kept as is. */
    private static String removeDots(String path) {
        int tail = firstOf(path, "?#", 0);
        Vector kept = new Vector();
        int floor = path.startsWith("/") ? 1 : 0;
        for (int start = 0; start <= tail;) {
            int slash = firstOf(path, "/", start);
            slash = Math.min(slash, tail);
            String segment = path.substring(start, slash);
            boolean dots = segment.equals(".") || segment.equals("..");
            if (segment.equals("..") && kept.size() > floor) {
                kept.removeElementAt(kept.size() - 1);
            }
            if (!dots) {
                kept.addElement(segment);
            } else if (slash == tail) {
                kept.addElement("");
            }
            start = slash + 1;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < kept.size(); i++) {
            out.append(i == 0 ? "" : "/").append(kept.elementAt(i));
        }
        return out.append(path.substring(tail)).toString();
    }

    /** Plain text of an HTML fragment: tags removed and character references decoded. */
    public static String textOf(String s) {
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semicolon;
            if (c == '<' && s.indexOf('>', i) != -1) {
                i = s.indexOf('>', i);
            } else if (c == '&' && (semicolon = s.indexOf(';', i)) != -1 && semicolon - i <= 8) {
                String name = s.substring(i + 1, semicolon);
                char decoded = entity(name);
                if (decoded != 0) {
                    out.append(decoded);
                    i = semicolon;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static char entity(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                return (char) Integer.parseInt(name.substring(2), 16);
            } else if (name.startsWith("#")) {
                return (char) Integer.parseInt(name.substring(1));
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp"};
        String chars = "&<>\"'\u00a0";
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return chars.charAt(i);
            }
        }
        return 0;
    }

    /** Percent-encodes s as UTF-8, keeping letters, digits and "-_.!~*'()". */
    public static String urlEncode(String s) {
        StringBuffer out = new StringBuffer();
        if (s == null) {
            return "";
        }
        byte[] data = utf8(s);
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 255;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || "-_.!~*'()".indexOf(b) != -1) {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** Decodes %XX escapes (as UTF-8) and '+' as a space; a broken escape is an IOException. */
    public static String decodeUrl(String s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        int plain = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '%';
            if (c == '%' || c == '+') {
                byte[] run = utf8(s.substring(plain, i));
                out.write(run, 0, run.length);
                plain = i + 1;
            }
            if (i == s.length()) {
                break;
            } else if (c == '+') {
                out.write(' ');
            } else if (c == '%') {
                try {
                    out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                } catch (RuntimeException e) {
                    // a short escape (IndexOutOfBounds) or non-hex digits
                    throw new IOException("Bad escape in " + s);
                }
                i += 2;
                plain = i + 1;
            }
        }
        byte[] data = out.toByteArray();
        return new String(data, 0, data.length, "UTF-8");
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    // ---- search result item: fields (data, kind, icon, ...), getters, writeTo, readLegacy and
    // readVersioned go here, with "extends RequestTask", when the search classes are written.

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
