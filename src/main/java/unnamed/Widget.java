/*
 * Base item with a name, left and right padding and a text painter; its key hooks report -1 for
 * unhandled keys unless a subclass overrides onKey.
 */
package unnamed;

public abstract class Widget extends Item {
   public final TextPainter textPainter;
   public String name;
   public int padLeft;
   public int padRight;

   public String getName() {
      return this.name;
   }

   public void onNameChanged(String name) {
   }

   public final void setPadLeft(int padLeft) {
      if(this.padLeft != padLeft) {
         this.padLeft = padLeft;
         // The hook fires only on a real change and receives the unchanged current name.
         this.onNameChanged(this.name);
      }

   }

   public Widget(int x, int y, int width, int height, int padLeft, int padRight, TextPainter textPainter) {
      super(x, y, width, height);
      this.textPainter = textPainter;
      this.padLeft = padLeft;
      this.padRight = padRight;
   }

   public int innerWidth() {
      // Two pixels beyond both paddings are reserved, e.g. width 100 with pads 2 and 2 gives 94.
      return this.width - this.padLeft - this.padRight - 2;
   }

   /** Key hook of widgets; -1 when the key is not handled. */
   public int onKey(KeyStroke key) {
      return -1;
   }

   public int getKeyIndex(KeyStroke key) {
      return onKey(key);
   }

   public static int defaultPadding() {
      return AppContext.isLargeScreen()?8:2;
   }

}
