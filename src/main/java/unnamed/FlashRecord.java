package unnamed;

/**
 * Where the bytes of a tile index entry (TimedRecord) are kept in persistent storage: the file
 * and the offset within it.
 */
public final class FlashRecord {
   public final String file;
   /**
    * Both file and offset are needed to read the entry back.
    */
   public final int offset;

   public FlashRecord(String file, int offset) {
      this.file = file;
      this.offset = offset;
   }
}
