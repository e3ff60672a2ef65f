package unnamed;

import java.util.Vector;

public final class IndexedTable {
   private final StringBuffer codes;
   private final Vector values;
   private final String label;

   public IndexedTable() {
      this.codes = new StringBuffer();
      this.values = new Vector();
      this.label = null;
   }

   public IndexedTable(String label) {
      this.codes = new StringBuffer();
      this.values = new Vector();
      this.label = label;
   }

   /**
    * Grows both stores together so codes and values stay the same length; returns this for
    * chaining.
    */
   public final IndexedTable setAt(int code, int index, Object value) {
      // pad unused slots with the default code 16 and a null value
      for(; this.codes.length() <= index; this.values.addElement(null)) {
         this.codes.append('\u0010');
      }

      // Codes are stored as chars but codeAt keeps only the low 8 bits, so codes above 255 do not
      // read back unchanged.
      this.codes.setCharAt(index, (char)code);
      this.values.setElementAt(value, index);
      return this;
   }

   public final Object valueAt(int index) {
      return index >= 0 && index < this.values.size()?this.values.elementAt(index):null;
   }

   public final int codeAt(int index) {
      // Out-of-range indexes read as the same default code 16 that padding writes.
      return index >= 0 && index < this.codes.length()?this.codes.charAt(index) & 255:16;
   }

   /** The whole code, high bits (0x100 required, 0x200 optional, 0x400 repeated) included. */
   public final int fullCodeAt(int index) {
      return index >= 0 && index < this.codes.length()?this.codes.charAt(index):16;
   }

   /** One more than the highest index set. */
   public final int size() {
      return this.codes.length();
   }

   public final String toString() {
      return this.label;
   }
}
