package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The favourites' slots: a move empties its old slot, and the next run reads the kept slots back as favourites (kind 6, the marker
 * kind) with label and position; a removed slot stays empty.
 */
public class HotkeyListTest {
    @Before
    public void setUp() {
        RecordFileStoreTest.installRecordStores();
        Codec.installSettings(new Codec(false, false, false));
    }

    @Test
    public void slotsKeptMovedRemovedAcrossRuns() {
        // Each Codec reads the stored slots when it is made; no icon cache is needed for
        // favourites.
        Codec list = new Codec((IconCache) null);
        ItemList point = new ItemList(52520008, 13404954);
        ProtoReader pizza = new ProtoReader(point, "Pizza", (byte) 1);
        pizza.setLabel("Lunch");
        assertTrue(list.setHotkeyAt(pizza, 2));
        ProtoReader cafe = new ProtoReader(point, "Cafe", (byte) 1);
        cafe.setLabel("Coffee");
        assertTrue(list.setHotkeyAt(cafe, 0));
        // Moving slot 2 to slot 6 must empty slot 2, not copy it.
        assertTrue(list.moveHotkey(2, 6));
        assertNull(list.getHotkeyAt(2));
        assertTrue(list.removeHotkey(0));

        // A second Codec stands for the next run. It sees only what the first one stored in the
        // record stores.
        Codec next = new Codec((IconCache) null);
        assertNull("a removed slot came back", next.getHotkeyAt(0));
        assertNull("a moved slot kept its old place", next.getHotkeyAt(2));
        ProtoReader kept = (ProtoReader) next.getHotkeyAt(6);
        assertEquals("Lunch", kept.getLabel());
        // The favourite was made with kind 1 but reads back as the marker kind 6.
        assertEquals(6, kept.kind);
        assertTrue(kept.hasHotkey());
        assertEquals(point, kept.getLocation());
        // Only one slot is kept, so the list is not full.
        assertFalse(next.isHotkeysFull());
    }
}
