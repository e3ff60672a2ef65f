/*
 * Keeps a named most-recently-used list of trimmed, lowercased strings, capped at maxSize and
 * stored oldest first in items. Each instance registers itself in a static table under its plain
 * name, so open hands back the existing list before creating one with room for 20. size, addEntry
 * and remove load from the store lazily on first use, and addEntry and remove write the whole list
 * back after a change. getKeys returns the entries newest first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class RecordListBase implements HistoryBounded
{
    private static final Hashtable instances = new Hashtable();
    private final String name;
    public final int maxSize;
    private boolean loaded;
    public final Vector items = new Vector();

    public RecordListBase(String pName, int pMaxSize)
    {
        if (pMaxSize < 1) {
            throw new IllegalArgumentException("maxSize < 1: " + pMaxSize);
        } else {
            // The store key carries a prefix, while the instances table is keyed by the plain
            // name.
            name = "MRUMemory_" + pName;
            maxSize = pMaxSize;
            Registry.register(this);
            instances.put(pName, this);
            return;
        }
    }

    private RecordListBase(String pName, int pMaxSize, boolean unused)
    {
        this(pName, pMaxSize);
    }

    /**
     * Maps a position counted from the newest entry to a Vector index; with 5 entries, offset 0
     * gives index 4.
     */
    public final int indexFromEnd(int offset)
    {
        return (size() - offset) - 1;
    }

    public final String[] getKeys()
    {
        int len = size();
        String[] result = new String[len];
        for (int i = 0; i < len; i++) {
            result[i] = getItem(indexFromEnd(i));
        }

        return result;
    }

    public static RecordListBase open(String name)
    {
        RecordListBase result = findByName(name);
        if (result == null) {
            result = new RecordListBase(name, 20, false);
        }
        return result;
    }

    public static RecordListBase findByName(String name)
    {
        return (RecordListBase) instances.get(name);
    }

    /**
     * 0 while the list holds entries, 1 when it is empty; panels pick their heading by it.
     */
    public final int getKind()
    {
        return size() == 0 ? 1 : 0;
    }

    public final void trimHistory()
    {
        // Only empties memory and clears loaded, so the next size call reloads from the store; the
        // stored copy is left as it is.
        loaded = false;
        items.removeAllElements();
    }

    public final int size()
    {
        loadFromStore();
        return items.size();
    }

    public String getItem(int index)
    {
        return (String) items.elementAt(index);
    }

    public void remove(String entry)
    {
        if (entry != null) {
            loadFromStore();
            // Normalized as in addEntry so the stored form matches.
            entry = entry.trim().toLowerCase();
            if (items.removeElement(entry)) {
                saveToStore();
            }
        }
    }

    public boolean addEntry(String entry)
    {
        if (!TextUtil.isEmpty(entry) && !TextUtil.isEmpty(entry.trim())) {
            entry = entry.trim().toLowerCase();
            loadFromStore();
            // Nothing changes when the entry is already the newest. Otherwise it moves to the end,
            // dropping the oldest if full: with maxSize 3, [a,b,c] plus a gives [b,c,a], plus d
            // gives [b,c,d].
            if (items.size() <= 0 || !items.lastElement().equals(entry)) {
                items.removeElement(entry);
                if (items.size() >= maxSize) {
                    items.removeElementAt(0);
                }

                items.addElement(entry);
                saveToStore();
            }

            // True even when the entry was already newest and nothing was saved.
            return true;
        } else {
            return false;
        }
    }

    public void readFrom(DataInputStream dis)
            throws IOException
    {
        int n = dis.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            String s = dis.readUTF();
            // Keeps only the last maxSize stored entries and skips duplicates; with 25 stored and
            // maxSize 20, reading keeps i from 5 on.
            if (i >= n - maxSize && !items.contains(s)) {
                items.addElement(s);
            }
        }

    }

    public void writeTo(DataOutputStream dos)
            throws IOException
    {
        int n = items.size();
        // The count goes out as a short to match readUnsignedShort in readFrom.
        dos.writeShort(n);
        for (int i = 0; i < n; i++) {
            dos.writeUTF((String) items.elementAt(i));
        }

    }

    public final void saveToStore()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeTo(dos);
            byte stored[] = baos.toByteArray();
            AppContext.getInstance().getStore().put(name, stored);
        } catch (IOException ioe) {
            EventLog.recordError("MEMORY", ioe);
        }
    }

    public final void loadFromStore()
    {
        if (!loaded) {
            // Set before reading, so a failed read is not retried; on failure the stored copy and
            // the list are emptied.
            loaded = true;
            try {
                DataInputStream dis = Registry.openInput(name);
                if (dis != null) {
                    readFrom(dis);
                }
            } catch (IOException ioe) {
                EventLog.recordError("MEMORY", ioe);
                loaded = true;
                AppContext.getInstance().getStore().put(name, null);
                items.removeAllElements();
            }
        }
    }



}
