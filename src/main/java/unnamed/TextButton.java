/*
 * A focusable widget that draws its label inside a frame: a gradient frame when it is focused and
 * highlighted, a plain inner frame otherwise. The constructor sizes it from the text, capped at
 * maxWidth. onLayout then wraps the text as needed, resizes the widget to fit its lines and places
 * it within the given span according to the alignment.
 */
package unnamed;

public final class TextButton extends Widget {

  private int textColor = 0xff2a4568;

  private int originX;

  private int alignment;

  private int width;

  private final int maxWidth;

  private String[] lines;

  private boolean wrapped;

  /**
   * palette and reversePalette hold the same three colours in opposite order, and the frame colour
   * tables below are built from them.
   */
  private static int[] palette = { 0xffb5d5f9, 0x00425693, 0x00025ec6, };

  private static int[] reversePalette = { 0x00025ec6, 0x00425693, 0xffb5d5f9, };

  private static int[][] cornerColors = {
      { 0x00ffffff, palette[0], palette[0], },
      { palette[0], palette[0], palette[1], },
      { palette[0], palette[1], palette[2], }, };

  private static int[][] sideColors = {
      { palette[0], palette[0], },
      { palette[1], palette[1], }, { palette[2], palette[2], }, };

  private static int[][] bottomColors = {
      { reversePalette[2], reversePalette[1], reversePalette[0], },
      { reversePalette[2], reversePalette[2], reversePalette[1], },
      { 0x00ffffff, reversePalette[2], reversePalette[2], }, };

  /**
   * 14 is two 3-pixel frame insets plus two 4-pixel text paddings, the same 3*2+4*2 used when
   * setting the width.
   */
  public final int innerWidth() {
    return super.width - 14;
  }
  
  public boolean highlighted = true;
  
  public final boolean isHighlighted() {
    return highlighted;
  }

  public final int handlePointer(InputEvent ev) {
    // Returns -3 for pointer events whose subkind is one or two, and -1 for any other.
    if (!ev.isSubkindOneOrTwo()) {
      return -1;
    }
    return -3;
  }

  public final int handleKey(KeyStroke ev) {
    if (!isFocused()) {
      return super.handleKey(ev);
    }
    switch (ev.secondTo) {
    case 7:
      return -3;
    }
    return super.handleKey(ev);
  }

  public final void paint(Canvas2 vg, int x, int y) {
    // This local is true only when the button is both focused and highlighted; the field alone
    // picks the fill colours.
    boolean highlighted = isFocused() && this.highlighted;
    
    if (highlighted) {
      LayoutBox.paintGradientFrame(vg, x, y, super.width, super.height, cornerColors, palette, sideColors,
          bottomColors, reversePalette);
    } else {
      LayoutBox.paintInnerFrame(vg, x, y, super.width, super.height);
    }
    
    int startColor = -1;
    if (this.highlighted) {
      if (!isFocused()) {
        startColor = 0xfcfcfc;
      } else {
        startColor = 0x7babe1;
      }
    }
    int endColor = -1;
    if (this.highlighted) {
      if (isFocused()) {
        endColor = 0x00025ec6;
      } else {
        endColor = 0xeeeeee;
      }
    }
    int px = x + 4 + 3;
    int py = y + 4 + 3;
    LayoutBox.fillGradient(vg, startColor, endColor, x + 3, y + 3,
        super.width - 6, super.height - 6);
    // Text colour is -1 when focused and highlighted, textColor when only highlighted, and
    // -3618616 otherwise.
    textPainter.setColor(highlighted ? -1 : this.highlighted ? textColor : -3618616);
    for (int i = 0; i < lines.length; i++) {
      textPainter.drawString(vg, lines[i], px
          + (innerWidth() - textPainter.stringWidth(lines[i])) / 2, py
          + (i * textPainter.getHeight()));
    }

    if (isFocused()) {
      vg.setColor(0xc0d7f1);
      vg.fillRect(x + 3, y + 2, super.width - 6, 1);
    }
  }

  public final void onLayout(int w, int h) {
    // wrapped works as a toggle: a call while it is false does the layout and sets it, and the
    // next call only clears it, so layout runs on every other call.
    if (!wrapped) {
      if (w != offsetX) {
        alignText();
      }
      if (h != super.width) {
        if (textPainter.stringWidth(name) > innerWidth()) {
          lines = LayoutBox.wrapText(innerWidth(), 6, textPainter, name, 0,
              false);
        } else {
          lines = new String[] { name, };
        }
        wrapped = true;
        // Height is the number of lines times the font height plus 14; for example, two 12-pixel
        // lines give 38.
        setHeight((textPainter.getHeight() * lines.length) + 4 * 2 + 6);
        int maxWidth = 0;
        for (int i = 0; i < lines.length; i++) {
          int size = textPainter.stringWidth(lines[i]);
          if (maxWidth < size) {
            maxWidth = size;
          }
        }
        wrapped = true;
        setWidth(maxWidth + 3 * 2 + 4 * 2);
        alignText();
      }
    } else {
      wrapped = false;
    }
  }

  /**
   * width is the span the button is aligned within, and maxWidth is that span less 8. For example,
   * with width 120 and text 50 wide the start width is min(112, 64) = 64.
   */
  public TextButton(int x, int y, String name, TextPainter textPainter, int alignment,
      int width) {
    super(x, y, 0, 0, 0, 0, textPainter);
    this.name = name;
    this.alignment = alignment;
    this.width = width;
    this.originX = x;
    this.maxWidth = width - 2 * 4;
    setWidth(Math.min(maxWidth, textPainter.stringWidth(this.name) + 3 * 2 + 4 * 2));
  }

  /**
   * Alignment 0 keeps originX, 1 centres and 2 right-aligns within width; for example, width 120
   * and widget width 64 centred give originX+28. Any other value leaves x unchanged.
   */
  private void alignText() {
    wrapped = true;
    switch (this.alignment) {
    case 0:
      setX(originX);
      return;
    case 1:
      setX(originX + (width - super.width) / 2);
      return;
    case 2:
      setX(originX + (width - super.width));
      return;
    }
  }
}
