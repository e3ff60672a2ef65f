package unnamed;

/**
 * Every method works on a single character passed in by the caller.
 */
public interface GlyphRenderer {
    boolean matchAt(char c, Graphics2 g, int x, int y);
    boolean isDelimiter(char c);
    String name();
    int charType(char c);
    int priority(char c);
}
