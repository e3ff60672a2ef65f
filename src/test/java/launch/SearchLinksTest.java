package launch;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * From the rows of place details and the map menu: a place's own map
 * ("Show on map", kmlload:) loads as a KML search (flags 3); Share location hands an sms: to the
 * platform; Refine this search sends the refined query (flags 1); Search nearby opens the search
 * box, whose query is searched. The stand-in's details rows are fixed by the query (SearchTest).
 */
public class SearchLinksTest {
    /**
     * Matches a fragment anywhere in the recorded searches, for entries whose query text is not
     * known in advance.
     */
    static boolean searchedLike(final Emulator emu, final String part) throws Exception {
        return emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.server.searches.toString().indexOf(part) != -1;
            }
        }, 15000);
    }

    static void down(Emulator emu, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            emu.press(Emulator.DOWN);
        }
    }

    @Test
    public void kmlShareRefineAndNearby() throws Exception {
        final Vector platform = Emulator.platformTexts();
        final Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));

        // The list focuses "Pizza Corner"; the third place carries a map layer: from Call, the
        // fifth row of its details is "Show on map: <its map>".
        SearchTest.search(emu, "pizza");
        assertTrue(SearchTest.searched(emu, "pizza|2|0|0"));
        assertTrue(SearchTest.shows(emu, 0xffffff, 240 * 320 / 3));
        // Two DOWNs from the focused first result reach the third place, the one with a map layer.
        down(emu, 2);
        emu.press(Emulator.SELECT);
        assertTrue("no details", SearchTest.shows(emu, 0xffffff, 240 * 320 / 3));
        // Four DOWNs from the focused Call row reach the fifth row, Show on map.
        down(emu, 4);
        emu.press(Emulator.SELECT);
        // The query ends in .kml, and flags 3 in the last field mark the KML load.
        boolean kml = searchedLike(emu, ".kml|2|0|3");
        emu.save("links-kml");
        assertTrue("no KML search: " + emu.server.searches, kml);

        // Menu, fifth item: Share location.
        emu.press(Emulator.SOFT2);
        down(emu, 4);
        emu.press(Emulator.SELECT);
        assertTrue("the SMS did not reach the platform: " + platform, emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return platform.toString().indexOf("sms:?body=") != -1;
            }
        }, 15000));

        // One address: its details focus Get directions; Search nearby and Refine follow.
        SearchTest.search(emu, "5 Main St");
        assertTrue(SearchTest.searched(emu, "5 Main St|2|0|0"));
        Thread.sleep(500);
        emu.press(Emulator.SELECT);
        assertTrue("no details", SearchTest.shows(emu, 0xffffff, 240 * 320 / 3));
        down(emu, 3);
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.press(Emulator.SELECT);
        // Only the offset 0 and flags 1 are matched, whatever text the refined query carries.
        boolean refined = searchedLike(emu, "|0|1");
        emu.save("links-refine");
        assertTrue("no refined search: " + emu.server.searches, refined);

        Thread.sleep(500);
        emu.press(Emulator.SELECT);
        assertTrue("no details", SearchTest.shows(emu, 0xffffff, 240 * 320 / 3));
        // Two rows under Get directions is Search nearby; the second SELECT takes the search box's
        // new-query row to the editor.
        down(emu, 2);
        emu.press(Emulator.SELECT);
        emu.press(Emulator.SELECT);
        SearchTest.type(emu, "cafe");
        boolean nearby = SearchTest.searched(emu, "cafe|2|0|0");
        emu.save("links-nearby");
        assertTrue("no nearby search: " + emu.server.searches, nearby);
    }
}
