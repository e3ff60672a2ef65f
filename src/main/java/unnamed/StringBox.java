package unnamed;

/**
 * A styled label drawn inside a one-pixel border (the mode caption of a list, say).
 */
public class StringBox extends StyledLabel {
    private int borderColor = -1;
    private int innerColor = -1;

    public StringBox(int width, int padding, TextPainter font, String text) {
        super(0, 0, width, padding, 0, font, text, SearchFactory.glyphs, 0, new TextPainter[] {font}, null);
    }

    /** A colour of -1 leaves that line out. */
    public void setBorderColors(int borderColor, int innerColor) {
        this.borderColor = borderColor;
        this.innerColor = innerColor;
    }

    public void paint(Canvas2 canvas, int x, int y) {
        super.paint(canvas, x, y);
        if (borderColor != -1) {
            canvas.setGraphicsColor(borderColor);
            // MIDP drawRect covers width + 1 pixels, so width - 1 keeps the border inside the box.
            canvas.drawRect(x, y, width - 1, height - 1);
        }
        // The inner line sits one pixel in and needs more than 2 pixels each way to fit.
        if (innerColor != -1 && width > 2 && height > 2) {
            canvas.setGraphicsColor(innerColor);
            canvas.drawRect(x + 1, y + 1, width - 3, height - 3);
        }
    }
}
