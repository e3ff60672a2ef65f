package launch;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * A chosen trip's step list leads to its service alerts (first row) and to its agencies
 * (below the steps); the alert's link opens the stand-in's page (on the port it serves on) in the
 * browser, and the agency's phone reaches the platform.
 */
public class TransitAlertsTest {
    /**
     * Waits up to 15 s for a fragment in the texts handed to the platform.
     */
    static boolean handed(Emulator emu, final Vector platform, final String part) throws Exception {
        return emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return platform.toString().indexOf(part) != -1;
            }
        }, 15000);
    }

    @Test
    public void alertsAndAgenciesOfATrip() throws Exception {
        final Vector platform = Emulator.platformTexts();
        final Emulator emu = Emulator.launch();
        TransitTripsTest.transitForm(emu, "Alexanderplatz");
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        assertTrue("no transit trips shown", TransitTripsTest.tripsShown(emu));
        // SELECT chooses the focused first trip; its pins on the map show that it was drawn.
        emu.press(Emulator.SELECT);
        assertTrue("no trip chosen", SearchTest.shows(emu, SearchTest.PIN, 200));
        // '#' opens the trip's steps; six UPs reach the alerts row, the first one.
        emu.press('#');
        for (int i = 0; i < 6; ++i) {
            emu.press(Emulator.UP);
        }
        emu.press(Emulator.SELECT); // the alerts row
        emu.save("transit-alerts");
        emu.press(Emulator.SELECT); // the alert's link
        assertTrue("the alert's link opened no page of the stand-in (target/emu/transit-alerts.png): " + emu.server.resources,
                emu.waitUntil(new Emulator.Condition() {
                    public boolean holds() {
                        // The served path has to include the port MapServer listens on, so the
                        // link must carry that port.
                        return emu.served("127.0.0.1:" + emu.port + "/mmap/notice.html");
                    }
                }, 15000));
        emu.press(Emulator.SOFT1); // back to the alerts
        emu.press(Emulator.SOFT1); // back to the steps
        // Thirty DOWNs reach the end of the list; two UPs step back to the agencies row, which
        // sits below the steps.
        for (int i = 0; i < 30; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.UP);
        emu.press(Emulator.UP);
        emu.press(Emulator.SELECT); // the agencies row
        emu.save("transit-agencies");
        emu.press(Emulator.SELECT); // the agency's phone
        // tel:+4930 must appear among the platform texts.
        assertTrue("no agency phone reached the platform (target/emu/transit-agencies.png): " + platform,
                handed(emu, platform, "tel:+4930"));
    }
}
