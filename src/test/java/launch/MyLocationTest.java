package launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ItemList;
import unnamed.NetworkSender;
import unnamed.TileKey;
import unnamed.ZoomLevel;

/**
 * With the help page's location switch on, '0' (the key the menu's "My location (0)" names,
 * on the large device too) sends the JAD's cell to the stand-in (type 41) and the map moves to the
 * position it computed for that cell.
 */
public class MyLocationTest {
    /** Menu > Help (second from the end) > "My Location" topic > its switch, which closes help. */
    static void switchLocationOn(Emulator emu) throws Exception {
        emu.press(Emulator.SOFT2);
        // Two Ups wrap to Help. Seven Downs reach the eighth topic, and the two selects open it,
        // then turn the switch over.
        emu.press(Emulator.UP);
        emu.press(Emulator.UP);
        emu.press(Emulator.SELECT);
        for (int i = 0; i < 7; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        emu.press(Emulator.SELECT);
    }

    @Test
    public void myLocationMovesTheMapToTheCellsPosition() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no map: " + emu.screens(), MenuTest.toMap(emu));
        switchLocationOn(emu);
        // Tile count before '0', so the guard below can tell tiles asked for at the start from
        // later ones.
        int before = emu.server.tileKeys.size();
        emu.press('0');
        boolean located = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.server.located.size() > 0;
            }
        }, 15000);
        emu.save("mylocation");
        assertTrue("no location request (41) with a cell: " + emu.requests(), located);
        // Elements 0 to 3 are MCC, MNC, LAC and CELLID; 4 and 5 are the position the server
        // computed, passed to ItemList.
        int[] cell = (int[]) emu.server.located.elementAt(0);
        assertArrayEquals("not the JAD's cell (MCC, MNC, LAC, CELLID)", new int[] {262, 1, 21010, 10342},
            new int[] {cell[0], cell[1], cell[2], cell[3]});
        final TileKey there = new TileKey(NetworkSender.TILE_MAP, new ItemList(cell[4], cell[5]), ZoomLevel.forLevel(10));
        // If the start view had already asked for that tile, the wait below would pass without any
        // move.
        assertFalse("the test needs a cell away from the start view", emu.server.tileKeys.subList(0, before).contains(there));
        assertTrue("the map did not move to " + cell[4] + "," + cell[5] + " (see target/emu/mylocation.png)",
            emu.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return emu.server.tileKeys.contains(there);
                }
            }, 10000));
    }
}
