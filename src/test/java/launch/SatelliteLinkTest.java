package launch;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import stubs.MapServer;
import unnamed.NetworkSender;
import unnamed.TileKey;

/**
 * J9/J3: after a first run (terms accepted, Exit), a start with a "/gmm/x?view=SATV&action=BUSI"
 * link (JAD attribute InvocationURL) hands it to the invocation helper: the link's search shows
 * its results and, back on the map, the map shows satellite tiles.
 */
public class SatelliteLinkTest {
    /** The ground colour of the stand-in's satellite tiles (MapServer.tile). */
    static final int SATELLITE_GROUND = 0x2f4a2a;

    @Test
    public void linkSearchesAndSwitchesToSatellite() throws Exception {
        final Emulator first = Emulator.launch();
        assertTrue("no map", first.toMap(30000));
        first.exitFromMenu();

        final Emulator emu = new Emulator(first.home);
        emu.start(new MapServer(null, null, emu.url("download.html"), null),
            "InvocationURL: http://127.0.0.1/gmm/x?view=SATV&action=BUSI&q=pizza&a=%40map");
        assertTrue("the link's search (action=BUSI) was not sent: " + emu.server.searches,
            SearchTest.searched(emu, "pizza|2|0|2"));
        assertTrue("no list of results", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return "unnamed.Config".equals(emu.screen()) && emu.count(0xffffff) > 240 * 320 / 3;
            }
        }, 10000));
        Thread.sleep(2000); // a back pressed while the list still builds is not taken
        emu.press(Emulator.CLEAR);
        boolean satellite = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return count(emu.server.tileKeys, NetworkSender.TILE_SATELLITE) > 4
                    && "unnamed.Config".equals(emu.screen()) && emu.count(SATELLITE_GROUND) > 240 * 320 / 8;
            }
        }, 30000);
        emu.save("satellite");
        assertTrue("no satellite tiles asked for and shown (target/emu/satellite.png): screens " + emu.screens(),
            satellite);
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
