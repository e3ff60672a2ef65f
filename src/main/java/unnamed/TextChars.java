package unnamed;

/**
 * Character classes used by the text wrapping code.
 */
public final class TextChars {
    private TextChars() {
    }

    /** Space, tab, line breaks and the no-break space count as white space. */
    public static boolean isWhitespace(char c) {
        // The ideographic space U+3000 counts as white space as well.
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u00a0' || c == '\u3000';
    }
}
