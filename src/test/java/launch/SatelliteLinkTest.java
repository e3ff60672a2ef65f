package launch;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import stubs.MapServer;
import unnamed.NetworkSender;
import unnamed.TileKey;

/**
 * J9/J3: a "/gmm/x?view=SATV" link the program is started with (JAD attribute InvocationURL)
 * reaches the invocation helper and switches the map to satellite tiles; the first run still
 * shows the terms before the map.
 */
public class SatelliteLinkTest {
    /** The ground colour of the stand-in's satellite tiles (MapServer.tile). */
    static final int SATELLITE_GROUND = 0x2f4a2a;

    @Test
    public void viewSatvLinkAsksForSatelliteTiles() throws Exception {
        final Emulator emu = new Emulator();
        emu.start(new MapServer(null, null, emu.url("download.html"), null),
            "InvocationURL: http://127.0.0.1/gmm/x?view=SATV");
        assertTrue("no terms page", emu.acceptTerms(30000));
        emu.closeWhatsNew(30000);
        boolean satellite = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return count(emu.server.tileKeys, NetworkSender.TILE_SATELLITE) > 4
                    && "unnamed.Config".equals(emu.screen()) && emu.count(SATELLITE_GROUND) > 240 * 320 / 8;
            }
        }, 30000);
        emu.save("satellite");
        assertTrue("no satellite tiles asked for and shown (target/emu/satellite.png): screens " + emu.screens(), satellite);
    }

    static int count(Vector keys, byte type) {
        int n = 0;
        for (int i = 0; i < keys.size(); ++i) {
            if (((TileKey) keys.elementAt(i)).type == type) {
                ++n;
            }
        }
        return n;
    }
}
