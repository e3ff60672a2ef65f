package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Select on the map opens the point pop-up over the map, titled with the stand-in's
 * address (type 50); its street-level item opens the viewer (type 40) on the panorama; right turns
 * it, a held key's repeats leave the map alone, up moves to the next panorama (a new type 40 and
 * its visit, 45), and back returns to the map.
 */
public class StreetViewTest {
    /** The sky of the stand-in's panorama images. */
    private static final int SKY = 0x9cc4e8;

    @Test
    public void popupAddressThenViewerTurnsMovesAndBack() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no map: " + emu.screens(), emu.toMap(30000));
        emu.press(Emulator.SELECT);
        assertTrue("no address (50) and panorama (40) lookups: " + emu.requests(),
            emu.waitForRequest(50, 10000) && emu.waitForRequest(40, 10000));
        // The address is longer than the waiting title ("Looking up address...", about 140 pixels)
        // and runs to the edge of the pop-up's title row.
        boolean titled = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Dark text past x=165 in rows 4..23 can only be a title longer than the waiting
                // one, which ends near x=140.
                return rightmostDark(emu.frame(), 4, 24) > 165;
            }
        }, 10000);
        emu.save("popup");
        assertTrue("the pop-up title is not the address (see target/emu/popup.png)", titled);
        // Over 9600 map-ground pixels (an eighth of 240x320) show that the map stays visible
        // around the pop-up.
        assertTrue("the pop-up hides the map", emu.count(Emulator.MAP_GROUND) > 240 * 320 / 8);
        // The panorama lookup's reply rebuilds the pop-up with the street-level item: let it land.
        Thread.sleep(1000);
        emu.idle();
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        boolean shown = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // More than 2000 sky pixels mean the panorama image is drawn.
                return emu.count(SKY) > 2000;
            }
        }, 15000);
        emu.save("viewer");
        assertTrue("the street-level item did not show the panorama (see target/emu/viewer.png)", shown);
        // The wait and idle let the viewer settle, so the frame taken before RIGHT is stable.
        Thread.sleep(1000);
        emu.idle();
        BufferedImage before = emu.frame();
        emu.press(Emulator.RIGHT);
        Thread.sleep(300);
        emu.idle();
        // Only rows 0..149 are compared; any change there counts as a turn.
        assertFalse("right did not turn the view", same(before, emu.frame(), 0, 150));

        Thread.sleep(500);
        emu.idle();
        before = emu.frame();
        // Sending the events directly to the display produces five repeats between press and
        // release, which press() cannot. Rows 200..279, where the map shows, must then stay
        // unchanged.
        emu.display().keyPressed(Emulator.LEFT);
        for (int i = 0; i < 5; ++i) {
            emu.display().keyRepeated(Emulator.LEFT);
        }
        emu.display().keyReleased(Emulator.LEFT);
        emu.idle();
        emu.save("viewer-held");
        assertTrue("a held key's repeats panned the map under the viewer (see target/emu/viewer-held.png)",
            same(before, emu.frame(), 200, 280));

        // The counts are taken before UP so the wait looks for new requests, not earlier ones.
        final int panoramas = count(emu, 40);
        final int visits = count(emu, 45);
        emu.press(Emulator.UP);
        assertTrue("up did not ask for the next panorama and visit it: " + emu.requests(),
            emu.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    return count(emu, 40) > panoramas && count(emu, 45) > visits;
                }
            }, 10000));
        emu.press(Emulator.CLEAR);
        boolean back = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Back is complete only when no sky pixel is left and the map is shown.
                return emu.count(SKY) == 0 && emu.mapShown();
            }
        }, 10000);
        emu.save("viewer-back");
        assertTrue("back did not return to the map (see target/emu/viewer-back.png)", back);
    }

    /**
     * Counts the recorded requests of one type; requests() is read again on each step.
     */
    private static int count(Emulator emu, int type) {
        int n = 0;
        for (int i = 0; i < emu.requests().size(); ++i) {
            if (((Integer) emu.requests().elementAt(i)).intValue() == type) {
                ++n;
            }
        }
        return n;
    }

    /** The rightmost black (text) pixel in rows top..bottom, -1 if none. */
    static int rightmostDark(BufferedImage image, int top, int bottom) {
        int rightmost = -1;
        for (int y = top; y < bottom; ++y) {
            for (int x = 0; x < image.getWidth(); ++x) {
                int p = image.getRGB(x, y);
                // A pixel is black text when all three channels are below 30.
                if (((p >> 16) & 255) < 30 && ((p >> 8) & 255) < 30 && (p & 255) < 30) {
                    rightmost = Math.max(rightmost, x);
                }
            }
        }
        return rightmost;
    }

    /** Whether rows top..bottom of a and b are the same. */
    static boolean same(BufferedImage a, BufferedImage b, int top, int bottom) {
        // Columns are taken from a's width, so b must be at least as wide.
        for (int y = top; y < bottom; ++y) {
            for (int x = 0; x < a.getWidth(); ++x) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
