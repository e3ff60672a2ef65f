package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * J35/J4: declining the terms (select on the focused Decline row) quits: the MIDlet ends and
 * the store is wiped, so none of the blocks the first start wrote (the string table, the help
 * file, the preferences: files "ds*" under the JSR-75 roots) is left.
 */
public class QuitTest {
    @Test
    public void declineQuitsAndWipesTheStore() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no terms page: " + emu.requests(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.served("terms.html") && emu.served("help12.dat");
            }
        }, 30000));
        Thread.sleep(500);
        emu.idle();
        File roots = new File(emu.home, ".microemulator/filesystem");
        assertTrue("nothing stored: " + blocks(roots), blocks(roots).contains("dsRemoteStringsBlock_en"));
        // Not press(): its repaint would wait on the display of the ended MIDlet.
        emu.display().keyPressed(Emulator.SELECT);
        emu.display().keyReleased(Emulator.SELECT);
        assertTrue("Decline did not end the MIDlet: " + emu.screen(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return "javax.microedition.lcdui.List".equals(emu.screen());
            }
        }, 10000));
        assertEquals("[]", blocks(roots).toString());
    }

    /** Names of the store's files ("ds" + block name) anywhere under dir. */
    private static Vector blocks(File dir) {
        Vector names = new Vector();
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            if (files[i].isDirectory()) {
                names.addAll(blocks(files[i]));
            } else if (files[i].getName().startsWith("ds")) {
                names.addElement(files[i].getName());
            }
        }
        return names;
    }
}
