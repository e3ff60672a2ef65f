package unnamed;

/**
 * Where a map point lies on the screen, as computed by the map view (NetworkSender.toScreen).
 */
public final class ScreenPoint {
   /**
    * Pixel coordinates on the map view, written in place by whoever computes the point.
    */
   public int x;
   public int y;
}
