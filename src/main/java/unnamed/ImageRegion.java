package unnamed;

/**
 * An item that shows one image, centred in the size it is given.
 */
public class ImageRegion extends Item {
    private final ImageWrapper image;

    public ImageRegion(ImageWrapper image) {
        super(0, 0, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
        this.image = image;
    }

    /**
     * Centres by splitting the spare space; an image larger than the item gets a negative offset
     * and overflows both sides equally.
     */
    public void draw(Canvas2 canvas, int x, int y) {
        if (image != null) {
            canvas.drawImage(image, x + (width - image.getWidth()) / 2, y + (height - image.getHeight()) / 2);
        }
    }
}
