/*
 * Immutable pairing of display text, command type and priority, built only through the static
 * factory; shared static fields hold command type values initialised from the LCDUI Command
 * constants.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class Badge {
   public final String text;
   public final int commandType;
   public final int priority;
   /**
    * These command types are mutable statics, so any class can change them for every badge.
    */
   public static int backType = Command.BACK;
   public static int cancelType = Command.CANCEL;
   public static int okType = Command.OK;
   public static int helpType = Command.HELP;
   public static int exitType = Command.EXIT;
   public static int itemType = Command.ITEM;

   public final String toString() {
      return this.text;
   }

   private Badge(String text, int commandType, int priority) {
      this.text = text;
      this.commandType = commandType;
      this.priority = priority;
   }

   /**
    * The constructor is private, so this is the only way to build a badge; each call makes a new
    * instance.
    */
   public static Badge create(String text, int commandType, int priority) {
      return new Badge(text, commandType, priority);
   }
}
