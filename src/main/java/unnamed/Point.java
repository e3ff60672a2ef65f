package unnamed;

/**
 * A position in screen pixels; the map view fills it in (NetworkSender.locate).
 */
public final class Point {
   public int x;
   public int y;

   /**
    * The fields are public and mutable so the map view can write into a Point the caller owns.
    */
   public Point(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
