/*
 * Keeps one shared instance per zoom level 1 to 22, built once by the static initializer with a
 * pixel size starting at 256 and doubling each level; lookups past either end return null.
 */
package unnamed;

public final class ZoomLevel {
   public final int level;
   public final int pixelSize;
   private static final ZoomLevel[] levels = new ZoomLevel[22];

   public final String toString() {
      return super.toString();
   }

   public static ZoomLevel forLevel(int level) {
      return level >= 1 && level <= 22?levels[level - 1]:null;
   }

   public final ZoomLevel zoomOut() {
      // Up to level 7 this steps two levels at a time, e.g. level 7 goes out to 5 but level 8 goes
      // to 7.
      return this.level <= 7?forLevel(this.level - 2):forLevel(this.level - 1);
   }

   public final ZoomLevel zoomIn() {
      return this.level < 7?forLevel(this.level + 2):forLevel(this.level + 1);
   }

   public final int convert(int value, int targetLevel) {
      // Shifts by the level gap, e.g. 10 at level 5 becomes 2 at level 3 and 40 at level 7.
      return this.level >= targetLevel?value >> this.level - targetLevel:value << targetLevel - this.level;
   }

   public final boolean isFinerThan(ZoomLevel other) {
      return this.level > other.level;
   }

   public final int pixelRatio(ZoomLevel other) {
      return other.pixelSize / this.pixelSize;
   }

   // 40076000 m is the Earth's equatorial circumference; result is at least one pixel
   public final int metersToPixels(int meters) {
      return Math.max((int)(((long)meters * (long)this.pixelSize) / 40076000L), 1);
   }

   private ZoomLevel(int level, int pixelSize) {
      this.level = level;
      this.pixelSize = pixelSize;
   }

   static {
      int level = 1;

      for(int size = 256; level <= 22; ++level) {
         levels[level - 1] = new ZoomLevel(level, size);
         size <<= 1;
      }

   }
}
