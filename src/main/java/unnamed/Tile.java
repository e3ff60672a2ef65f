package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One map tile of the view's cache: its key, the PNG bytes once they arrived and the image made
 * from them on first use.
 */
public final class Tile {
   /** A tile asked for this long ago without an answer is asked for again. */
   private static final long RETRY_MILLIS = 15000L;

   public final TileKey key;
   /** When the data arrived (0 before). */
   public long time;
   /** Lowered by the tile request when it stores the data (by the length of the data). */
   public int remaining;
   /** Number of the tile request that asked for it, 0 when none did. */
   public int requestId;
   /** Paint pass that last drew the tile; the cache drops the least recent ones. */
   public int lastPaint;
   /**
    * When requested() last ran. Used for the 15 s retry.
    */
   private long requestTime;
   private byte[] data;
   private Image image;

   public Tile(TileKey key) {
      this.key = key;
   }

   /**
    * Stores the tile's bytes; empty data means the server has no tile for the key.
    */
   public synchronized void setData(byte[] data) {
      this.data = data;
      // Drops the old image, so getImage decodes the new data.
      this.image = null;
      this.time = System.currentTimeMillis();
   }

   public synchronized boolean hasData() {
      return this.data != null;
   }

   public synchronized int getPayloadLength() {
      return this.data == null ? 0 : this.data.length;
   }

   /**
    * Bytes the tile takes in memory: its data plus the decoded 128 x 128 image.
    */
   public synchronized int getMemory() {
      // Each decoded tile counts as 128 * 128 * 4 = 65536 bytes, whatever the image holds.
      return this.getPayloadLength() + (this.image != null ? 128 * 128 * 4 : 0);
   }

   /**
    * The image, decoded from the data on first use; null without data or for bytes that are no
    * image (those are dropped so the tile stays empty).
    */
   public synchronized Image getImage() {
      if (this.image == null && this.data != null && this.data.length > 0) {
         try {
            this.image = Image.createImage(this.data, 0, this.data.length);
         } catch (IllegalArgumentException e) {
            // Empty data keeps hasData true, so needsRequest asks no more. Length 0 also stops
            // further decode attempts.
            this.data = new byte[0];
         }
      }
      return this.image;
   }

   public synchronized boolean needsRequest() {
      // Asks only without data, and only if never asked (requestId 0) or if the last ask is over
      // 15 s old.
      return this.data == null && (this.requestId == 0 || System.currentTimeMillis() - this.requestTime > RETRY_MILLIS);
   }

   public synchronized void requested(int id) {
      this.requestId = id;
      this.requestTime = System.currentTimeMillis();
   }

   /**
    * Tiles are the same when their keys are, so a request holds a key once.
    */
   public boolean equals(Object other) {
      // Uses only the final key, so no lock is needed. hashCode follows the same key, which keeps
      // the two consistent.
      return other instanceof Tile && ((Tile)other).key.equals(this.key);
   }

   public int hashCode() {
      return this.key.hashCode();
   }
}
