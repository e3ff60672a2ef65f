/*
 * Wraps a platform Image and forwards pixel reads, width and height. crop passes the region and
 * target size to ImageOps.subImage with a final argument of 0. getGraphics wraps a fresh Graphics
 * in a Canvas2 on every call.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageWrapper {
  public final Image image;

  public ImageWrapper(Image image) {
    this.image = image;
  }

  public void readPixels(int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
    this.image.getRGB(rgb, offset, scanLength, x, y, width, height);
  }

  public ImageWrapper crop(int x, int y, int width, int height, int targetWidth, int targetHeight) {
    return ImageOps.subImage(this, x, y, width, height, targetWidth, targetHeight, 0);
  }

  public Canvas2 getGraphics() {
    return new Canvas2(this.image.getGraphics());
  }

  public int getHeight() {
    return this.image.getHeight();
  }

  public int getWidth() {
    return this.image.getWidth();
  }
}
