package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import stubs.MapServer;

/**
 * Help (menu, second from the end) lists the stand-in help file's headings; "My Location"
 * (the eighth row) opens its page with the location switch; selecting the switch turns it over
 * and closes help; the page then shows the other label, also after a new start in the same home.
 */
public class HelpTest {
    @Test
    public void pageOpensAndLocationSwitchPersists() throws Exception {
        final Emulator first = Emulator.launch();
        assertTrue("no map: " + first.screens(), first.toMap(30000));
        // The help file is fetched during start, before help is opened.
        assertTrue("the help file was not fetched", first.served("help12.dat"));
        BufferedImage off = openLocationPage(first, "help-location");
        first.press(Emulator.SELECT);
        assertTrue("the switch did not close help", first.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return first.mapShown();
            }
        }, 10000));
        BufferedImage on = openLocationPage(first, "help-location-on");
        // The switch turns its label over, so the switch row must change between the two frames.
        assertFalse("the switch row kept its label", sameRow(off, on));
        // Back to the map, then Exit.
        first.press(Emulator.CLEAR);
        first.press(Emulator.CLEAR);
        assertTrue("Exit did not end the MIDlet: " + first.screen(), first.exitFromMenu());
        // The same home directory in a new emulator: the switch can only come back from storage.
        final Emulator second = new Emulator(first.home);
        second.start(new MapServer(null, null, second.url("download.html"), null));
        assertTrue("no map on the next start", second.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return second.mapShown();
            }
        }, 30000));
        BufferedImage again = openLocationPage(second, "help-location-again");
        assertTrue("the switch was not kept across the restart (see target/emu/help-location-again.png)",
            sameRow(on, again));
    }

    /** Whether the switch row (inside the page, clear of the map at its right) is the same. */
    private static boolean sameRow(BufferedImage a, BufferedImage b) {
        // Rows 80 to 129 and columns 5 to 219 hold the switch row and stop short of the map at the
        // right.
        for (int y = 80; y < 130; ++y) {
            for (int x = 5; x < 220; ++x) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** From the map: menu, Help, down to "My Location", select; the page's frame. */
    private static BufferedImage openLocationPage(final Emulator emu, String name) throws Exception {
        emu.press(Emulator.SOFT2);
        // Two Ups from the first item wrap round to the second from the end, Help.
        emu.press(Emulator.UP);
        emu.press(Emulator.UP);
        emu.press(Emulator.SELECT);
        assertTrue("help did not open", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Map ground under a tenth of the screen (7680 of 76800 pixels) means help covers
                // the map.
                return emu.count(Emulator.MAP_GROUND) < 240 * 320 / 10;
            }
        }, 10000));
        Thread.sleep(300);
        emu.idle();
        // Kept to prove that selecting the heading changed the screen.
        BufferedImage home = emu.frame();
        // Seven Downs from the first heading reach the eighth, "My Location".
        for (int i = 0; i < 7; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.idle();
        emu.save(name);
        BufferedImage page = emu.frame();
        assertFalse("the page did not open (see target/emu/" + name + ".png)", StreetViewTest.same(home, page, 0, 300));
        return page;
    }
}
