/*
 * Launches a fresh emulator and checks its start-up order: a remote string table request (type 39)
 * and a tile request must reach the stub server, and the map must show within 30 s. The first
 * recorded MapCanvas screen must come before the first Config screen. The tile key for the JAD's
 * default centre at zoom 10 must also be among the keys the server received.
 */
package launch;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.ItemList;
import unnamed.NetworkSender;
import unnamed.TileKey;
import unnamed.ZoomLevel;

/**
 * The splash, then (past the first-run terms and "what's new") the map canvas showing the
 * stand-in's tiles around the JAD's DefaultLatLon (52520008,13404954) at DefaultZoom 10.
 */
public class StartTest {
    @Test
    public void splashThenMapOfTilesAroundDefaultCentre() throws Exception {
        Emulator emu = Emulator.launch();
        assertTrue("no remote string table request (39): " + emu.requests(), emu.waitForRequest(39, 30000));
        assertTrue("no tile request: " + emu.requests(), emu.waitForRequest(NetworkSender.TILE_REQUEST, 30000));
        boolean map = emu.toMap(30000);
        emu.save("start");
        assertTrue("the map of stand-in tiles is not shown (see target/emu/start.png); screens " + emu.screens(), map);
        Vector screens = emu.screens();
        assertTrue("no splash before the map: " + screens,
            screens.indexOf("unnamed.MapCanvas") != -1 && screens.indexOf("unnamed.MapCanvas") < screens.indexOf("unnamed.Config"));
        // Vector.contains compares with equals, so this key matches only if TileKey's equals
        // agrees with the key the program requested.
        TileKey centre = new TileKey(NetworkSender.TILE_MAP, new ItemList(52520008, 13404954), ZoomLevel.forLevel(10));
        assertTrue("the tile x" + centre.tileX + " y" + centre.tileY + " z10 at DefaultLatLon was not asked for",
            emu.server.tileKeys.contains(centre));
    }
}
