import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Build step: turns readable string tables into /strings.dat, the binary table Codec.parseStrings
 * reads. Run by Maven (generate-resources) as: java StringsDat.java out.dat locale=table.txt ...
 * The first locale listed is the default one.
 *
 * Table lines: "index text", the text running to the end of the line. Escapes: \n, \t, \\ and
 * \\uXXXX. Lines that are blank or start with '#' are skipped. Missing indices below the highest
 * one get "#index".
 *
 * Output (big-endian): u2 0xFAB2, u2 string count, u2 locale count, per locale UTF name and s4
 * offset of its block counted from the end of this table, then per locale the strings as UTF.
 */
public final class StringsDat {
    public static void main(String[] args) throws IOException {
        // Every argument after the output path is one locale, so with no locale arguments the file
        // holds zero strings and zero locales.
        int locales = args.length - 1;
        String[] names = new String[locales];
        String[][] tables = new String[locales][];
        int count = 0;
        for (int i = 0; i < locales; ++i) {
            // Each locale argument must contain '='; without one, eq is -1 and substring throws
            // StringIndexOutOfBoundsException.
            int eq = args[i + 1].indexOf('=');
            names[i] = args[i + 1].substring(0, eq);
            tables[i] = read(args[i + 1].substring(eq + 1));
            // All blocks get the same string count, the longest table's. With tables of 10 and 7
            // entries both blocks hold 10 strings, and the second gets "#7", "#8" and "#9".
            count = Math.max(count, tables[i].length);
        }
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        DataOutputStream blockOut = new DataOutputStream(blocks);
        int[] offsets = new int[locales];
        for (int i = 0; i < locales; ++i) {
            // The offset is taken before the block's first string and counts from the start of the
            // blocks area, so the first locale's offset is always 0.
            offsets[i] = blockOut.size();
            for (int n = 0; n < count; ++n) {
                String text = n < tables[i].length ? tables[i][n] : null;
                // writeUTF adds a u2 byte length and throws UTFDataFormatException when a text is
                // longer than 65535 bytes in modified UTF-8.
                blockOut.writeUTF(text != null ? text : "#" + n);
            }
        }
        File target = new File(args[0]);
        target.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(target));
        out.writeShort(0xFAB2);
        out.writeShort(count);
        out.writeShort(locales);
        for (int i = 0; i < locales; ++i) {
            out.writeUTF(names[i]);
            out.writeInt(offsets[i]);
        }
        // The blocks follow the header directly. The header's size depends on the lengths of the
        // locale names, which is why the offsets are counted from the header's end.
        blocks.writeTo(out);
        out.close();
    }

    private static String[] read(String path) throws IOException {
        // Indices run from 0 to 65535, the range a u2 index can address.
        String[] table = new String[65536];
        int max = -1;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        String line;
        for (int lineNo = 1; (line = in.readLine()) != null; ++lineNo) {
            // Blank lines are found after trimming, but a comment needs '#' in the first column.
            // An indented '#' line is read as an index and fails.
            if (line.trim().length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int space = line.indexOf(' ');
            int index;
            try {
                // A line without a space is an index with empty text.
                index = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            } catch (NumberFormatException e) {
                throw new IOException(path + ":" + lineNo + ": no index");
            }
            // A repeated index is an error and never overwrites the first text.
            if (index < 0 || index >= table.length || table[index] != null) {
                throw new IOException(path + ":" + lineNo + ": index " + index + " out of range or twice");
            }
            table[index] = unescape(space < 0 ? "" : line.substring(space + 1), path, lineNo);
            max = Math.max(max, index);
        }
        in.close();
        // A file with no entries leaves max at -1 and yields an empty table.
        String[] used = new String[max + 1];
        System.arraycopy(table, 0, used, 0, max + 1);
        return used;
    }

    private static String unescape(String s, String path, int lineNo) throws IOException {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // A single backslash at the end of the line is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if (e == 'n') {
                    c = '\n';
                } else if (e == 't') {
                    c = '\t';
                } else if (e == '\\') {
                    c = '\\';
                } else if (e == 'u' && i + 4 < s.length()) {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    throw new IOException(path + ":" + lineNo + ": bad escape \\" + e);
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
