package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.Test;

import stubs.MapServer;
import unnamed.NetworkSender;
import unnamed.TileKey;

/**
 * On a keypad phone: Map type (third from the end) switches to satellite tiles and back to the
 * map; the right soft key opens the drawn menu (white list over the map), the arrow keys move its
 * focus, and select runs the focused command: Help (second from the end, reached by wrapping up
 * past the first item) covers the map with the help screen. My location names its key once.
 */
public class MenuTest {
    @Test
    public void softKeyOpensMenuArrowsMoveSelectRunsHelp() throws Exception {
        final Emulator emu = new Emulator();
        // The device is chosen before start.
        emu.device = Emulator.KEYPAD;
        emu.start(new MapServer(null, null, emu.url("download.html"), null));
        assertTrue("no map", toMap(emu));
        mapType(emu);
        assertTrue("Map type showed no satellite tiles", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Any satellite tile asked for since start counts.
                Vector keys = emu.server.tileKeys;
                for (int i = 0; i < keys.size(); ++i) {
                    if (((TileKey) keys.elementAt(i)).type == NetworkSender.TILE_SATELLITE) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
        mapType(emu);
        assertTrue("Map type again did not bring the map back", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.mapShown();
            }
        }, 10000));
        // White count with the menu closed; the open menu must add more than 5000.
        int white = emu.count(0xffffff);
        emu.press(Emulator.SOFT2);
        BufferedImage open = emu.frame();
        emu.save("menu-open");
        assertTrue("the menu list is not drawn (see target/emu/menu-open.png)",
            Emulator.count(open, 0xffffff) > white + 5000);
        // My location names its key in its label, "(0)": the key column beside it stays empty.
        assertTrue("My location's key is drawn again beside its label (see target/emu/menu-open.png)",
            dark(open.getSubimage(158, 34, 12, 12)) == 0);
        // Two Ups from the first item wrap to Help, second from the end.
        emu.press(Emulator.UP);
        emu.press(Emulator.UP);
        BufferedImage moved = emu.frame();
        emu.save("menu-moved");
        // Fails only when the white count matches and every pixel is also the same.
        assertFalse("the focus did not move", Emulator.count(moved, 0xffffff) == Emulator.count(open, 0xffffff)
            && same(moved, open));
        emu.press(Emulator.SELECT);
        assertTrue("select on Help did not open the help screen over the map (see target/emu/menu-help.png)",
            emu.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return emu.count(Emulator.MAP_GROUND) < 240 * 320 / 10;
                }
            }, 10000));
        emu.save("menu-help");
    }

    private static void mapType(Emulator emu) throws Exception {
        emu.press(Emulator.SOFT2);
        // Three Ups wrap from the first item to the third from the end, Map type.
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.UP);
        }
        emu.press(Emulator.SELECT);
    }

    /** First run: accept the terms on their row (Decline is focused), close "what's new", wait for the map. */
    static boolean toMap(final Emulator emu) throws Exception {
        assertTrue("no terms page", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.served("terms.html");
            }
        }, 30000));
        Thread.sleep(1000);
        // Decline has the focus; one Down moves it to Accept.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        // The map is waited for only once "what's new" has closed.
        return emu.closeWhatsNew(30000) && emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.mapShown();
            }
        }, 30000);
    }

    /** Pixels darker than mid-grey in each channel (text, soft-key labels). */
    static int dark(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); ++y) {
            for (int x = 0; x < image.getWidth(); ++x) {
                // The mask keeps each channel's top bit; zero means every channel is below 128. So
                // 0x7f7f7f counts and 0x808080 does not.
                n += (image.getRGB(x, y) & 0x808080) == 0 ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Both images must be the same size; stops at the first differing pixel.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); ++y) {
            for (int x = 0; x < a.getWidth(); ++x) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
