package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * On first run the terms page shows the stand-in's terms text (an HTML page) between the
 * heading and the Decline/Accept rows; choosing Decline (the focused row) ends the program
 * instead of going on to the map, and quits: the store is wiped, so none of the blocks the first
 * start wrote (files "ds*" under the JSR-75 roots) is left. (Accepting is on StartTest's path.)
 */
public class TermsTest {
    /** Dark text pixels between the heading and the rows (the page's own text). */
    static int textPixels(BufferedImage frame) {
        int n = 0;
        // The window is x 10..224 and y 40..139, between the heading and the rows; a pixel whose
        // channels are all below 80 counts as text.
        for (int y = 40; y < 140; ++y) {
            for (int x = 10; x < 225; ++x) {
                int p = frame.getRGB(x, y);
                if (((p >> 16) & 255) < 80 && ((p >> 8) & 255) < 80 && (p & 255) < 80) {
                    ++n;
                }
            }
        }
        return n;
    }

    @Test
    public void termsTextShownAndDeclineEnds() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no terms page asked for", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Both terms.html and help12.dat must have been served.
                return emu.served("terms.html") && emu.served("help12.dat");
            }
        }, 30000));
        boolean text = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // More than 300 dark pixels count as the page's text.
                return textPixels(emu.frame()) > 300;
            }
        }, 10000);
        emu.save("terms");
        assertTrue("no terms text on the page (target/emu/terms.png)", text);
        Thread.sleep(500);
        emu.idle();
        File roots = new File(emu.home, ".microemulator/filesystem");
        // The string-table block must exist before declining, so the empty list at the end shows a
        // wipe rather than a store that was never written.
        assertTrue("nothing stored: " + blocks(roots), blocks(roots).contains("dsRemoteStringsBlock_en"));

        // Decline, the focused row; the keys go straight to the display, as the harness's idle
        // would wait on the event thread of a program that ends.
        emu.display().keyPressed(Emulator.SELECT);
        emu.display().keyReleased(Emulator.SELECT);
        boolean ended = false;
        // Polls every 50 ms, at most 200 times (10 s).
        for (int i = 0; i < 200 && !ended; ++i) {
            Thread.sleep(50);
            String screen = emu.screen(); // MicroEmulator's launcher list once the program ended
            // A null screen, or one outside the unnamed. classes, means the MIDlet's own screens
            // are gone.
            ended = screen == null || !screen.startsWith("unnamed.");
        }
        assertTrue("declining did not end the program: " + emu.screens(), ended);
        // An empty Vector prints as "[]", so no ds* file may remain under any root.
        assertEquals("[]", blocks(roots).toString());
    }

    /** Names of the store's files ("ds" + block name) anywhere under dir. */
    private static Vector blocks(File dir) {
        Vector names = new Vector();
        File[] files = dir.listFiles();
        // listFiles returns null when dir cannot be listed; the loop then adds nothing.
        for (int i = 0; files != null && i < files.length; ++i) {
            if (files[i].isDirectory()) {
                // Subdirectories are searched recursively, so blocks under any root are found.
                names.addAll(blocks(files[i]));
            } else if (files[i].getName().startsWith("ds")) {
                names.addElement(files[i].getName());
            }
        }
        return names;
    }
}
