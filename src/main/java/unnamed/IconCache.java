/*
 * Keeps downloaded icon data under long keys and gives each entry a character from a fixed pool,
 * so text drawing can find the icon by character through the GlyphRenderer methods. Two Hashtables
 * index the same TaskQueue entries by key and by character, freeSlots holds the characters not in
 * use, and keys records which keys are kept and in what order, for getKeys and save. The
 * constructor restores entries from the saved block in the file store, retainKeys trims the set to
 * the wanted keys, and a version change through setVersion empties everything.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class IconCache implements GlyphRenderer {
    // icons are mapped to characters starting at U+EC00
    public static final char maxChar = (char) Math.min(60466, 60671);
    private Vector freeSlots;
    /**
     * Kept keys in order; every loop over it stops at the first zero, so zeros pad the tail after
     * retainKeys. put does not add to it, so only keys listed here are saved or returned by
     * getKeys.
     */
    private long[] keys;
    private Hashtable charToEntry;
    private Hashtable keyToEntry;
    public int capacity;
    public int version;

    public final void setVersion(int version) {
        // A different version discards every entry and returns all characters to the pool; reset
        // leaves version at -1, so the new value must be assigned after it.
        if (this.version != version) {
            reset();
            this.version = version;
        }
    }

    public final byte[] getData(long key) {
        TaskQueue entry = findByKey(key);
        if (entry == null) {
            return null;
        } else {
            return entry.data;
        }
    }

    public final char getChar(long key) {
        TaskQueue entry = findByKey(key);
        if (entry != null) {
            return TaskQueue.getSymbol(entry);
        } else {
            // A key that is not cached gets maxChar, which no slot holds, so no icon is drawn.
            return maxChar;
        }
    }

    /** The glyph character of an icon id, as getChar. */
    public final char lookup(long key) {
        return getChar(key);
    }

    /**
     * Negative keys are never counted by getKeys or written by save, and retainKeys always frees
     * their entry.
     */
    private static boolean isReservedKey(long key) {
        if (key < 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean drawIcon(char ch, Canvas2 canvas, int x, int y) {
        TaskQueue entry = findByChar(ch);
        if (entry != null) {
            if (TaskQueue.loadImage(entry) != null) {
                canvas.drawImage(TaskQueue.loadImage(entry), x, y);
                return true;
            }
        }
        return false;
    }

    public final boolean hasIcon(char ch) {
        if (findByChar(ch) != null) {
            return true;
        } else {
            return false;
        }
    }

    public final int getWidth(char ch) {
        TaskQueue entry = findByChar(ch);
        if (entry != null) {
            return TaskQueue.loadImage(entry).getWidth();
        } else {
            return 0;
        }
    }

    public final int getHeight(char ch) {
        TaskQueue entry = findByChar(ch);
        if (entry != null) {
            return TaskQueue.loadImage(entry).getHeight();
        } else {
            return 0;
        }
    }

    public final String getCachedChars() {
        StringBuffer buffer = new StringBuffer();
        // Hashtable enumeration order is unspecified, so the characters come back in no fixed
        // order.
        Enumeration enumeration = charToEntry.keys();

        while (enumeration.hasMoreElements()) {
            buffer.append((char) ((Integer) enumeration.nextElement()).intValue());
        }
        return buffer.toString();
    }

    private TaskQueue findByKey(long key) {
        return (TaskQueue) keyToEntry.get(new Long(key));
    }

    private TaskQueue findByChar(char ch) {
        return (TaskQueue) charToEntry.get(new Integer(ch));
    }

    private void reset() {
        this.version = -1;
        charToEntry = new Hashtable();
        keyToEntry = new Hashtable();
        keys = new long[0];
        freeSlots = new Vector(capacity);
        // Slots are queued in ascending order from 60416 and put takes from the front, so a fresh
        // cache hands out 60416 first.
        for (char ch = 60416; ch < 60416 + capacity; ch++) {
            freeSlots.addElement(new Integer(ch));
        }
    }

    public final long[] getKeys() {
        int count = 0;
        // The first pass counts non-reserved keys before the first zero so the result is sized
        // exactly; the second copies the same keys and stops once count are copied. Keys {5, -2,
        // 7, 0, 9} give {5, 7}.
        for (int index = 0; index < keys.length && keys[index] != 0; index++) {
            if (!isReservedKey(keys[index])) {
                count++;
            }
        }
        int source = 0;
        int target = 0;
        long[] result = new long[count];
        while (target < count) {
            long key = keys[source];
            if (!isReservedKey(key)) {
                result[target] = key;
                target++;
            }
            source++;
        }
        return result;
    }

    /**
     * Wanted non-zero keys take slots first. Wanted keys beyond capacity are returned as overflow,
     * or null if there are none. Old keys fill any remaining room. Old keys that do not fit, wanted
     * ones returned as overflow and reserved keys lose their entry, and their character goes back
     * to the free slots.
     */
    public final Hashtable retainKeys(Hashtable wanted) {
        int count = 0;
        Hashtable overflow = null;
        long[] retained = new long[capacity];
        Enumeration enumeration = wanted.keys();

        // Which wanted keys overflow depends on the Hashtable's enumeration order; the map's
        // values are never read.
        while (enumeration.hasMoreElements()) {
            Long key = (Long) enumeration.nextElement();
            if (key.longValue() != 0) {
                if (count >= capacity) {
                    if (overflow == null) {
                        overflow = new Hashtable();
                    }
                    overflow.put(key, key);
                } else {
                    retained[count] = key.longValue();
                    count++;
                }
            }
        }
        // Example with capacity 2, old keys {A, B, 0} and wanted {B, C}: retained becomes B and C,
        // A finds no room and is freed, and B is skipped below because it is already retained.
        for (int index = 0; index < keys.length; index++) {
            long key = keys[index];
            if (key == 0) {
                break;
            }
            if (!isReservedKey(key)) {
                // wanted keys were already taken over above, unless they overflowed
                if (wanted.containsKey(new Long(key)) && (overflow == null || !overflow.containsKey(new Long(key)))) {
                    continue;
                }
                // An overflowed wanted key fails this test too, since count already equals
                // capacity whenever anything overflowed, so it is freed like an old key that does
                // not fit.
                if (count < retained.length) {
                    retained[count] = key;
                    count++;
                    continue;
                }
            }
            TaskQueue entry = findByKey(key);
            if (entry != null) {
                Integer slot = new Integer(entry.symbol);
                freeSlots.addElement(slot);
                charToEntry.remove(slot);
                keyToEntry.remove(new Long(key));
            }
        }
        keys = retained;
        return overflow;
    }

    public final TaskQueue put(byte[] data, long key) {
        if (key != 0 && data != null) {
            TaskQueue entry = findByKey(key);
            if (entry != null) {
                entry.data = data;
                return entry;
            }
            // With no free slot, or with key 0 or null data, nothing is stored and null is
            // returned.
            if (!freeSlots.isEmpty()) {
                char ch = (char) ((Integer) freeSlots.firstElement()).intValue();
                freeSlots.removeElementAt(0);
                TaskQueue added = new TaskQueue(this, data, key, ch, null);
                charToEntry.put(new Integer(ch), added);
                keyToEntry.put(new Long(key), added);
                return added;
            }
        }
        return null;
    }

    public IconCache(int capacity) {
        // capacity must be set before reset, which sizes the free slot pool from it.
        this.capacity = Math.min(capacity, maxChar - 60416);
        reset();
        FileStore store = AppContext.getInstance().getFileStore();
        if (Registry.find(store, "SAVED_REMOTE_ICONS_DATA_BLOCK") != null) {
            ProtoMessage reader = new ProtoMessage(ProtoTypes.iconDescriptor);

            try {
                reader.parse(store.readFile("SAVED_REMOTE_ICONS_DATA_BLOCK"));
            } catch (IOException ex) {
                // A block that fails to parse leaves the cache empty with version -1.
                return;
            }
            version = reader.readInt(17);
            int count = reader.readCount(1);
            // Each saved entry is re-added through put, and its key is listed even when put finds
            // no free slot, as when the block holds more keys than capacity.
            this.keys = new long[count];
            for (int index = 0; index < count; ++index) {
                ProtoMessage entry = reader.readMessage(1, index);
                byte[] data = entry.readBytes(3);
                long key = entry.readLong(2);
                this.keys[index] = key;
                put(data, key);
            }
        }
    }

    public final void save() {
        try {
            FileStore store = AppContext.getInstance().getFileStore();
            int index = 0;
            ProtoMessage writer = new ProtoMessage(ProtoTypes.iconDescriptor);
            writer.writeInt(17, version);
            // Only non-reserved keys before the first zero that still have an entry are written,
            // in keys order, under the field numbers the constructor reads.
            while (index < this.keys.length) {
                long key = this.keys[index];
                if (key == 0) {
                    break;
                }
                if (!isReservedKey(key)) {
                    TaskQueue entry = findByKey(key);
                    if (entry != null) {
                        ProtoMessage entryWriter = writer.addMessage(1);
                        entryWriter.writeLong(2, entry.timestamp);
                        entryWriter.writeBytes(3, entry.data);
                        writer.attachMessage(1, entryWriter);
                    }
                }
                ++index;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            writer.writeTo(stream);
            store.appendFile(stream.toByteArray(), "SAVED_REMOTE_ICONS_DATA_BLOCK");
            return;
        } catch (IOException e) {
            return;
        }
    }

    // Glyph source names (GlyphRenderer).
    public final boolean hasGlyph(char c) {
        return hasIcon(c);
    }

    public final boolean drawGlyph(char c, Canvas2 canvas, int x, int y) {
        return drawIcon(c, canvas, x, y);
    }

    public final int getGlyphWidth(char c) {
        return getWidth(c);
    }

    public final int getGlyphHeight(char c) {
        return getHeight(c);
    }

    public final String getKey() {
        return "icons";
    }
}
