package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws part of an image with a MIDP transform; returns false when there is nothing to draw or the
 * region lies outside the image.
 */
public final class RegionRenderer {
    private RegionRenderer() {
    }

    public static boolean drawRegion(ImageWrapper image, Canvas2 canvas, int srcX, int srcY, int width, int height,
            int transform, int destX, int destY, int anchor) {
        Image source = image == null ? null : image.image;
        Graphics g = canvas.graphics;
        if (source == null || g == null || width <= 0 || height <= 0) {
            return false;
        }
        // The source rectangle must lie wholly inside the image, because MIDP Graphics.drawRegion
        // throws IllegalArgumentException otherwise.
        if (srcX < 0 || srcY < 0 || srcX + width > source.getWidth() || srcY + height > source.getHeight()) {
            return false;
        }
        g.drawRegion(source, srcX, srcY, width, height, transform, destX, destY, anchor);
        return true;
    }
}
