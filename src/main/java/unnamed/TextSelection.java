package unnamed;

/**
 * The optional image drawn at the start of a label's cursor line (a result marker or an icon);
 * without an image it takes no room.
 */
public final class TextSelection {
    private final ImageWrapper image;

    public TextSelection(ImageWrapper image) {
        this.image = image;
    }

    public boolean hasImage() {
        return this.image != null;
    }

    /**
     * With no image the width is 0, so text starts where the image would be.
     */
    public int getWidth() {
        return this.image != null ? this.image.getWidth() : 0;
    }

    /**
     * Without an image nothing is drawn.
     */
    public void draw(Canvas2 canvas, int x, int y) {
        if (this.image != null) {
            canvas.drawImage(this.image, x, y);
        }
    }
}
