/*
 * Names one 128-pixel map tile by type, column, row and zoom level. The constructor wraps the
 * column into the zoom's range of columns but keeps the row as given, so isInvalid flags rows
 * outside that range. Equality compares zoom by reference plus the three other fields, and
 * hashCode returns a value computed once. writeTo and readFrom share one layout: type byte, column
 * int, row int, then zoom level byte.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class TileKey {
  public final int tileX;
  public final int tileY;
  public final ZoomLevel zoom;
  public final byte type;
  public final int hash;

  public static int tileCountY(ItemList point, ZoomLevel zoom) {
    // Integer division truncates toward zero, so this gives the floor only for non-negative pixel
    // coordinates.
    return point.getPixelY(zoom) / 128;
  }

  public static int tileCountX(ItemList point, ZoomLevel zoom) {
    return point.getPixelX(zoom) / 128;
  }

  public final void writeTo(DataOutput output) throws IOException {
    output.writeByte(this.type);
    output.writeInt(this.tileX);
    output.writeInt(this.tileY);
    output.writeByte(this.zoom.level);
  }

  public final TileKey getParentOrSelf(boolean previousLevel) {
    ZoomLevel parentZoom;
    if (previousLevel) {
      // When previousLevel is set, the parent is one level number lower; otherwise zoomOut
      // decides. A null result means there is no parent, and null is returned.
      parentZoom = ZoomLevel.forLevel(this.zoom.level - 1);
    } else {
      parentZoom = this.zoom.zoomOut();
    }

    if (parentZoom != null) {
      int x = this.tileX;
      int y = this.tileY;
      // Subtracting one before halving turns truncation into floor for negatives. For example, row
      // -1 becomes -2 / 2 = -1, and row -3 becomes -4 / 2 = -2.
      if (x < 0) {
        --x;
      }

      if (y < 0) {
        --y;
      }

      return new TileKey(this.type, x / 2, y / 2, parentZoom);
    } else {
      return null;
    }
  }

  public TileKey(byte type, int x, int y, ZoomLevel zoom) {
    if (zoom == null) {
      throw new IllegalArgumentException("Zoom cannot be null");
    } else {
      // Wraps the column into the zoom's columns. With pixelSize 512 there are 4 columns: x = 5
      // gives 1, and x = -1 gives -1 % 4 = -1, then adds 4 to give 3.
      x %= zoom.pixelSize / 128;
      if (x < 0) {
        x += zoom.pixelSize / 128;
      }

      this.type = type;
      this.tileX = x;
      this.tileY = y;
      this.zoom = zoom;
      // For example, column 1, row 2, level 3 and type 0 give ((1 * 29 + 2) * 29 + 3) * 4 + 0 =
      // 3608.
      this.hash = ((this.tileX * 29 + this.tileY) * 29 + this.zoom.level) * 4 + this.type;
    }
  }

  public static byte getMaxZoom() {
    // 6 normally and 3 in lite mode.
    return (byte) (!AppContext.isLiteMode() ? 6 : 3);
  }

  public final boolean isInvalid() {
    // Rows are never wrapped, so a row below 0 or at or past the column count for this zoom is
    // invalid.
    return this.tileY < 0 || this.tileY >= this.zoom.pixelSize / 128;
  }

  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (!(other instanceof TileKey)) {
      return false;
    } else {
      TileKey key = (TileKey) other;
      // Zoom is compared by reference, so equal keys must share the same ZoomLevel instance.
      return this.tileX == key.tileX && this.tileY == key.tileY && this.zoom == key.zoom && this.type == key.type;
    }
  }

  public static TileKey readFrom(DataInput input) throws IOException {
    try {
      // Java evaluates the arguments left to right, so reads happen in the order writeTo wrote
      // them. A null zoom from forLevel raises IllegalArgumentException, which is turned into an
      // IOException.
      return new TileKey(input.readByte(), input.readInt(), input.readInt(), ZoomLevel.forLevel(input.readUnsignedByte()));
    } catch (IllegalArgumentException e) {
      throw new IOException(e.getMessage());
    }
  }

  public final String toString() {
    return (new StringBuffer()).append("(").append(this.tileX).append(", ").append(this.tileY).append(", ").append(this.zoom).append(")").toString();
  }

  public final int getPixelX() {
    // The tile's top-left pixel; tileX is already wrapped.
    return this.tileX * 128;
  }

  public final int getPixelY() {
    return this.tileY * 128;
  }

  public final int hashCode() {
    return this.hash;
  }

  public TileKey(byte type, ItemList point, ZoomLevel zoom) {
    this(type, tileCountX(point, zoom), tileCountY(point, zoom), zoom);
  }

  public TileKey(byte type, TileKey other) {
    this(type, other.tileX, other.tileY, other.zoom);
  }
}
