package unnamed;

public class WrappedLabel2 extends Item {

    /**
     * Maximum number of lines the label may occupy. The text lines are rewrapped whenever this value
     * changes.
     */
    private int maxLines;

    /**
     * The height of a single line, in pixels, as reported by the current font.
     */
    private int lineHeight;

    /**
     * By default, text of the label is wrapped within <code>maxLines</code> lines. If <code>ellipsize</code>
     * is <code>true</code>, text of single-line labels is truncated with "..." whenever it exceeds the width
     * of the field. Multi-line labels are never truncated.
     */
    private boolean ellipsize;

    /**
     * Font of the label.
     */
    public TextPainter font;

    /**
     * Text of the label.
     */
    public String text;

    /**
     * List of text lines, produced from <code>text</code>. The text may be wrapped to 1-n lines, with
     * wrapped text part spread over several elements.
     */
    public String[] lines;

    /**
     * Color of label text.
     *
     * Defaults to opaque black.
     */
    public int color = -16777216;

    /**
     * Alignment mode of the label: 0 is left, 1 is centered, 2 is right.
     *
     * Defaults to 0.
     */
    public int alignment;

    /**
     * Returns the string representation of this label.
     *
     * @return string representation of this label.
     */
    public String toString() {
        return super.toString();
    }


    public final void drawLine(Canvas2 canvas, String text, int x, int y) {
        canvas.setPaintColor(color);
        canvas.setFont(font);
        int fontColor = font.getColor();
        font.setColor(color);
        canvas.drawString(text, x, y);
        // Puts the font's own color back after drawing, so other users of the same font keep their
        // color.
        font.setColor(fontColor);
    }


