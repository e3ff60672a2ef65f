package unnamed;

import java.util.Vector;

/**
 * String helpers. Templates from the string table carry numbered placeholders {0}, {1}, ...
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null, empty or only white space.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Fills every {i} in the pattern with args[i]; placeholders without an argument stay as they
     * are. Example: "{0} of {1}" with {"3", "9"} gives "3 of 9".
     */
    public static String format(String pattern, String[] args) {
        if (pattern == null) {
            return "";
        }
        StringBuffer out = new StringBuffer(pattern.length() + 16);
        int length = pattern.length();
        int i = 0;
        while (i < length) {
            char c = pattern.charAt(i);
            if (c == '{') {
                int close = pattern.indexOf('}', i + 1);
                // An empty "{}" and a '{' with no later '}' are copied as they are.
                if (close > i + 1) {
                    // A non-digit inside the braces gives -1, so "{a}" stays literal.
                    int index = parseIndex(pattern, i + 1, close);
                    // args must not be null. For an index past the end only the '{' is copied
                    // here, and the scan goes on at the next character, so the whole placeholder
                    // comes through unchanged.
                    if (index >= 0 && index < args.length) {
                        // A null argument fills its placeholder with nothing.
                        out.append(args[index] == null ? "" : args[index]);
                        i = close + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Reads s[start, end) as a decimal number. Any other character, including a sign, gives -1.
     */
    private static int parseIndex(String s, int start, int end) {
        int value = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    public static String format(String pattern, String arg) {
        return format(pattern, new String[] {arg});
    }

    public static String format(String pattern, String arg0, String arg1) {
        return format(pattern, new String[] {arg0, arg1});
    }

    public static String formatAll(String pattern, String[] args) {
        return format(pattern, args);
    }

    public static String formatOne(String pattern, String arg) {
        return format(pattern, arg);
    }

    /**
     * A unit template such as "{0} km" filled with a number.
     */
    public static String join(String template, String value) {
        return format(template, value);
    }

    /**
     * A label followed by a key hint; an empty hint leaves the label alone.
     */
    public static String combine(String label, Object hint) {
        String suffix = hint == null ? "" : hint.toString();
        if (suffix.length() == 0) {
            return label;
        }
        return label + " " + suffix;
    }

    /**
     * Replaces every occurrence of target in the buffer, in place.
     */
    public static void replace(String target, String replacement, StringBuffer buffer) {
        // An empty target would match at every position without moving from forward, so the loop
        // below would never end.
        if (target.length() == 0) {
            return;
        }
        String text = buffer.toString();
        int index = text.indexOf(target);
        if (index < 0) {
            return;
        }
        StringBuffer out = new StringBuffer(text.length());
        int from = 0;
        while (index >= 0) {
            out.append(text.substring(from, index)).append(replacement);
            // Searching resumes after the match, so matches never overlap and replaced text is not
            // searched again. Example: "aa" in "aaa" is replaced once.
            from = index + target.length();
            index = text.indexOf(target, from);
        }
        out.append(text.substring(from));
        // The same buffer object is refilled, so callers holding it see the result.
        buffer.setLength(0);
        buffer.append(out.toString());
    }

    /**
     * Splits at every separator; empty pieces are kept, so "a,,b" gives three parts and "" one.
     */
    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int from = 0;
        int index = s.indexOf(separator);
        while (index >= 0) {
            parts.addElement(s.substring(from, index));
            from = index + 1;
            index = s.indexOf(separator, from);
        }
        // The text after the last separator is always added, so a trailing separator gives an
        // empty last part.
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Writes every c as '%' and two hex digits, so an escaped name holds no c. Example: '/' in
     * "a/b" gives "a%2fb".
     */
    public static String escapeChar(String s, char c) {
        if (s.indexOf(c) < 0) {
            return s;
        }
        // Characters below 0x10 give a single hex digit and are padded to two. Characters above
        // 0xff give more than two.
        String code = Integer.toHexString(c);
        if (code.length() < 2) {
            code = "0" + code;
        }
        StringBuffer out = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == c) {
                out.append('%').append(code);
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Null becomes "", anything else is returned as it is.
     */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null becomes ""; then, as asked, the ends are trimmed, runs of white space become one
     * space, and letters are lowered.
     */
    public static String normalize(String s, boolean trim, boolean collapse, boolean lower) {
        if (s == null) {
            return "";
        }
        if (trim) {
            s = s.trim();
        }
        if (collapse) {
            StringBuffer out = new StringBuffer(s.length());
            boolean space = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Only these four characters collapse. A no-break space is kept as it is.
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    if (!space) {
                        out.append(' ');
                    }
                    space = true;
                } else {
                    out.append(c);
                    space = false;
                }
            }
            s = out.toString();
        }
        if (lower) {
            s = s.toLowerCase();
        }
        return s;
    }

    public static String formatText(String s, boolean trim, boolean collapse, boolean lower) {
        return normalize(s, trim, collapse, lower);
    }

    /**
     * Parses a decimal number into an int scaled by 10^decimals, e.g. "52.5200085" with 6 gives
     * 52520008 (extra digits are cut). Throws NumberFormatException on anything else.
     */
    public static int parseFixed(String s, int decimals) {
        // s must not be null.
        s = s.trim();
        boolean negative = false;
        int i = 0;
        // A lone sign has no digits and fails the digits check below.
        if (s.length() > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) {
            negative = s.charAt(0) == '-';
            i = 1;
        }
        long value = 0;
        int fraction = -1;
        boolean digits = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            // A second '.' falls through to the last branch and throws.
            if (c == '.' && fraction < 0) {
                fraction = 0;
            } else if (c >= '0' && c <= '9') {
                digits = true;
                if (fraction < 0) {
                    value = value * 10 + (c - '0');
                } else if (fraction < decimals) {
                    value = value * 10 + (c - '0');
                    fraction++;
                }
                // Checking after every digit keeps the long far from overflow.
                if (value > Integer.MAX_VALUE) {
                    throw new NumberFormatException(s);
                }
            } else {
                throw new NumberFormatException(s);
            }
        }
        if (!digits) {
            throw new NumberFormatException(s);
        }
        // Pads missing fraction digits. Example: "52.5" with 6 reads 525, then times 10^5 gives
        // 52500000.
        for (int f = fraction < 0 ? 0 : fraction; f < decimals; f++) {
            value *= 10;
        }
        // Scaling can overflow where the digits did not. Example: "3000" with 6 gives 3000000000,
        // which is rejected.
        if (value > Integer.MAX_VALUE) {
            throw new NumberFormatException(s);
        }
        // The smallest result is -Integer.MAX_VALUE, because the check above also rejects
        // Integer.MIN_VALUE.
        return (int) (negative ? -value : value);
    }
}
