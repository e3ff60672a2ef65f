/*
 * Font factory that, when the compact flag is set, raises size codes 1 and 2 by one step before
 * passing them to TextFont. The loop body runs exactly once.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class CompactLayout
extends TextFont
{
  private final boolean compact;
  
  public final TextPainter createFont(int size, final boolean mono, final boolean underlined, final int flags, final boolean italic) {
    for (;;) {
      if (compact) switch (size) {
        case 1:
          size = 2;
          break;
        case 2:
          size = 3;
          break;
      }
      break;
    }
    return super.createFont(size, mono, underlined, flags, italic);
  }
  
  public CompactLayout(final int height) {
    // The flag is set when the height exceeds 18 small system-font lines. For example, with a
    // 12-pixel font it is set for heights above 216.
    compact = ((height > Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 18));
  }
}
