package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The FileStore on MIDP record stores. Each block is a record store of its own: record 1 holds
 * the block name, record 2 the data. Preferences (writeFile/readBytes) are small values kept
 * together in the "Preferences" block by the preference table start-up installs
 * (Codec.installSettings, Codec.getSettings); clearStorage writes them back and flush forgets them.
 */
public final class RecordFileStore implements FileStore {
    // Record store names have at most 32 characters.
    private static final int MAX_NAME = 32;
    private static final String PREFIX = "b";


    /**
     * The record store name of a block: "b" plus the name with characters outside letters,
     * digits, '.', '-' and '_' escaped; names that would be too long are cut and get a hash.
     */
    private static String storeName(String name) {
        // The "b" prefix lets listFiles tell blocks apart from other record stores of the suite.
        StringBuffer out = new StringBuffer(PREFIX);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                out.append(c);
            } else {
                // '%' itself is escaped, so a literal '%' in a name cannot be read as an escape:
                // "a b" gives "ba%20b".
                out.append('%').append(Integer.toHexString(c));
            }
        }
        if (out.length() > MAX_NAME) {
            String hash = Integer.toHexString(name.hashCode());
            // This keeps exactly 32 characters: the cut name, '~' and the hash of the full name.
            // The real name stays readable from record 1.
            out.setLength(MAX_NAME - hash.length() - 1);
            out.append('~').append(hash);
        }
        return out.toString();
    }

    // ---- preferences ----

    public boolean writeFile(String name, byte[] value) {
        return Codec.getSettings().putPref(name, value);
    }

    public byte[] readBytes(String name) {
        return Codec.getSettings().readPref(name);
    }

    /** A preference written and saved at once; null removes it. */
    public void put(String name, byte[] value) {
        writeFile(name, value);
        // Saves right away, so the value outlives a crash before the next save.
        clearStorage();
    }

    /** Writes changed preferences to the store. */
    public void clearStorage() {
        Codec.getSettings().savePrefs();
    }

    /** Forgets all preferences in memory; a following clearStorage saves none. */
    public void flush() {
        Codec prefs = Codec.getSettings();
        prefs.resetPrefs();
        // Clears the dirty flag so a later clearStorage does not write the emptied table.
        prefs.dirty = false;
    }

    // ---- blocks ----

    /**
     * Replaces the block; returns data.length, throws StorageException -2 when the store is full,
     * -1 on other failures.
     */
    public int writeFileAt(byte[] data, String name) {
        if (data == null) {
            data = new byte[0];
        }
        String storeName = storeName(name);
        RecordStore store = null;
        try {
            try {
                // Deleting first gives a fresh store whose records are numbered 1 and 2 again,
                // which readFile and blockName depend on. The old data is gone even if the write
                // then fails.
                RecordStore.deleteRecordStore(storeName);
            } catch (RecordStoreNotFoundException e) {
                // nothing to replace
            }
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The real name is stored in record 1 because the store name may be escaped or cut
            // with a hash.
            new DataOutputStream(buffer).writeUTF(name);
            byte[] header = buffer.toByteArray();
            store.addRecord(header, 0, header.length);
            store.addRecord(data, 0, data.length);
            return data.length;
        } catch (RecordStoreFullException e) {
            // The half-written store is closed and deleted so no block is left with a header but
            // no data. store is cleared so finally does not close it twice.
            AppContext.closeQuietly(store);
            store = null;
            deleteQuietly(storeName);
            throw new StorageException(e.getMessage(), -2);
        } catch (RecordStoreException e) {
            throw new StorageException(e.getMessage(), -1);
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), -1);
        } finally {
            AppContext.closeQuietly(store);
        }
    }

    /** As writeFileAt, with the error code returned instead of thrown. */
    public int appendFile(byte[] data, String name) {
        try {
            return writeFileAt(data, name);
        } catch (StorageException e) {
            return e.errorCode;
        }
    }

    /** The block's data, or null when there is none. */
    public byte[] readFile(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(name), false);
            // A missing store or missing record 2 is a RecordStoreException and reads as null.
            return store.getRecord(2);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            AppContext.closeQuietly(store);
        }
    }

    /** The size of the block in bytes, -1 when there is none. */
    public int getFileSize(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName(name), false);
            return store.getRecordSize(2);
        } catch (RecordStoreException e) {
            return -1;
        } finally {
            AppContext.closeQuietly(store);
        }
    }

    /**
     * Removes the block (as FileStorage does); false only when removing failed.
     */
    public boolean tryRemoveFile(String name) {
        try {
            removeFile(name);
            return true;
        } catch (StorageException e) {
            return false;
        }
    }

    /** Removes one block; throws StorageException when that fails. */
    public void removeFile(String name) {
        try {
            RecordStore.deleteRecordStore(storeName(name));
        } catch (RecordStoreNotFoundException e) {
            // already gone
        } catch (RecordStoreException e) {
            throw new StorageException(e.getMessage(), -1);
        }
    }

    /** Removes every block whose name starts with prefix; "" removes them all. */
    public void deleteFile(String prefix) {
        String[] names = listFiles(prefix);
        for (int i = 0; i < names.length; i++) {
            // The store name is computed again from the block name; a failure to delete is
            // ignored.
            deleteQuietly(storeName(names[i]));
        }
    }

    /** The names of the blocks that start with prefix. */
    public String[] listFiles(String prefix) {
        String[] stores = RecordStore.listRecordStores();
        Vector names = new Vector();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (!stores[i].startsWith(PREFIX)) {
                continue;
            }
            // The name comes from record 1, not from the store name, so cut or escaped names still
            // match prefix. An unreadable header skips the store.
            String name = blockName(stores[i]);
            if (name != null && name.startsWith(prefix)) {
                names.addElement(name);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    private static String blockName(String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
        } catch (RecordStoreException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            AppContext.closeQuietly(store);
        }
    }

    private static void deleteQuietly(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreException e) {
            // nothing to delete
        }
    }
}
