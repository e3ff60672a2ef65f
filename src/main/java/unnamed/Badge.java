package unnamed;

public final class Badge {
   public final String text;
   public final int commandType;
   public final int priority;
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

   private Badge(String text, int commandType, int priority) {
      this.text = text;
      this.commandType = commandType;
      this.priority = priority;
   }

   /**
    * Badges are only built through this factory.
    */
   public static Badge create(String text, int commandType, int priority) {
      return new Badge(text, commandType, priority);
   }
}
