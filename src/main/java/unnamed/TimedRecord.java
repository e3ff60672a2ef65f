/*
 * Describes a stored tile by key, time and payload length. writeTo writes an int of seconds, an
 * unsigned short length and the key, and readFrom reads them back in the same order. Equality and
 * hash use only key and payload length, never the time. A FlashRecord can be attached once.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class TimedRecord {
   public final TileKey key;
   private int epochSeconds;
   private final int payloadLength;
   public FlashRecord flashRecord;

   public final void setTimeMillis(long timeMillis) {
      // Seconds are counted from a fixed offset so that they fit in an int, and sub-second parts
      // are lost: offset*1000 + 5500 ms stores 5 and reads back as offset*1000 + 5000.
      this.epochSeconds = (int)(timeMillis / 1000L - 1112219496L);
   }

   public final long getTimeMillis() {
      return (this.epochSeconds + 1112219496L) * 1000L;
   }

   public final void writeTo(DataOutput output) throws IOException {
      output.writeInt(this.epochSeconds);
      // Only lengths from 0 to 65535 survive the round trip, because writeShort keeps the low 16
      // bits.
      output.writeShort(this.payloadLength);
      this.key.writeTo(output);
   }

   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TimedRecord)) {
         return false;
      } else {
         TimedRecord record = (TimedRecord)other;
         if (this.payloadLength != record.payloadLength) {
            return false;
         } else {
            if (this.key != null) {
               return this.key.equals(record.key);
            } else {
               return record.key == null;
            }
         }
      }
   }

   public final int hashCode() {
      return 29 * (this.key != null ? this.key.hash : 0) + this.payloadLength;
   }

   public final void setFlashRecord(FlashRecord record) {
      // A second call throws, even with the same record.
      if (this.flashRecord != null) {
         throw new IllegalStateException("FlashRecord already set");
      } else {
         this.flashRecord = record;
      }
   }

   public final String toString() {
      // Needs a non-null key, unlike equals.
      return new StringBuffer().append(this.key.toString()).append("B").append(this.getLength()).toString();
   }

   private TimedRecord(TileKey key, long timeMillis, int payloadLength) {
      this.key = key;
      this.setTimeMillis(timeMillis);
      this.payloadLength = payloadLength;
   }

   public TimedRecord(Tile tile) {
      this(tile.key, tile.time, tile.getPayloadLength());
   }

   public static TimedRecord readFrom(DataInput input) throws IOException {
      // The stored seconds from the offset are turned back into milliseconds, as the constructor
      // expects.
      long time = ((long)input.readInt() + 1112219496L) * 1000L;
      int payloadLength = input.readUnsignedShort();
      TileKey key = TileKey.readFrom(input);
      return new TimedRecord(key, time, payloadLength);
   }

   public final int getLength() {
      return 12 + this.payloadLength;
   }
}
