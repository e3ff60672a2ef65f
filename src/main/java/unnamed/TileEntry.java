package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * One item of a layer tile (PendingQueue): its pixel offset within the tile and its value bytes.
 */
public final class TileEntry {
   public final int offsetX;
   public final int offsetY;
   public final byte[] value;

   public TileEntry(int offsetX, int offsetY, byte[] value) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.value = value;
   }

   /**
    * i16 offsetX, i16 offsetY, u16 length, the value bytes.
    */
   public static TileEntry read(DataInput in) throws IOException {
      // Offsets are signed 16-bit values and may be negative.
      int x = in.readShort();
      int y = in.readShort();
      // The length is unsigned, 0 to 65535. readFully throws EOFException if the stream ends
      // before the value is complete.
      byte[] value = new byte[in.readUnsignedShort()];
      in.readFully(value);
      return new TileEntry(x, y, value);
   }
}
