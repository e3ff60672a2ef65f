/*
 * Bounded, persisted list of GeoPoint locations, with the newest point last. Each mutator reloads
 * from the store first and saves back only when the list actually changes. writeTo and readFrom
 * encode the list as a length-prefixed protocol message with one repeated entry per point. open
 * reuses an instance found by name before creating a new one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecentList
extends RecordListBase
{
  public final String getItem(final int index) {
    return DirectionsWizard.getLocationLabel((GeoPoint)items.elementAt(index));
  }
  
  public final GeoPoint itemAt(final int index) {
    // An out-of-range index returns null instead of throwing.
    return (index < 0 || index >= items.size()) ? null : (GeoPoint)items.elementAt(index);
  }
  
  public final void remove(final GeoPoint value) {
    loadFromStore();
    if (items.removeElement(value)) saveToStore();
  }
  
  /**
   * Re-adding the current last point changes nothing. Any other point is moved to the end, and the
   * oldest entry at index 0 is evicted when the list is full. Returns false only for null.
   */
  public final boolean add(final GeoPoint value) {
    if (value != null) {
      loadFromStore();
      if (items.size() <= 0 || !items.lastElement().equals(value)) {
        items.removeElement(value);
        if (items.size() >= maxSize) items.removeElementAt(0);
        items.addElement(value);
        saveToStore();
      }
      return true;
    }
    return false;
  }
  
  public final void writeTo(final DataOutputStream out) throws IOException {
    final ProtoMessage proto = new ProtoMessage(ProtoTypes.recentListDescriptor);
    for (int i = 0; i < items.size(); ++i) {
      final ProtoMessage msg = proto.addMessage(1);
      final GeoPoint p = (GeoPoint)items.elementAt(i);
      // Field 2 is set only for points with a position. readFrom falls back to fields 3 and 2 when
      // field 5 is absent.
      if (p.position != null) {
        msg.setInt(2, Codec.encode(p));
      }
      msg.setInt(3, p.getFlags());
      msg.setMessage(4, p.toProto());
      msg.setMessage(5, Codec.encodePlace(p));
      proto.putMessage(1, msg);
    }
    // The byte length goes first so that readFrom knows how many bytes to parse.
    out.writeInt(proto.getSerializedSize());
    proto.writeTo(out);
  }
  
  public final void readFrom(final DataInputStream in) throws IOException {
    final int length = in.readInt();
    final ProtoMessage root = new ProtoMessage(ProtoTypes.recentListDescriptor);
    root.readFrom(in, length);
    final int count = root.getCount(1);
    // Existing items are discarded, so reading replaces the list rather than merging into it.
    items.removeAllElements();
    for (int i = 0; i < count; ++i) {
      final ProtoMessage stored = root.getMessage(1, i);
      final GeoPoint point = stored.has(5) ? GeoPoint.fromStored(stored.getMessage(4), stored.getMessage(5))
          : GeoPoint.create(stored.getInt(3), stored.getInt(2));
      items.addElement(point);
    }
  }
  
  public static RecentList open(final String name) {
    RecentList result = (RecentList)findByName(name);
    if (result == null) {
      // A new list holds at most 20 points.
      result = new RecentList(name, 20);
    }
    return result;
  }
  
  private RecentList(final String name, final int maxSize) {
    super(name, maxSize);
  }
}
