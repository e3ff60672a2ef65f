package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.MapServer;
import unnamed.ItemList;
import unnamed.NetworkSender;
import unnamed.TileKey;
import unnamed.ZoomLevel;

/**
 * Exit from the menu keeps the map view (zoomed in with '1') and the event log; a new
 * start in the same home goes straight to the map at that zoom (no terms page, no string table
 * fetch) and uploads the first run's events (type 10) to the stand-in.
 */
public class RunsTest {
    @Test
    public void exitKeepsViewAndEventLogForNextStart() throws Exception {
        final Emulator first = Emulator.launch();
        assertTrue("no map: " + first.screens(), first.toMap(30000));
        first.press('1');
        assertTrue("Exit did not end the MIDlet: " + first.screen(), first.exitFromMenu());
        final Emulator second = new Emulator(first.home);
        second.start(new MapServer(null, null, second.url("download.html"), null));
        // Request type 10 on the second start carries the first run's events, so the log survived
        // Exit.
        assertTrue("the first run's event log was not uploaded: " + second.requests(), second.waitForRequest(10, 30000));
        // Zoom 11 is DefaultZoom 10 plus the first run's single '1' press; the key is built the
        // way MapServer records it, so contains compares like with like.
        final TileKey centre = new TileKey(NetworkSender.TILE_MAP, new ItemList(52520008, 13404954), ZoomLevel.forLevel(11));
        assertTrue("the kept view (zoom 11 at the centre) was not asked for: " + second.server.tileKeys,
            second.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return second.server.tileKeys.contains(centre);
                }
            }, 30000));
        // If either page were served again, the second start would have been handled as a first
        // one.
        assertFalse("the terms page came again", second.served("terms.html"));
        assertFalse("the string table was fetched again", second.served("strings_remote"));
    }
}
