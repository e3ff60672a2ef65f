package unnamed;

public final class Badge {
   public final String text;
   public final int width;
   public final int height;
   /**
    * These tier values are mutable statics, so any class can change them for every badge.
    */
   public static int tierTwo = 2;
   public static int tierThree = 3;
   public static int tierFour = 4;
   public static int tierFive = 5;
   public static int tierSeven = 7;
   public static int tierEight = 8;

   public final String toString() {
      return this.text;
   }

   private Badge(String text, int width, int height) {
      this.text = text;
      this.width = width;
      this.height = height;
   }

   /**
    * Badges are only built through this factory.
    */
   public static Badge create(String text, int width, int height) {
      return new Badge(text, width, height);
   }
}
