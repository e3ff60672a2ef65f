package unnamed;

/**
 * In-line icons: a text run holds the marker character 1 followed by the icon's character, which
 * the glyph renderer of the label draws in place (see TextWrap.drawTextSegment).
 */
public final class Symbols {
    public static final char MARKER = '\u0001';

    private Symbols() {
    }

    public static String forKey(char key) {
        return new StringBuffer(2).append(MARKER).append(key).toString();
    }
}
