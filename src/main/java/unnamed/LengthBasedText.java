package unnamed;

/**
 * A text label whose height is given as a number of lines of its font.
 */
public class LengthBasedText extends WrappedLabel2 {
    /** Lines shown; the text is rewrapped to this many lines when painted. */
    public int lines;

    private int shownLines;

    public LengthBasedText(int width, TextPainter font, String text) {
        super(0, 0, width, font, text);
        shownLines = 0;
    }

    public void draw(Canvas2 canvas, int x, int y) {
        if (lines > 0 && lines != shownLines) {
            shownLines = lines;
            setMaxLines(lines);
        }
        drawLines(canvas, x, y);
    }
}
