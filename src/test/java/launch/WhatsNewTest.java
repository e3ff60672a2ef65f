package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * After the terms, "what's new" shows its text wrapped inside the screen and keeps its keys
 * from the map behind it; its left soft key (Back) closes it to the map (not the search box) and
 * stores the record that keeps it from showing again.
 */
public class WhatsNewTest {
    @Test
    public void backSoftKeyClosesToMapAndStoresSeen() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no terms page", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.served("terms.html");
            }
        }, 30000));
        // The terms page can be served before it takes keys; the pause keeps Down and Select from
        // being lost.
        Thread.sleep(1000);
        // Down, then Select, leaves the terms; "what's new" comes after them.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no \"what's new\" (red mark)", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // More than 10 pure red pixels means the screen's red mark is showing.
                return emu.count(0xff0000) > 10;
            }
        }, 30000));
        // The width check's failure message points to this screenshot.
        emu.save("whatsnew");
        // The record must be missing while the screen is open, so the final check shows that
        // closing is what stores it.
        assertFalse("the preference is stored before the screen closed", seenStored(emu));
        int rightmost = 0;
        java.awt.image.BufferedImage frame = emu.frame();
        // Rows 60 to 159 hold the text. The rightmost pure black pixel must stay at least 8 pixels
        // from the right edge.
        for (int y = 60; y < 160; ++y) {
            for (int x = 0; x < frame.getWidth(); ++x) {
                // getRGB returns ARGB, so the alpha byte is masked off before comparing with
                // black.
                if ((frame.getRGB(x, y) & 0xffffff) == 0) {
                    rightmost = Math.max(rightmost, x);
                }
            }
        }
        assertTrue("the text runs to the right edge (x " + rightmost + "; see target/emu/whatsnew.png)",
            rightmost < frame.getWidth() - 8);
        // Its keys are its own: the map behind it neither moves (no new tiles) nor opens its pop-up.
        int tiles = emu.server.tileKeys.size();
        // If these keys reached the map, Down would pan it and fetch new tiles, and Select would
        // open its pop-up.
        for (int i = 0; i < 4; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        // This gives leaked keys time to show up as tile requests before the count is compared.
        Thread.sleep(2000);
        assertTrue("Down moved the map behind it", emu.server.tileKeys.size() == tiles);
        assertFalse("Select opened the map's pop-up behind it", emu.received(50));
        emu.press(Emulator.SOFT1);
        assertTrue("Back did not return to the map: " + emu.screens(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.mapShown();
            }
        }, 10000));
        assertTrue("closing did not store the \"whatsnew\" record", seenStored(emu));
    }

    /** Whether the preferences block (JSR-75 root c/) holds the "whatsnew" name. */
    private static boolean seenStored(Emulator emu) throws Exception {
        // The JSR-75 root c/ lies under .microemulator/filesystem/c in the emulator's home.
        File file = new File(emu.home, ".microemulator/filesystem/c/MapData/dsPreferences");
        if (!file.exists()) {
            return false;
        }
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            in.read(data);
        } finally {
            in.close();
        }
        // ISO-8859-1 maps each byte to one char, so the ASCII name is found among any other bytes.
        return new String(data, "ISO-8859-1").indexOf("whatsnew") != -1;
    }
}
