/*
 * A route element that reports type 1, route type 0, and a status taken from kind. Time left is
 * the summary's duration, or -1 when there is no summary. write emits a four-byte length followed
 * by the bytes of the message from toMessage(0). fromProto turns a failed parse into an
 * IOException.
 */
package unnamed;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public final class Directions extends Element {
  public final int getType() {
    return 1;
  }

  public final int getRouteType() {
    return 0;
  }

  public final int getStatus() {
    return this.kind;
  }

  /** Seconds of travel left on the selected route, -1 while unknown. */
  public final int getTimeLeft() {
    return this.hasSummary() ? this.getDuration() : -1;
  }

  /** A new route rather than a silent refresh of the one shown. */
  public final boolean isNewRoute() {
    return !this.isStatusOne();
  }

  public final void write(DataOutput output) throws IOException {
    ProtoMessage part = this.toMessage(0);
    output.writeInt(part.getSerializedSize());
    // The cast requires the DataOutput to also be an OutputStream; otherwise it throws
    // ClassCastException.
    part.writeTo((OutputStream) output);
  }

  public Directions(ViewHost host) {
    super(host, null);
  }

  public Directions(IconCache cache) {
    super(cache);
  }

  public static Directions fromProto(ProtoMessage source, IconCache cache) throws IOException {
    Directions directions = new Directions(cache);
    if (!directions.parseFrom(source)) {
      throw new IOException("Malformed directions stream.");
    } else {
      return directions;
    }
  }
}
