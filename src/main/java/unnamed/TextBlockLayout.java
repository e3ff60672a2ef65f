/*
 * Lays out a run of texts as flowing wrapped labels, each text with its own TextPainter. Each text
 * starts where the previous one ended on the same line and wraps at the container width. All
 * labels share one line height and baseline, taken as the maximum over the painters. Each finished
 * line is handed to alignRange, and the layout is rebuilt when the width changes.
 */
package unnamed;

public final class TextBlockLayout extends NodeContainer {
   private TextPainter[] cells;
   private String[] texts;

   public TextBlockLayout(int x, int y, int width, TextPainter[] cells, String[] texts) {
      super(x, y, width, 0);
      this.cells = cells;
      this.texts = texts;
      this.layout();
   }

   private void layout() {
      int width = this.width;
      this.removeAll();
      if (this.texts == null) {
         this.setHeight(0);
      } else {
         int lineHeight = 0;
         int baseline = 0;

         int cellIndex;
         // Mixed fonts share one grid. cells needs an entry for each text, because a text and its
         // painter share an index.
         for(cellIndex = 0; cellIndex < this.cells.length; ++cellIndex) {
            lineHeight = Math.max(lineHeight, this.cells[cellIndex].getFontHeight());
            baseline = Math.max(baseline, this.cells[cellIndex].getBaseline());
         }

         int rangeStart = -1;
         int nextX = 0;
         int y = 0;
         int childCount = 0;
         int x = 0;

         for(int textIndex = 0; textIndex < this.texts.length; ++textIndex) {
            String[] lines = TextWrapper.wrapText(width, Integer.MAX_VALUE, this.cells[textIndex], this.texts[textIndex], x, true);

            for(int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
               // Lines step by lineHeight, and each label is lowered so that baselines meet:
               // shared baseline 12, painter baseline 10 and line height 15 put a text's second
               // line at y + 17.
               int lineY = y + lineIndex * lineHeight + baseline - this.cells[textIndex].getBaseline();
               Item label = new WrappedLabel2(x, lineY, this.cells[textIndex], lines[lineIndex]);
               this.addChild(label);
               // a label starting at the left edge begins a new line; align the finished one
               if (x == 0) {
                  if (rangeStart != -1) {
                     this.alignRange(rangeStart, childCount - 1);
                     rangeStart = childCount;
                  } else {
                     rangeStart = childCount;
                  }
               }

               ++childCount;
               // The next text starts 4 pixels after this text's last label, which sits at x for a
               // one-line text and at the left edge after a wrap.
               if (lineIndex != 0) {
                  nextX = label.width + 4;
               } else {
                  nextX = x + label.width + 4;
               }

               x = 0;
            }

            x = nextX;
            // y moves to the text's last line so the next text continues on it; the final height
            // adds one line height.
            y += (lines.length - 1) * lineHeight;
         }

         this.alignRange(rangeStart, childCount - 1);
         this.setHeight(y + lineHeight);
      }
   }

   private void alignRange(int from, int to) {
      int offset = 0;
      Item last = this.getChild(to);
      switch (offset) {
         case 1:
            offset = (this.width - last.offsetX - last.width) / 2;
            break;
         case 2:
            offset = this.width - last.offsetX - last.width;
            break;
         default:
            offset = 0;
      }

      // A zero offset leaves the range in place; otherwise every child from from to to shifts by
      // the same amount, keeping the gaps inside the line.
      if (offset != 0) {
         while(from <= to) {
            Item child = this.getChild(from);
            child.setX(child.offsetX + offset);
            ++from;
         }
      }
   }

   public final void onLayout(int oldHeight, int oldWidth) {
      if (oldWidth != this.width) {
         this.layout();
      }
   }
}
