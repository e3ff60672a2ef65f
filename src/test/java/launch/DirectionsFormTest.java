package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * J21 and J24: from the point pop-up ("directions to here") the form takes a typed start, sends
 * the request (28) and the route is drawn on the map; the next-step key moves the map to a step,
 * '#' opens the step list, whose "reverse route" row sends the request again.
 */
public class DirectionsFormTest {
    /** The route line colour (StepShape, driving). */
    static final int ROUTE = 0xc050ff;

    /** From the map: pop-up, "directions to here", a typed start and submit; waits for the request. */
    static void route(final Emulator emu, String start) throws Exception {
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        assertTrue("typed start opens no text box: " + emu.screen(), emu.current() instanceof TextBox);
        ((TextBox) emu.current()).setString(start);
        emu.command("OK");
        Thread.sleep(300);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no directions request: " + emu.requests(), emu.waitForRequest(28, 10000));
    }

    static int count28(Emulator emu) {
        int n = 0;
        for (int i = 0; i < emu.requests().size(); ++i) {
            n += emu.requests().elementAt(i).equals(new Integer(28)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void typedStartRouteShownStepsMoveMapReverseSendsAgain() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));
        route(emu, "Alexanderplatz");
        boolean drawn = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.count(ROUTE) > 50;
            }
        }, 10000);
        emu.save("j21-route");
        assertTrue("the route is not drawn on the map (target/emu/j21-route.png)", drawn);

        BufferedImage before = emu.frame();
        emu.press('6');
        emu.save("j24-step");
        assertTrue("the next-step key did not move the map", differ(before, emu.frame()) > 1000);

        emu.press('#');
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return count28(emu) == 2;
            }
        }, 10000);
        emu.save("j24-reverse");
        assertEquals("reverse route sent no second request", 2, count28(emu));
    }

    static int differ(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); ++y) {
            for (int x = 0; x < a.getWidth(); ++x) {
                n += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
            }
        }
        return n;
    }
}
