/*
 * A platform canvas that hands drawing, error display and invalidation to one Canvas2 built around
 * itself. Each paint wraps the incoming Graphics in a new Canvas2 and passes it to render.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MapCanvas extends Canvas {
  private final Canvas2 painter = new Canvas2(this);

  public final void paint(Graphics graphics) {
    this.painter.render(new Canvas2(graphics));
  }

  public final void showError(Exception e) {
    this.painter.showError(e);
  }

  public final void refresh() {
    this.painter.invalidate();
  }

  public final void repaintNow() {
    this.repaint();
  }

  public final int getViewWidth() {
    return this.getWidth();
  }

  public final int getViewHeight() {
    return this.getHeight();
  }
}
