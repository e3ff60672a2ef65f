package unnamed;

/**
 * An image in a list or page; it may be empty until the image arrives (setImage), and can carry a
 * caption label drawn under the image.
 */
public class Region extends Item {
    private ImageWrapper image;
    private final WrappedLabel caption;

    public Region(int x, int y, ImageWrapper image) {
        // The size is taken from the image at construction; setImage later does not resize, and a
        // null image gives 0 by 0.
        super(x, y, image != null ? image.getWidth() : 0, image != null ? image.getHeight() : 0);
        this.image = image;
        this.caption = null;
    }

    public Region(WrappedLabel caption) {
        this.caption = caption;
        if (caption != null) {
            setSize(caption.width, caption.height);
        }
    }

    public boolean isLoaded() {
        return this.image != null;
    }

    public void setImage(ImageWrapper image) {
        this.image = image;
        repaint();
    }

    public void draw(Canvas2 canvas, int x, int y) {
        int imageHeight = 0;
        if (this.image != null) {
            // The image is centred across the item width. The caption starts under it, or at the
            // top while the image is not loaded.
            canvas.drawImage(this.image, x + (this.width - this.image.getWidth()) / 2, y);
            imageHeight = this.image.getHeight();
        }
        if (this.caption != null) {
            this.caption.paint(canvas, x, y + imageHeight);
        }
    }
}
