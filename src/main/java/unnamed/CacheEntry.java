/*
 * Cache record keyed by an (x, y) pair that holds a page count, an ItemList and the time it was
 * saved. It is serialized field by field in a fixed order.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class CacheEntry
{
  private final long savedAt;
  public final ItemList info;
  public final int x;
  public final int y;
  public final int pages;
  
  /**
   * Equality and hashing use only x and y, so entries at the same position match whatever their
   * pages, info or age.
   */
  public final int hashCode() {
    return 31 * x + y;
  }
  
  public final boolean equals(final Object o) {
    return
      this == o ||
      (o != null &&
        getClass() == o.getClass() &&
        x == ((CacheEntry)o).x &&
        y == ((CacheEntry)o).y);
  }
  
  // Entries expire four hours after they were saved.
  public final boolean isExpired() {
    return savedAt + 14400000L < System.currentTimeMillis();
  }
  
  public final boolean hasPages() {
    return pages > 0;
  }
  
  public CacheEntry(final int x, final int y, final int pages, final ItemList info, final long savedAt) {
    this.x = x;
    this.y = y;
    this.pages = pages;
    this.savedAt = savedAt;
    this.info = info;
  }
  
  /**
   * Fields must be read in the order write emits them: x, y, pages, info, then savedAt.
   */
  public static CacheEntry read(final DataInput in) throws IOException {
    return new CacheEntry(in.readInt(), in.readInt(), in.readInt(), ItemList.read(in), in.readLong());
  }
  
  /**
   * A fresh entry has pages set to -1, so hasPages reports false for it.
   */
  public static CacheEntry create(final int x, final int y) {
    return new CacheEntry(x, y, -1, new ItemList(0, 0), System.currentTimeMillis());
  }
  
  public final void write(final DataOutput out) throws IOException {
    out.writeInt(x);
    out.writeInt(y);
    out.writeInt(pages);
    info.write(out);
    out.writeLong(savedAt);
  }
}
