/*
 * Caps how many bytes can be read from a source stream, reading through an internal buffer. Both
 * read methods call fill first, which refills the buffer only when it is drained and never asks
 * the source for more than the bytes still allowed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LimitedInputStream extends InputStream {
   private InputStream source;
   private byte[] buffer;
   private int remaining;
   private int position;
   private int bufferCount;

   public final int read() throws IOException {
      if(this.fill()) {
         --this.remaining;
         return this.buffer[this.position++] & 255;
      } else {
         return -1;
      }
   }

   public final int read(byte[] target, int offset, int length) throws IOException {
      if(this.fill()) {
         // Hands out only what is already buffered, so a call may return fewer bytes than
         // requested before the limit is reached.
         length = Math.min(length, this.bufferCount - this.position);
         System.arraycopy(this.buffer, this.position, target, offset, length);
         this.position += length;
         this.remaining -= length;
         return length;
      } else {
         return -1;
      }
   }

   public final int available() {
      return this.bufferCount - this.position;
   }

   // refills the buffer from the source when it is used up; false once the limit or end of stream is reached
   private boolean fill() throws IOException {
      if(this.remaining <= 0) {
         return false;
      } else {
         if(this.position >= this.bufferCount) {
            this.bufferCount = this.source.read(this.buffer, 0, Math.min(this.remaining, this.buffer.length));
            if(this.bufferCount <= 0) {
               // Zeroing the count makes later reads return -1 without calling the source again.
               this.remaining = 0;
               return false;
            }

            this.position = 0;
         }

         return true;
      }
   }

   public LimitedInputStream(InputStream source, int limit) {
      this.source = source;
      this.remaining = limit;
      // A limit under 4096 sizes the buffer to the limit, e.g. 100 gives 100 bytes.
      this.buffer = new byte[Math.min(limit, 4096)];
   }
}
