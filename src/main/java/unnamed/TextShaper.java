package unnamed;

/**
 * Prepares text for the device font: drops the invisible formatting characters (soft hyphen,
 * zero-width space, direction marks) that fonts draw as boxes and turns no-break spaces into
 * spaces.
 */
public final class TextShaper {
    private TextShaper() {
    }

    public static String shape(String s) {
        if (s == null) {
            return null;
        }
        int len = s.length();
        int i = 0;
        // Finds the first character that needs changing.
        while (i < len && !isSpecial(s.charAt(i))) {
            ++i;
        }
        // Most strings have nothing to change and are returned as they are.
        if (i == len) {
            return s;
        }
        StringBuffer out = new StringBuffer(len);
        // The untouched prefix is copied in one piece.
        out.append(s.substring(0, i));
        for (; i < len; ++i) {
            char c = s.charAt(i);
            // The no-break space must be tested first. isSpecial also matches it, and the next
            // branch would drop it instead of turning it into a space.
            if (c == '\u00a0') {
                out.append(' ');
            } else if (!isSpecial(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static boolean isSpecial(char c) {
        return c == '\u00a0' || c == '\u00ad' || c == '\u200b' || c == '\u200e' || c == '\u200f'
                || c == '\ufeff';
    }
}
