package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Stream access to the file store (preferences and blocks), int preferences, and the screens
 * that can cut their history when memory runs short.
 */
public final class Registry {
    private static final Vector histories = new Vector();

    private Registry() {
    }

    private static FileStore store() {
        return AppContext.getInstance().getFileStore();
    }

    /**
     * A null array means the entry is missing, and callers get null rather than an empty stream.
     */
    private static DataInputStream streamOf(byte[] data) {
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /** A stream over a preference, null when it is not set. */
    public static DataInput openRecordStream(String name) {
        // Reads preferences through readBytes, as openInput(String) does; blocks go through
        // readFile.
        return streamOf(store().readBytes(name));
    }

    /** A stream over a preference, null when it is not set. */
    public static DataInputStream openInput(String name) {
        return streamOf(store().readBytes(name));
    }

    /** A stream over a block, null when there is none. */
    public static DataInput openRecord(String name) {
        return openInput(store(), name);
    }

    /** A stream over a block of the given store, null when there is none. */
    public static DataInput openInput(FileStore store, String name) {
        return streamOf(store.readFile(name));
    }

    public static DataInput loadInput(FileStore store, String name) {
        return openInput(store, name);
    }

    /** The block's name when the store holds it, else null. */
    public static Object find(FileStore store, String name) {
        // Only a name equal to the one asked for counts.
        String[] names = store.listFiles(name);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return names[i];
            }
        }
        return null;
    }

    /** An int preference, or the default when it is not set or unreadable. */
    public static int getInt(String name, int defaultValue) {
        DataInput input = openRecordStream(name);
        if (input != null) {
            try {
                // A preference shorter than four bytes makes readInt throw, and the default is
                // returned.
                return input.readInt();
            } catch (IOException e) {
                // the default applies
            }
        }
        return defaultValue;
    }

    public static void putInt(String name, int value) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            // Writes four big-endian bytes, which getInt reads back.
            new DataOutputStream(buffer).writeInt(value);
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        store().writeFile(name, buffer.toByteArray());
    }

    /**
     * Registers a HistoryBounded screen for trimHistories; anything else is ignored. The screen
     * is held weakly, so registration does not keep it alive.
     */
    public static void register(Object screen) {
        if (screen instanceof HistoryBounded) {
            synchronized (histories) {
                // Each registration adds an entry, so registering a screen twice makes
                // trimHistories call it twice.
                histories.addElement(new WeakReference(screen));
            }
        }
    }

    /**
     * Tells every registered screen still alive to cut its history, and forgets the dead ones.
     * Called when memory runs short.
     */
    public static void trimHistories() {
        synchronized (histories) {
            // Walks backwards so that removing a dead entry does not skip the one after it.
            for (int i = histories.size() - 1; i >= 0; i--) {
                HistoryBounded screen = (HistoryBounded) ((WeakReference) histories.elementAt(i)).get();
                if (screen == null) {
                    histories.removeElementAt(i);
                } else {
                    screen.trimHistory();
                }
            }
        }
    }
}
