package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The record store file store: blocks and preferences saved in one run are there in the next
 * (a new preference table over the same record stores); a quit wipes them.
 */
public class RecordFileStoreTest {

    /** A platform whose record stores live in memory, as on a phone without files. */
    static void installRecordStores() {
        // The manager is created once and captured, so every getRecordStoreManager call sees the
        // same stores until the next install. setUp reinstalls before each test, so each test
        // starts empty, but the two runs inside one test share one set of stores.
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        // Only getRecordStoreManager matters here. The other members answer null, 0 or false.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return stores;
            }

            public Launcher getLauncher() {
                return null;
            }

            public String getAppProperty(String name) {
                return null;
            }

            public InputStream getResourceAsStream(String name) {
                return null;
            }

            public void notifyDestroyed(MIDletContext context) {
            }

            public void destroyMIDletContext(MIDletContext context) {
            }

            public int checkPermission(String permission) {
                return 0;
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
    }

    /** What start-up does: install the settings instance with its preference table. */
    private static FileStore startRun() {
        // A new settings instance is installed on every call, so the second run has to build its
        // preference table from the record stores instead of reusing the first run's object.
        Codec.installSettings(new Codec(false, false, false));
        return AppContext.getInstance().getFileStore();
    }

    @Before
    public void setUp() {
        installRecordStores();
    }

    @Test
    public void savedDataIsThereInTheNextRun() {
        FileStore store = startRun();
        byte[] block = new byte[] {1, 2, 3, 4, 5};
        // The 5 asserted here equals the length of the five-byte block.
        assertEquals(5, store.appendFile(block, "HOTKEYS3"));
        store.writeFile("whatsnew", new byte[] {1});
        // Ends the first run; the checks after the next startRun show the block and the preference
        // outlived it.
        store.clearStorage();

        store = startRun();
        assertArrayEquals(block, store.readFile("HOTKEYS3"));
        assertEquals(5, store.getFileSize("HOTKEYS3"));
        assertArrayEquals(new String[] {"HOTKEYS3"}, store.listFiles("HOTKEYS"));
        assertArrayEquals(new byte[] {1}, store.readBytes("whatsnew"));

        // Once removed, the block reads back as null rather than as an empty array.
        store.tryRemoveFile("HOTKEYS3");
        assertNull(store.readFile("HOTKEYS3"));
    }

    @Test
    public void quitWipesTheStore() {
        FileStore store = startRun();
        store.appendFile(new byte[] {7}, "CellTowerDB");
        store.writeFile("EnableMyLocation", new byte[] {1});
        store.clearStorage();

        // an event logged by the command that quits, not yet saved
        store.writeFile("EVENT_LOG", new byte[] {0, 1});
        // GoogleNav.releaseResources after quit()
        store.deleteFile("");
        // The flush and close after deleteFile("") must not bring back the preferences the delete
        // dropped, though EVENT_LOG was written after the first clearStorage.
        store.flush();
        store.clearStorage();
        assertNull("the forgotten preferences were written back", store.readFile("Preferences"));

        // A fresh run over the same stores finds neither the block nor the preference saved before
        // the quit.
        store = startRun();
        assertNull(store.readFile("CellTowerDB"));
        assertNull(store.readBytes("EnableMyLocation"));
    }
}
