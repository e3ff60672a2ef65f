package launch;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

import stubs.MapServer;
import unnamed.NetworkSender;
import unnamed.TileKey;

/**
 * After a first run (terms accepted, Exit), a start with a "/gmm/x?view=SATV&action=BUSI"
 * link (JAD attribute InvocationURL) hands it to the invocation helper: the link's search shows
 * its results and, back on the map, the map shows satellite tiles. The next starts follow an
 * action=ROUT link (the route between its named ends is asked for and drawn) and an action=LOCN
 * link (the place is the single result, its details show title and description and call its phone).
 */
public class SatelliteLinkTest {
    /** The ground colour of the stand-in's satellite tiles (MapServer.tile). */
    static final int SATELLITE_GROUND = 0x2f4a2a;

    @Test
    public void linksSearchSwitchToSatelliteRouteAndShowAPlace() throws Exception {
        final Emulator first = Emulator.launch();
        assertTrue("no map", first.toMap(30000));
        // The first run accepts the terms and leaves the home that every link start below reuses;
        // its Exit result is not asserted here.
        first.exitFromMenu();

        // %40 is a URL-encoded '@'.
        final Emulator emu = start(first, "view=SATV&action=BUSI&q=pizza&a=%40map");
        assertTrue("the link's search (action=BUSI) was not sent: " + emu.server.searches,
            SearchTest.searched(emu, "pizza|2|0|2"));
        assertTrue("no list of results", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // On the unnamed.Config screen, a third of the screen (25600 pixels) in white
                // counts as the list.
                return "unnamed.Config".equals(emu.screen()) && emu.count(0xffffff) > 240 * 320 / 3;
            }
        }, 10000));
        Thread.sleep(2000); // a back pressed while the list still builds is not taken
        emu.press(Emulator.CLEAR);
        boolean satellite = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // More than 4 satellite tiles and over 9600 pixels (an eighth of 240x320) of their
                // ground are both required, so a single stray tile does not pass.
                return count(emu.server.tileKeys, NetworkSender.TILE_SATELLITE) > 4
                    && "unnamed.Config".equals(emu.screen()) && emu.count(SATELLITE_GROUND) > 240 * 320 / 8;
            }
        }, 30000);
        emu.save("satellite");
        assertTrue("no satellite tiles asked for and shown (target/emu/satellite.png): screens " + emu.screens(),
            satellite);

        // ROUT: the route between a place name and a point is asked for, each end by its name.
        assertTrue(emu.exitFromMenu());
        final Emulator route = start(first, "action=ROUT&start=Alexanderplatz&end=%40latlon:52.5,13.37");
        boolean drawn = route.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Each end is recorded by its name, and the point is written to six decimals: 52.5
                // becomes 52.500000.
                return route.server.routes.contains("Alexanderplatz|52.500000,13.370000")
                    && route.count(DirectionsFormTest.ROUTE) > 50;
            }
        }, 20000);
        route.save("link-route");
        assertTrue("no route between the named ends asked for and drawn (target/emu/link-route.png): "
            + route.server.routes, drawn);

        // LOCN: the place is the single result; its details show the title and call its phone.
        final Vector platform = Emulator.platformTexts();
        assertTrue(route.exitFromMenu());
        final Emulator place = start(first, "action=LOCN&a=%40latlon:52.5,13.4&title=Home&description=Mine&phone=123");
        assertTrue("no map", place.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // This link has no view parameter, so finding satellite ground here means the
                // satellite view is kept from the earlier start.
                return place.count(SATELLITE_GROUND) > 240 * 320 / 8;
            }
        }, 20000));
        Thread.sleep(1000);
        // SELECT opens the single result's details; the next SELECT uses the row they focus, the
        // call row.
        place.press(Emulator.SELECT);
        Thread.sleep(1000);
        place.save("link-place");
        // The title's line and the description's line under the details tab hold text.
        assertTrue("no title and description in the details (target/emu/link-place.png)",
            dark(place.frame(), 22, 42) > 20 && dark(place.frame(), 42, 62) > 20);
        place.press(Emulator.SELECT);
        assertTrue("the place's call row did not reach the platform: " + platform, place.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return platform.toString().indexOf("tel:123") != -1;
            }
        }, 15000));
    }

    /** A start in the first run's home with the link /gmm/x?query. */
    static Emulator start(Emulator first, String query) throws Exception {
        Emulator emu = new Emulator(first.home);
        // The link reaches the MIDlet as the JAD attribute InvocationURL, and each start gets its
        // own MapServer built with that emulator's own download URL.
        emu.start(new MapServer(null, null, emu.url("download.html"), null),
            "InvocationURL: http://127.0.0.1/gmm/x?" + query);
        return emu;
    }

    /** Dark (text) pixels in the rows top..bottom of the frame. */
    static int dark(BufferedImage frame, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; ++y) {
            for (int x = 0; x < frame.getWidth(); ++x) {
                // The 0xc0c0c0 mask keeps the top two bits of each channel, so a pixel counts only
                // when every channel is below 64.
                n += (frame.getRGB(x, y) & 0xc0c0c0) == 0 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Counts the recorded tile keys whose type equals the given tile type.
     */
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
