package unnamed;

/**
 * One text row of a route step: wrapped text in a colour, aligned left (0), centred (1) or
 * right (2), at most a given number of lines.
 */
public class Row extends WrappedLabel2 implements Component {

    public Row(int x, int y, int width, TextPainter font, Object text) {
        // String.valueOf turns a null text into the word "null".
        super(x, y, width, font, String.valueOf(text));
    }

    /** With ellipsize set the row keeps one line and ends in "..." when too wide. */
    public Row(int x, int y, int width, TextPainter font, String text, boolean ellipsize) {
        super(x, y, width, font, text, ellipsize);
    }

    /** The height of the wrapped lines (the block height is unbounded without a line limit). */
    public int getPreferredHeight() {
        // One font height per wrapped line: 3 lines of a 12-pixel font give 36.
        return lines.length * font.getFontHeight();
    }

    public void draw(Canvas2 canvas, int x, int y) {
        drawLines(canvas, x, y);
    }
}
