/*
 * A labeled check box: a square knob whose side is the label font height minus 4, followed by a
 * wrapped text label added as a child. Layout puts the label 8 pixels past the knob's width and
 * sizes the box to the taller of knob and label plus 8. The checked state flips through setChecked
 * on an input event of subkind 1 or 2, or on a key stroke with code 7 while enabled; each flip
 * requests a repaint. draw paints the knob and any focus ring, picks the label color, then lets
 * the container draw the label.
 */
package unnamed;

public final class CheckBox extends NodeContainer {
   private final WrappedLabel2 label;
   private boolean enabled = true;
   public boolean checked = false;
   public int color;

   public final boolean isPassThrough() {
      return this.enabled;
   }

   public final void draw(Canvas2 canvas, int x, int y) {
      // The knob is inset by 4 on both axes; the container is later drawn at the original origin
      // by subtracting the 4 again.
      y = y + 4;
      x += 4;
      int boxSize = this.getInnerWidth();
      LayoutBox.paintKnob(canvas, x, y, boxSize, this.checked, this.enabled);
      if(this.isFocused()) {
         LayoutBox.paintFocusRing(canvas, x, y, boxSize, boxSize);
      }

      WrappedLabel2 labelView = this.label;
      int textColor;
      // Disabled text takes one fixed color; enabled text uses the public color field, or a fixed
      // color while focused.
      if(this.enabled) {
         if(!this.isFocused()) {
            textColor = this.color;
         } else {
            textColor = -11103760;
         }
      } else {
         textColor = -7566196;
      }

      labelView.color = textColor;
      super.draw(canvas, x - 4, y - 4);
   }

   public final int handleInput(InputEvent event, int x, int y) {
      if(event.isSubkindOneOrTwo()) {
         this.setChecked(!this.checked);
         return -2;
      } else {
         return -1;
      }
   }

   public final int findChildForEvent(KeyStroke key) {
      if(this.enabled && key.secondTo == 7) {
         this.setChecked(!this.checked);
         return -2;
      } else {
         return super.findChildForEvent(key);
      }
   }

   private void layout(int availableWidth) {
      int boxSize = this.getInnerWidth();
      int textX = boxSize + 8;
      // Example: font height 20 gives a 16 square and text at x 24; with 200 available the label
      // gets 200 - 4 - 24 = 172, never below 0.
      int textWidth = Math.max(0, availableWidth - 4 - textX);
      this.label.setPosition(textX, 4);
      this.label.setMinWidth(textWidth);
      // Height is the larger of knob and label height plus 4 above and 4 below.
      this.setSize(availableWidth, Math.max(this.getInnerWidth(), this.label.height) + 8);
   }

   public CheckBox(TextPainter font, String text) {
      this.label = new WrappedLabel2(font, text);
      this.addChild(this.label);
      this.color = -16777216;
   }

   public final void onLayout(int width, int height) {
      // Uses the current width and ignores the passed size.
      this.layout(this.width);
   }

   public final void onMeasure(int width, int height) {
      this.layout(width);
   }

   public final void setChecked(boolean checked) {
      this.checked = checked;
      this.requestRepaint();
   }

   public final int getPreferredHeight() {
      int labelHeight = this.label.getPreferredHeight();
      // Integer.MAX_VALUE from the label means unbounded and is passed on unchanged.
      return labelHeight != Integer.MAX_VALUE?Math.max(this.getInnerWidth(), labelHeight) + 8:Integer.MAX_VALUE;
   }

   public final int getPreferredWidth() {
      int labelWidth = this.label.getPreferredWidth();
      // Preferred width is a margin of 4, the knob, a gap of 4, the label and a final 4; for a 16
      // knob and 100 label that gives 128.
      return labelWidth != Integer.MAX_VALUE?4 + this.getInnerWidth() + 4 + labelWidth + 4:Integer.MAX_VALUE;
   }

   private int getInnerWidth() {
      return this.label.font.getFontHeight() - 4;
   }
}
