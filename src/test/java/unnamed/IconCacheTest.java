package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/**
 * The remote icons of transit steps (Element.parseBody keeps the wanted keys, then puts their
 * data): a saved cache comes back whole in the next run, and a key without an icon draws none.
 */
public class IconCacheTest {

    @Before
    public void setUp() {
        RecordFileStoreTest.installRecordStores();
        Codec.installSettings(new Codec(false, false, false));
    }

    /** What a directions reply does with its icons. */
    private static IconCache iconsFor(long[] keys) {
        IconCache icons = new IconCache(10);
        Hashtable wanted = new Hashtable();
        for (int i = 0; i < keys.length; i++) {
            wanted.put(new Long(keys[i]), new Long(keys[i]));
        }
        // As in parseBody, the wanted keys are set before any data is put.
        icons.retainKeys(wanted);
        for (int i = 0; i < keys.length; i++) {
            // Each icon's data is one byte, the key's low byte. That byte differs for 7001 to
            // 7005, so every icon can be told apart.
            icons.put(new byte[] {(byte) keys[i]}, keys[i]);
        }
        return icons;
    }

    @Test
    public void savedIconsAreThereInTheNextRun() {
        long[] keys = {7001, 7002, 7003, 7004, 7005};
        iconsFor(keys).save();

        // A fresh cache of the same size stands for the next run and must load all five saved
        // icons.
        IconCache restored = new IconCache(10);
        assertEquals("icons lost on save", keys.length, restored.getKeys().length);
        for (int i = 0; i < keys.length; i++) {
            assertArrayEquals(new byte[] {(byte) keys[i]}, restored.getData(keys[i]));
        }
    }

    @Test
    public void keyNotCachedDrawsNoIcon() {
        IconCache icons = iconsFor(new long[] {7001});
        assertTrue(icons.hasIcon(icons.getChar(7001)));
        // 7002 was never put. Its char must not resolve to 7001's icon, and neither may key 0.
        assertFalse("a step without a cached icon shows another step's icon", icons.hasIcon(icons.getChar(7002)));
        assertFalse(icons.hasIcon(icons.getChar(0)));
    }
}
