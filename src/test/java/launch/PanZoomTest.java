package launch;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.TileKey;

/**
 * On the map the arrow keys pan (tiles east of those shown are asked for after Right) and the
 * zoom keys zoom ('1' in asks for level 11 tiles, '3' back out for level 10 ones again).
 */
public class PanZoomTest {
    @Test
    public void arrowsPanZoomKeysZoom() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no map", emu.toMap(30000));
        // Largest level-10 tile x before panning; panning right must ask for a larger one.
        final int east = maxX(emu.server.tileKeys, 10);
        for (int i = 0; i < 6; ++i) {
            emu.press(Emulator.RIGHT);
        }
        assertTrue("Right did not pan: no tile east of x" + east, emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return maxX(emu.server.tileKeys, 10) > east;
            }
        }, 10000));
        emu.press('1');
        assertTrue("'1' did not zoom in to level 11", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // -1 means no level-11 tile has been asked for yet.
                return maxX(emu.server.tileKeys, 11) != -1;
            }
        }, 10000));
        // Level-10 tiles asked for earlier would pass the check, so only requests after this count
        // are looked at.
        final int before = emu.server.tileKeys.size();
        emu.press(Emulator.RIGHT);
        emu.press(Emulator.RIGHT);
        emu.press('3');
        emu.save("panzoom");
        assertTrue("'3' did not zoom out to level 10", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                Vector keys = emu.server.tileKeys;
                for (int i = before; i < keys.size(); ++i) {
                    if (((TileKey) keys.elementAt(i)).zoom.level == 10) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
    }

    /** The largest tile x asked for at this level, -1 if none. */
    static int maxX(Vector keys, int level) {
        int max = -1;
        for (int i = 0; i < keys.size(); ++i) {
            TileKey key = (TileKey) keys.elementAt(i);
            if (key.zoom.level == level && key.tileX > max) {
                max = key.tileX;
            }
        }
        return max;
    }
}
