package unnamed;

/** 
 * A WrappedLabel whose height is computed from its styles.
 */
public class StyledLabel extends WrappedLabel {
    public StyledLabel(int x,
            int y, int width, int height, int refMetric, TextPainter defaultStyle, 
            String tag, GlyphRenderer icons, int chainFlags, TextPainter[] styleCatalog, ImageWrapper cursor) {
        super(x, y, width, height, refMetric, defaultStyle, tag, false,  icons, chainFlags, styleCatalog, cursor);
        computeHeight(true);
    }

    public final void invalidate(boolean subtreeRemove) {
        // Heights are recomputed before the superclass invalidates, so that it sees the new
        // content height.
        computeHeight(subtreeRemove);
        super.invalidate(subtreeRemove);
    }

    public final TextPainter getStyle(int c, boolean unmasked) {
        if (unmasked) {
            // An unmasked index past the style table falls back to textPainter, so it never
            // returns null.
            return c < styles.length ? styles[c] : textPainter;
        }
        // A masked lookup returns null beyond stateCount, so computeHeight uses textPainter
        // directly in that case.
        return c <= stateCount ? super.getStyle(c, unmasked) : null;
    }

    /**
     * Sums the heights of all text in the label, plus padding.
     */
    public void computeHeight(boolean unmasked) {
        int height = defaultPadding() * 2;

        if (unmasked) {
            for (int t = 0; t < lines.length; t++) {
                height += getStyle(t, unmasked).getFontHeight();
            }
        } else {
            // The masked height counts stateCount + 1 lines of the fallback style.
            height += textPainter.getFontHeight() * (stateCount + 1);
        }
        setHeight(height);
    }
}
