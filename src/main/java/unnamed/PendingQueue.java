/*
 * A Persistable2 with record type 26 that queues tiles and restores tiles from stored records into
 * a Polygon's tables. loadRecord moves a tile for a key from the store's pending table to its
 * loaded table, and writeTo writes only the keys of the queued tiles.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public final class PendingQueue extends Persistable2 {

  private final Vector pending;

  private final Polygon store;

  public final boolean isPersistent() {
    return true;
  }

  public final boolean isSaveable() {
    return true;
  }

  public final void onRestore(int level) {
  }

  public final void onStore(int level) {
  }

  public final void add(Persistable2 tile) {
    pending.addElement(tile);
  }

  public PendingQueue(Polygon data) {
    super(26);
    this.store = data;
    pending = new Vector();
  }

  public final boolean loadRecord(int level, TileKey key, byte[] blob)
      throws IOException {
    // A missing or expired pending tile is replaced by a fresh one for the same key.
    Persistable2 tile = (Persistable2) Polygon.getPending(store).get(key);
    if (tile == null) {
      tile = new Persistable2(key);
    } else if (tile.isExpired()) {
      tile = new Persistable2(key);
    }
    // An empty blob still marks the tile as loaded now, with no entries.
    if (blob.length != 0) {
      tile.read(new DataInputStream(new ByteArrayInputStream(blob)));
    } else {
      tile.setData(System.currentTimeMillis(), new TileEntry[0][]);
    }
    // The put and remove run under this queue's lock, so other code that locks the queue never
    // sees the key in both tables or in neither.
    synchronized (this) {
      Polygon.getLoaded(store).put(key, tile);
      Polygon.getPending(store).remove(key);
    }
    return false;
  }

  /**
   * Writes keys only, not tile data, in the order the tiles were added.
   */
  public final void writeTo(DataOutput out) throws IOException {
    TileKey[] keys = new TileKey[pending.size()];
    for (int i = 0; i < pending.size(); i++) {
      keys[i] = ((Persistable2) pending.elementAt(i)).key;
    }
    writeKeys(keys, out);
  }

}
