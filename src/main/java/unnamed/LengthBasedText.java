package unnamed;

/**
 * A text label whose height is given as a number of lines of its font.
 */
public class LengthBasedText extends WrappedLabel2 {
    /** Lines the text takes at least; it wraps to the width onto as many more as it needs. */
    public int lines;

    public LengthBasedText(int width, TextPainter font, String text) {
        super(0, 0, width, font, text);
    }

    public void draw(Canvas2 canvas, int x, int y) {
        if (height < lines * font.getFontHeight()) {
            setHeight(lines * font.getFontHeight());
        }
        drawLines(canvas, x, y);
    }
}