    /**
     * Sets the maximum number of lines that the label will have after wrapping.
     *
     * @param maxLines maximum number of lines.
     */
    public final void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        rewrap();
    }

    /**
     * Sets the ellipsize mode of the label.
     *
     * @param ellipsize whether single-line text is truncated to fit the width.
     */
    public final void setEllipsize(boolean ellipsize) {
        this.ellipsize = ellipsize;
        rewrap();
    }

    public final void onMeasure(int width, int height) {
        // The label never grows wider than its widest text segment, so wide text keeps the
        // requested width and narrow text shrinks to fit.
        if (width != this.width) {
            setWidth(Math.min(width, measureTextWidth()));
        }
    }

    public final void onLayout(int width, int height) {
        // Compares the new height against the stored width, so a rewrap runs whenever those two
        // differ, not only when the height changes.
        if (height != this.width) {
            // Unlimited single-line labels without ellipsis keep their single line, so only
            // wrapping or ellipsizing labels are rewrapped.
            if (maxLines > 1 || ellipsize) {
                rewrap();
            }
        }
    }

    /**
     * Sets the text of the label. The label rewraps the new text if it differs from the
     * previous one.
     *
     * @param text new text of the label.
     */
    public final void setText(String text) {
        String oldText = this.text;
        this.text = text;
        // A null text keeps the old lines, and unchanged text skips the rewrap and its change
        // notification.
        if (text != null && !text.equals(oldText)) {
            rewrap();
        }
    }

    /**
     * Height of the label's text block. If the maximum number of lines is
     * <code>Integer.MAX_VALUE</code>, the method returns <code>Integer.MAX_VALUE</code>.
     *
     * @return height of the label's text block.
     */
    public final int getBlockHeight() {
        // Guards the multiplication: with the unlimited default, maxLines times the line height
        // would overflow int.
        return (maxLines != Integer.MAX_VALUE) ? maxLines * font.getFontHeight() : Integer.MAX_VALUE;
    }

    public final int getMaxLineWidth() {
        int result = 0;
        for (int i = 0; i < lines.length; i++) {
            // Width of the widest current wrapped line, taken from the first element of the
            // measurement result; zero when there are no lines.
            int w = TextWrap.measureChars(font, lines[i], null)[0] + 0;
            if (w > result) result = w;
        }
        return result;
    }

    /**
     * Computes the width of the widest newline-separated line of the text.
     */
    public final int measureTextWidth() {
        int result = 0;

        // Walks the text one newline-separated segment at a time; text with no newline is measured
        // as a single segment, and a trailing newline adds an empty segment of width zero.
        int start = 0;
        while (true) {
            int end = text.indexOf("\n", start);
            int len;
            if (end == -1) {
                len = text.length() - start;
            } else {
                len = end - start;
            }

            String segment = text.substring(start, start + len);
            result = Math.max(result, TextWrap.measureChars(font, segment, null)[0]);

            if (end == -1) break;
            // Skips the newline itself so the next segment starts just after it.
            start = end + 1;
        }

        return result;
    }

    /** A plain label draws its wrapped lines at its top left. */
    public void draw(Canvas2 canvas, int x, int y) {
        drawLines(canvas, x, y);
    }

    public final void drawLines(Canvas2 canvas, int x, int y) {
        // For centered text, half the block width minus half the string width; with a block of 100
        // and a string of 40, the line starts at x + 50 - 20 = x + 30.
        int blockWidth = width - 0;
        int paintColor = canvas.getPaintColor();
        TextPainter paintFont = canvas.getFont();
        // Lines whose top reaches the label's bottom edge are not drawn, so wrapped text taller
        // than the label is clipped line by line.
        int yExtent = y + height;
        for (int i = 0; i < lines.length; i++) {
            // Lines below the label's height are not drawn.
            if (y >= yExtent) {
                break;
            }

            int stringX;
            switch (alignment) {
                case 1: // centered
                    stringX = x + (blockWidth >> 1) - (font.stringWidth(lines[i]) >> 1);
                    break;
                case 2: // right
                    stringX = x + blockWidth - font.stringWidth(lines[i]);
                    break;
                default:
                    stringX = x;
                    break;
            }
            if (i == 0) {
                switch (alignment) {
                    case 0: // left
                        drawLine(canvas, lines[i], stringX + 0 + 0, y);
                        break;
                    default:
                        drawLine(canvas, lines[i], stringX + 0, y);
                }
            } else {
                drawLine(canvas, lines[i], stringX, y);
            }
            y += lineHeight;
        }
        // Restores the canvas color and font saved before drawing, since each drawn line changes
        // both.
        canvas.setPaintColor(paintColor);
        canvas.setFont(paintFont);
    }

    private void rewrap() {
        // Postponed until text has been received
        if (text != null) {
            switch (maxLines) {
                case 1:
                    String text = this.text;

                    if (ellipsize) {
                        // Only text wider than the label gets "..."
                        int newWidth = (width - 0);
                        if (font.stringWidth(text) > newWidth) {

                            // Text is wider than the label, needs ellipsation.
                            newWidth -= font.stringWidth("...");
                            // Finds the first prefix wider than the reserved space and keeps one
                            // character fewer. If no such prefix is found, the text is kept
                            // without a suffix even though it is too wide.
                            for (int i = 2; i < text.length(); i++) {
                                if (font.substringWidth(text, 0, i) > newWidth) {
                                    text = text.substring(0, i - 1) + "...";
                                    break;
                                }
                            }
                        }
                    }

                    lines = new String[]{text};
                    break;
                default:
                    int cw = width - 0;
                    lines = LayoutBox.wrapText(cw, maxLines, font, this.text, 0, true);
                    break;
            }
            // Label height always follows the number of lines, and the change is reported to
            // listeners.
            setHeight(lines.length * lineHeight);
            notifyChanged();
        }
    }

    public WrappedLabel2(TextPainter font, String text) {
        this.text = text;
        this.lines = new String[]{text};
        this.font = font;
        // Unlimited lines means the block height is reported as Integer.MAX_VALUE.
        this.maxLines = Integer.MAX_VALUE;
        this.lineHeight = font.getFontHeight();
    }

    public WrappedLabel2(int x, int y, int width, TextPainter font, String text, boolean ellipsize) {
        // Starts one line high; setText then rewraps and resets the height from the actual line
        // count.
        super(x, y, width, font.getFontHeight());

        this.font = font;
        this.maxLines = 1;
        this.ellipsize = ellipsize;
        this.lineHeight = font.getFontHeight();

        // Lay out the label through the setter
        setText(text);
    }

    /**
     * Create a single-line label and adjust its size to match <code>text</code>.
     *
     * @param x      x-offset of label in parent.
     * @param y      y-offset of label in parent.
     * @param font   font of label.
     * @param text   text of the label.
     */
    public WrappedLabel2(int x, int y, TextPainter font, String text) {
        super(x, y, font.stringWidth(text), font.getFontHeight());

        this.text = text;
        this.lines = new String[]{text};
        this.font = font;
        this.maxLines = 1;
        this.lineHeight = font.getFontHeight();
        this.alignment = 0; // left
    }

    /**
     * Create a label starting at (<code>x</code>, <code>y</code> ) in parent's
     * space and having width of <code>width</code>, where the text is wrapped to
     * <code>maxLines</code> lines.
     *
     * @param x        x-offset of label in parent.
     * @param y        y-offset of label in parent.
     * @param width    width of label in pixels.
     * @param maxLines maximum number of lines that this label may have.
     * @param font     font used in the label.
     * @param text     text of label.
     */
    public WrappedLabel2(int x, int y, int width, int maxLines, TextPainter font, String text) {
        super(x, y, width, 0);

        this.text = text;
        // Lines are wrapped here, before font and lineHeight are assigned, so the constructor
        // argument is passed directly; setHeight uses the font's height for the same reason.
        this.lines = LayoutBox.wrapText(width, maxLines, font, text, 0, true);

        // Height follows the number of wrapped lines.
        setHeight(lines.length * font.getFontHeight());

        this.font = font;
        this.maxLines = maxLines;
        this.lineHeight = font.getFontHeight();
        this.alignment = 0; // left
    }

    /**
     * Create a label starting at (<code>x</code>, <code>y</code> ) in parent's
     * space and having width of <code>width</code>.
     *
     * @param x     x-offset of label in parent.
     * @param y     y-offset of label in parent.
     * @param width width of label in pixels.
     * @param font  font used in the label.
     * @param text  text of label.
     */
    public WrappedLabel2(int x, int y, int width, TextPainter font, String text) {
        this(x, y, width, Integer.MAX_VALUE, font, text);
    }

    public final int getMaxHeight() {
        return getBlockHeight();
    }

    public final int getMaxWidth() {
        return getMaxLineWidth();
    }

    public final void setPosition(int x, int y) {
        setLocation(x, y);
    }

    /** The lines changed: the label is repainted (its height change already told the parent). */
    private void notifyChanged() {
        repaint();
    }
}
