/*
 * Draws single characters on a Canvas2 and reports their support and size.
 */
package unnamed;

public interface GlyphRenderer {
    boolean drawGlyph(char c, Canvas2 g, int x, int y);
    boolean hasGlyph(char c);
    String getKey();
    int getGlyphWidth(char c);
    int getGlyphHeight(char c);
}
