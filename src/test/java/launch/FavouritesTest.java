package launch;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import stubs.MapServer;

/**
 * A search result stored as favourite 3 (menu Add favorite, then '3' in the list) is
 * kept across Exit and a new start in the same home: '*' opens the favourites list, '3' recalls
 * it (the map centres on it) and it shows on the map as its star marker. The directions form's
 * start chooser offers the favourites, and Back from them leaves no "looking up" line.
 */
public class FavouritesTest {
    /** The favourite marker's star (SearchFactory.drawItem, kind 6). */
    static final int STAR = 0xf0c000;

    @Test
    public void favouriteThreeKeptRecalledAndMarked() throws Exception {
        final Emulator first = Emulator.launch();
        assertTrue("no map", first.toMap(30000));
        SearchTest.search(first, "pizza");
        assertTrue("no search sent", SearchTest.searched(first, "pizza|2|0|0"));
        // More than a third of the 240x320 screen white (25600 pixels) means the result list
        // covers the map.
        assertTrue("no list of results", SearchTest.shows(first, 0xffffff, 240 * 320 / 3));
        first.press(Emulator.SOFT2);
        // Three steps down from the menu's first item reach Add favorite.
        for (int i = 0; i < 3; ++i) {
            first.press(Emulator.DOWN);
        }
        first.save("favourites-menu");
        first.press(Emulator.SELECT);
        first.press('3');
        first.save("favourites-stored");
        assertTrue("Exit did not end the MIDlet: " + first.screen(), first.exitFromMenu());

        // Same home directory in a new emulator, so favourite 3 can only come from what was stored
        // before Exit.
        final Emulator second = new Emulator(first.home);
        second.start(new MapServer(null, null, second.url("download.html"), null));
        // The map as it was left: the results were off it once the favourite was stored.
        assertTrue("no map on the new start", second.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return second.mapShown();
            }
        }, 30000));
        // Panning away first means a star at the centre afterwards comes from the recall, not from
        // where the map was left.
        for (int i = 0; i < 6; ++i) {
            second.press(Emulator.RIGHT);
        }
        second.press('*');
        second.press('3');
        boolean centred = second.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Over 20 star pixels in the central square; one stray marker edge does not reach
                // that.
                return centre(second.frame()) > 20;
            }
        }, 10000);
        second.save("favourites-recalled");
        assertTrue("favourite 3 was not recalled to the centre as its marker (target/emu/favourites-recalled.png)",
            centred);

        // Once the recall's note (3 s) is gone, the start chooser's Favorites row, then Back:
        // nothing was looked up, no message line says so.
        Thread.sleep(3000);
        // The chooser's third row (two Downs) is Favorites; SOFT1 is Back from it.
        RecentPlacesTest.openChooser(second);
        second.press(Emulator.DOWN);
        second.press(Emulator.DOWN);
        second.press(Emulator.SELECT);
        second.press(Emulator.SOFT1);
        second.save("favourites-chooser");
        // The message line is the top 14 rows. A full line would give 240x14 = 3360 note pixels,
        // so fewer than 960 means none is drawn.
        assertTrue("a message line over the chooser after Back from the favourites (target/emu/favourites-chooser.png)",
            Emulator.count(second.frame().getSubimage(0, 0, 240, 14), 0x203060) < 240 * 4);
    }

    /** Star pixels within 30 pixels of the view centre (the marker stands on its point). */
    static int centre(BufferedImage frame) {
        // A 60x60 square from (90,120) to (150,180), centred on the point (120,150).
        return Emulator.count(frame.getSubimage(90, 120, 60, 60), STAR);
    }
}
