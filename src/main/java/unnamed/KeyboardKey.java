/*
 * A single on-screen keyboard key with two drawing modes. The character constructor sizes the key
 * from CharFormatter and sets mode 0, which draws a glyph over an optional pressed highlight; the
 * label constructor sets mode 1, a gradient button with a centered text label. handleEvent marks
 * the key pressed and reports whether it fired; handleTouch and resetPressed clear the pressed
 * look again.
 */
package unnamed;

public final class KeyboardKey extends Item {
   private GlyphRenderer glyphRenderer;
   private TextPainter font;
   private char primaryChar;
   private char shiftedChar;
   private String label;
   private boolean pressed;
   private int mode;
   public boolean enabled;

   public KeyboardKey(int x, int y, int width, int height, String label) {
      super(x, y, width, height);
      this.label = label;
      // Mode 1 needs a font for its label; mode 0 keys draw through the glyph renderer instead.
      this.font = AppContext.getInstance().getFontSystem().createFont(1, true, false, -11842741, false);
      this.enabled = true;
      this.mode = 1;
   }

   public KeyboardKey(int x, int y, char primaryChar, char shiftedChar) {
      super(x, y, CharFormatter.getInstance().getKeyWidth(), CharFormatter.getInstance().getKeyHeight());
      this.pressed = false;
      this.primaryChar = primaryChar;
      this.shiftedChar = shiftedChar;
      this.glyphRenderer = CharFormatter.getInstance().defaultRenderer;
      this.enabled = true;
      this.mode = 0;
   }

   public final void draw(Canvas2 canvas, int x, int y) {
      switch(this.mode) {
      case 0:
         CharFormatter formatter = CharFormatter.getInstance();
         if(this.pressed && this.enabled) {
            // The highlight glyph is centered on the key: a 40-wide highlight on a 30-wide key
            // starts 5 pixels left of x, and the same holds vertically.
            int highlightX = x - (this.glyphRenderer.getGlyphWidth('\ued3d') - formatter.getKeyWidth()) / 2;
            int highlightY = y - (this.glyphRenderer.getGlyphHeight('\ued3d') - formatter.getKeyHeight()) / 2;
            this.glyphRenderer.drawGlyph('\ued3d', canvas, highlightX, highlightY);
         }

         GlyphRenderer renderer = this.glyphRenderer;
         char glyph;
         // A disabled key draws shiftedChar, an enabled key primaryChar.
         if(!this.enabled) {
            glyph = this.shiftedChar;
         } else {
            glyph = this.primaryChar;
         }

         renderer.drawGlyph(glyph, canvas, x + formatter.getPaddingX(), y + CharFormatter.getPaddingY());
         return;
      case 1:
         // Pressed and released states use different gradients and border and text colors.
         if(!this.pressed) {
            LayoutBox.fillGradientRows(canvas, 16382715, 13160156, x, y, this.width, this.height);
            canvas.setColor(-11842741);
         } else {
            LayoutBox.fillGradientRows(canvas, 8104929, 155334, x, y, this.width, this.height);
            canvas.setColor(-1);
         }

         canvas.drawRect(x, y, this.width, this.height);
         // Centers the label: a 60-wide key with a 20-wide label starts it 20 pixels in.
         x += (this.width - this.font.stringWidth(this.label)) / 2;
         y += (this.height - this.font.getFontHeight()) / 2;
         TextWrap.drawText(canvas, this.font, this.label, x, y, new int[2], CharFormatter.getInstance().labelGlyphs);
      default:
      }
   }

   public final int handleEvent(InputEvent event) {
      // Any event except a drag release or a tap marks the key pressed.
      if(!event.isDragRelease() && !event.isTap()) {
         this.pressed = true;
      }

      // Returns 3 only for an enabled key on a non-press event of subkind 1 or 2; every other case
      // returns -2.
      if(!event.isPress() && event.isSubkindOneOrTwo() && this.enabled) {
         return 3;
      } else {
         return -2;
      }
   }

   public final int handleTouch(InputEvent event, int x, int y) {
      // pressed is cleared before delegating, so the highlight is not drawn afterwards.
      this.pressed = false;
      return super.handleTouch(event, x, y);
   }

   /** Paints the key inside a parent whose origin is at (x, y). */
   public final void drawAt(Canvas2 canvas, int x, int y) {
      paintIfVisible(canvas, x, y);
   }

   public final void resetPressed() {
      this.pressed = false;
   }
}
