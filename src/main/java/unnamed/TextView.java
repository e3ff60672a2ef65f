/*
 * A single-line text item that draws its text directly when it fits and otherwise paints a Canvas2
 * cache built for the item width. While a cache exists, onProgress adds up elapsed time and
 * requests a repaint once the sum exceeds 200.
 */
package unnamed;

public final class TextView extends Item {
   private static int repaintInterval = 200;
   private TextPainter font;
   private String text;
   private Canvas2 cache;
   private int elapsed;

   public final int getPreferredWidth() {
      // Never more than the current width.
      return Math.min(this.font.stringWidth(this.text), this.width);
   }

   public final int getPreferredHeight() {
      return this.font.getFontHeight();
   }

   public TextView(TextPainter font, String text) {
      this.font = font;
      this.text = text;
      this.setMinHeight(font.getFontHeight());
   }

   public final void onProgress(int delta) {
      if(this.cache != null) {
         // repaint the cached text once enough time has accumulated
         this.elapsed += delta;
         // 150 accumulated plus 60 gives 210, which repaints and starts again from 0.
         if(this.elapsed > repaintInterval) {
            this.requestRepaint();
            this.elapsed = 0;
            return;
         }
      }

   }

   public final void onMeasure(int width, int height) {
      // Only a new width changes the minimum, clamped to the text's width.
      if(width != this.width) {
         this.setMinWidth(Math.min(width, this.getPreferredWidth()));
      }

   }

   public final void updateCache(int x, int y, int width, int height) {
      // A cache is made only when the text is wider than the item; otherwise it is dropped.
      if(this.font.stringWidth(this.text) > this.width) {
         this.cache = new Canvas2(this.font, this.text, this.width, this.font.getColor());
      } else {
         this.cache = null;
      }
   }

   public final void draw(Canvas2 canvas, int x, int y) {
      if(this.cache != null) {
         this.cache.paint(canvas, x, y);
      } else {
         this.font.drawText(canvas, this.text, x, y);
      }
   }

   public final void setFont(TextPainter font) {
      this.font = font;
      // The cache is dropped, so draw paints the text directly until updateCache runs again.
      this.cache = null;
      this.setMinHeight(font.getFontHeight());
      this.repaint();
   }
}
