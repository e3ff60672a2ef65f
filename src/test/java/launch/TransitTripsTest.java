package launch;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * J23: the transit tab sends a transit request; the trips show as a list with their line
 * badges; the focused earlier row asks for earlier ones and the next key (6) for later ones (28).
 */
public class TransitTripsTest {
    @Test
    public void transitTripsThenLater() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.press(Emulator.SELECT); // "next tab": transit
        Thread.sleep(300);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        ((TextBox) emu.current()).setString("Hauptbahnhof");
        emu.command("OK");
        Thread.sleep(300);
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        assertTrue("no transit request", emu.waitForRequest(28, 10000));
        // the trip list: three trips (line badges) and the earlier row, focused
        boolean trips = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.count(0x1e6fd9) > 3 * 50;
            }
        }, 10000);
        emu.save("j23-trips");
        assertTrue("no transit trips shown (target/emu/j23-trips.png)", trips);
        emu.press(Emulator.SELECT); // the earlier row
        boolean earlier = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return DirectionsFormTest.count28(emu) == 2;
            }
        }, 10000);
        assertTrue("earlier trips were not asked for: " + emu.requests(), earlier);
        Thread.sleep(1000);
        emu.press('6'); // NextKey: later trips
        boolean again = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return DirectionsFormTest.count28(emu) == 3;
            }
        }, 10000);
        assertTrue("later trips were not asked for: " + emu.requests(), again);
        boolean shown = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.count(0x1e6fd9) > 3 * 50;
            }
        }, 10000);
        emu.save("j23-later");
        assertTrue("the later trips are not shown (target/emu/j23-later.png)", shown);
    }
}
