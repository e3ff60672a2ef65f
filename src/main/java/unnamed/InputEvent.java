package unnamed;

/**
 * An immutable input record. kind and subkind are read only through the predicates below.
 */
public final class InputEvent {
   private final int kind;
   private final int subkind;
   public final int startX;
   public final int startY;
   public final long timestamp;
   public final Point source;

   public static boolean isDisabled() {
      return false;
   }

   public final boolean isSecondPress() {
      return 3 == this.kind;
   }

   public final boolean isPress() {
      return 0 == this.kind;
   }

   public final boolean isTap() {
      return 4 == this.kind;
   }

   public final boolean isDrag() {
      return 2 == this.kind;
   }

   public final boolean isDragRelease() {
      return 1 == this.kind;
   }

   public final boolean isFlickUp() {
      return 3 == this.subkind;
   }

   public final boolean isFlickRight() {
      return 6 == this.subkind;
   }

   public final boolean isFlickLeft() {
      return 5 == this.subkind;
   }

   public final boolean isLongPress() {
      return 2 == this.subkind;
   }

   public final boolean isFlickDown() {
      return 4 == this.subkind;
   }

   /**
    * Subkinds 1 and 2 are treated alike as activation by the widgets here.
    */
   public final boolean isSubkindOneOrTwo() {
      return 1 == this.subkind || 2 == this.subkind;
   }

   /** Kind 3 (second press) with subkind 3 (flick up): the same as the previous key. */
   public final boolean isPrimaryGesture() {
      return 3 == this.kind && 3 == this.subkind;
   }

   /** Kind 3 (second press) with subkind 4 (flick down): the same as the next key. */
   public final boolean isSecondaryGesture() {
      return 3 == this.kind && 4 == this.subkind;
   }

   public InputEvent(int kind, int subkind, int startX, int startY, long timestamp, Point source) {
      this.kind = kind;
      this.subkind = subkind;
      this.startX = startX;
      this.startY = startY;
      this.timestamp = timestamp;
      this.source = source;
   }

   public final String toString() {
      return super.toString();
   }
}
