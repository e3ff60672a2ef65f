/*
 * Draws a horizontal bar filled in proportion to a percent from 0 to 100. Style 1 is a frame with
 * a fill inside; style 0 puts a label, a bar one font-height tall and a value text side by side.
 * The first constructor fixes the percent and texts; the second starts at 0 and relies on
 * setProgress, which repaints only on a change.
 */
package unnamed;

public final class ProgressBar extends Item {
   private int percent;
   private String label;
   private int labelWidth;
   private TextPainter barStyle;
   private int padding;
   private int valueWidth;
   private String valueText;
   // Style 1 is a plain framed bar (the splash screen), 0 the labelled bar.
   public int style;
   private int fillColor = 4218283;
   private int frameColor = 15199992;

   public final void draw(Canvas2 canvas, int x, int y) {
      if (this.style == 1) {
         canvas.setColor(this.frameColor);
         canvas.drawRect(x, y, this.width - 1, this.height - 1);
         canvas.setColor(this.fillColor);
         // The fill spans the inner width scaled by percent, so width 102 at 50% fills 50 pixels.
         canvas.fillRect(x + 1, y + 1, (this.width - 2) * this.percent / 100, this.height - 2);
         return;
      }
      canvas.setFont(this.barStyle);
      int barX = x + 4;
      barX += this.labelWidth;
      barX += 4;
      int barY = y + this.padding;
      // Four 4-pixel gaps surround the label, bar and value: width 200 with label 40 and value 30
      // gives a 114-pixel bar, filled 28 pixels at 25% because integer division drops the
      // fraction.
      int barWidth = this.width - this.labelWidth - this.valueWidth - 4 - 4 - 4 - 4;
      if (this.label != null) {
         canvas.setColor(-16777216);
         canvas.drawString(this.label, x + 4, barY);
      }

      // These fixed colors mean setColors affects only style 1.
      canvas.setColor(15199992);
      canvas.fillRect(barX, barY, barWidth, this.barStyle.getFontHeight());
      canvas.setColor(4218283);
      canvas.fillRect(barX, barY, barWidth * this.percent / 100, this.barStyle.getFontHeight());
      if (this.valueText != null) {
         canvas.setColor(-16777216);
         canvas.drawString(this.valueText, x + this.width - 4 - this.valueWidth, barY);
      }
   }

   public ProgressBar(int width, TextPainter barStyle, int padding, int labelWidth, int valueWidth, String label, String valueText, int percent) {
      // The height is the padding above and below one font height; out-of-range percents are
      // clamped, so 130 becomes 100.
      super(0, 0, width, padding + barStyle.getFontHeight() + padding);
      if (percent < 0) {
         percent = 0;
      } else if (percent > 100) {
         percent = 100;
      }

      this.barStyle = barStyle;
      this.padding = padding;
      this.labelWidth = labelWidth;
      this.valueWidth = valueWidth;
      this.label = label;
      this.valueText = valueText;
      this.percent = percent;
   }

   /**
    * A bar at (x, y) of the given width and bar height, with label and value widths, the bar and
    * value fonts and the label; it starts empty.
    */
   public ProgressBar(int x, int y, int labelWidth, int valueWidth, TextPainter barStyle, TextPainter valueStyle, int width, int barHeight, String label) {
      super(x, y, width, barHeight);
      this.barStyle = barStyle;
      this.labelWidth = labelWidth;
      this.valueWidth = valueWidth;
      // An empty label is stored as null so that draw skips it; padding and percent stay 0.
      this.label = label != null && label.length() > 0 ? label : null;
   }

   public final void setColors(int fill, int frame) {
      this.fillColor = fill;
      this.frameColor = frame;
   }

   /** Percent done, clamped to 0..100. */
   public final void setProgress(int percent) {
      int clamped = Math.max(0, Math.min(100, percent));
      if (clamped != this.percent) {
         this.percent = clamped;
         repaint();
      }
   }
}
