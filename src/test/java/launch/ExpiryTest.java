package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import stubs.MapServer;

/**
 * The stand-in's settings say 2.0.0 is the latest and this build (1.0.0) expired yesterday;
 * the version check's reply brings the expiry notice with the download as its only command (no
 * way back to the map), and choosing it ends the MIDlet.
 */
public class ExpiryTest {
    @Test
    public void expiredBuildIsRefused() throws Exception {
        final Emulator emu = new Emulator();
        // The expiry is one day (86400000 ms) before the run's own clock, so the build is expired
        // whenever the test runs.
        emu.start(new MapServer("2.0.0", new Date(System.currentTimeMillis() - 86400000L), emu.url("download.html"), null));
        assertTrue("no version check: " + emu.requests(), emu.waitForRequest(MapServer.VERSION_CHECK, 30000));
        assertTrue("no notice: " + emu.screens(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return "javax.microedition.lcdui.Alert".equals(emu.screen());
            }
        }, 10000));
        String text = ((Alert) emu.current()).getString();
        // The notice has to say it expires and carry the privacy page's address as served by this
        // emulator.
        assertTrue(text, text.indexOf("expires") != -1 && text.indexOf(emu.url("privacy.html")) != -1);
        // Upgrade must be the only command; any second one could lead back to the map.
        assertEquals("[Upgrade]", emu.commands().toString());
        emu.command("Upgrade");
        assertTrue("the expired build went on: " + emu.screen(), emu.ended(10000));
    }
}
