package launch;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.MapServer;

/**
 * What the map shows at Exit is what a new start in the same home shows: search results
 * that Clear results took off the map, then a driving route; the new start reaches the map with
 * the route drawn (read back from PROTO_SAVED_DIRECTIONS_DB) and without the cleared results.
 */
public class RouteKeptTest {
    @Test
    public void routeKeptClearedResultsNot() throws Exception {
        final Emulator first = Emulator.launch();
        assertTrue("no map", first.toMap(30000));
        SearchTest.search(first, "pizza");
        // A third of the 240x320 screen (25600 pixels) in white counts as the list of results
        // being shown.
        assertTrue("no list of results", SearchTest.shows(first, 0xffffff, 240 * 320 / 3));
        first.press(Emulator.SOFT1); // the map with the results
        first.press(Emulator.SOFT1); // Clear results
        first.save("results-cleared");
        // Of the 2880 pixels in the top 12 rows, fewer than 960 may have the header colour; more
        // means the cleared query still heads the map.
        assertTrue("the cleared query still heads the map (target/emu/results-cleared.png)",
            Emulator.count(first.frame().getSubimage(0, 0, 240, 12), 0xf0f0f0) < 240 * 4);
        DirectionsFormTest.route(first, "Alexanderplatz");
        assertTrue("no route drawn", SearchTest.shows(first, DirectionsFormTest.ROUTE, 50));
        assertTrue("Exit did not end the MIDlet: " + first.screen(), first.exitFromMenu());

        final Emulator second = new Emulator(first.home);
        second.start(new MapServer(null, null, second.url("download.html"), null));
        Emulator.Condition route = new Emulator.Condition() {
            public boolean holds() {
                return second.mapShown() && second.count(DirectionsFormTest.ROUTE) > 50;
            }
        };
        assertTrue("the new start did not reach the map with the route: " + second.screens(),
            second.waitUntil(route, 30000));
        // The route condition is checked again after 2 s and an idle, so results redrawn late over
        // the route fail the test instead of passing on the first match.
        Thread.sleep(2000);
        second.idle();
        second.save("route-kept");
        assertTrue("the cleared results came back over the route (target/emu/route-kept.png)", route.holds());
    }
}
