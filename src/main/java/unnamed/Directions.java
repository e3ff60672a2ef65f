package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Directions entry of kind 1. Only part 0 is serialized, with its size as a 4-byte prefix.
 */
public final class Directions extends Element {
  public final int getKind() {
    return 1;
  }

  public final int getVersion() {
    return 0;
  }

  public final int getStatus() {
    return this.getSummary().status;
  }

  public final void writeTo(DataOutput output) throws IOException {
    ProtoMessage part = this.getPart(0);
    output.writeInt(part.getSerializedSize());
    part.writeTo((OutputStream) output);
  }

  public Directions(ViewHost host) {
    super(host, null);
  }

  public Directions(IconCache cache) {
    super(cache);
  }

  /**
   * Throws IOException when the source fails to load, so callers never get a half-built result.
   */
  public static Directions parse(ProtoMessage source, IconCache cache) throws IOException {
    Directions directions = new Directions(cache);
    if (!directions.load(source)) {
      throw new IOException("Malformed directions stream.");
    } else {
      return directions;
    }
  }
}
