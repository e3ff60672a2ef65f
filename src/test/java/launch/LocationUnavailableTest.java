package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.MapServer;

/**
 * A radio with no cell identity (CELLID -1 in the JAD): with location switched on, "My
 * location" shows the "not available" message line (0x203060) at once and asks the stand-in nothing.
 */
public class LocationUnavailableTest {
    @Test
    public void noCellIdentityShowsUnavailable() throws Exception {
        final Emulator emu = new Emulator();
        // The extra JAD line gives the radio no cell identity.
        emu.start(new MapServer(null, null, emu.url("download.html"), null), "CELLID: -1");
        assertTrue("no map: " + emu.screens(), MenuTest.toMap(emu));
        MyLocationTest.switchLocationOn(emu);
        emu.press(Emulator.SOFT2);
        emu.press(Emulator.SELECT);
        boolean shown = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // 240x8 = 1920 note pixels, a band across the width.
                return emu.count(0x203060) > 240 * 8;
            }
        }, 3000);
        emu.save("location-unavailable");
        assertTrue("no message line (see target/emu/location-unavailable.png)", shown);
        // One more second, so a late request 41 would have been recorded before the check.
        Thread.sleep(1000);
        assertFalse("a location request (41) went out", emu.received(41));
    }
}
