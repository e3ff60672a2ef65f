package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;


import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * From "directions from here": submitting without an end sends nothing (the form says so
 * in the status line); an end the stand-in can't find (kind 3) comes back to the form without an
 * error; an end that names several places (the stand-in's "platz") comes back as kind 2 and the
 * "please check your places" prompt covers the map, its end row focused, with Back and Select:
 * Back leaves it for the form, sending nothing; asked again, Select shows the candidates, '#' lists
 * them, a chosen one is confirmed back in the prompt, whose Done sends it and shows the route. The
 * form focuses the end it says is missing or not found.
 */
public class AmbiguousEndTest {
    @Test
    public void missingEndThenUnknownEndThenAmbiguousEndShowsThePrompt() throws Exception {
        final Emulator emu = Emulator.launch();
        final Vector errors = new Vector();
        // Every logged throwable is collected, so an exception the app only logs still fails the
        // test.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getThrowable() != null) {
                    errors.addElement(event.getThrowable().toString());
                }
            }
        });
        assertTrue(emu.toMap(30000));
        emu.press(Emulator.SELECT);
        Thread.sleep(1500);
        // Waits until the emulator has settled after the press.
        emu.idle();
        emu.press(Emulator.UP);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.save("end-missing");
        // Submitting without an end must send no request of this kind.
        assertFalse("a request went without an end", emu.received(28));

        end(emu, "zzz", 1);
        Thread.sleep(1000);
        emu.save("end-unknown");
        assertTrue("the reply for an unknown end threw: " + errors, errors.isEmpty());
        // Its message shows once, above the soft keys: the bar between their labels keeps no copy.
        assertTrue("the message is copied into the soft-key bar (target/emu/end-unknown.png)",
            Emulator.count(emu.frame().getSubimage(60, 306, 120, 14), 0) < 240);

        end(emu, "platz", 2);
        Emulator.Condition shown = new Emulator.Condition() {
            public boolean holds() {
                // white over most of the screen, no tabs (the form has them), a soft-key bar
                BufferedImage frame = emu.frame();
                // More than half of the 240 x 320 screen is white, the pixel at (2, 316) is black
                // for the soft-key bar, and the top 20 rows hold under 100 tab-coloured pixels.
                return Emulator.count(frame, 0xffffff) > 240 * 320 / 2 && (frame.getRGB(2, 316) & 0xffffff) == 0
                    && Emulator.count(frame.getSubimage(0, 0, 240, 20), SearchTest.TAB) < 100;
            }
        };
        boolean prompt = emu.waitUntil(shown, 10000);
        emu.save("end-prompt");
        assertTrue("no prompt with soft keys for an ambiguous end (target/emu/end-prompt.png)", prompt);
        // More than 100 pixels in the focus colour mark the focused end row.
        assertTrue("the prompt's end row has no focus (target/emu/end-prompt.png)", emu.count(0x6192c7) > 100);
        emu.press(Emulator.SOFT1); // Back: the form
        Thread.sleep(1000);
        emu.save("end-back");
        assertTrue("Back did not leave the prompt for the form (target/emu/end-back.png): " + emu.requests(),
            !shown.holds() && DirectionsFormTest.directionsRequests(emu) == 2);
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT); // Get directions: the prompt again
        assertTrue("no prompt after Back and Get directions", emu.waitUntil(shown, 10000));
        emu.press(Emulator.SOFT2); // Select on "End: platz", focused: the candidates on the map
        Thread.sleep(500);
        emu.press('#'); // their list
        Thread.sleep(500);
        emu.save("end-choices");
        // A list fills more than half the screen with white.
        assertTrue("no list of candidates (target/emu/end-choices.png)", Emulator.count(emu.frame(), 0xffffff) > 240 * 320 / 2);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT); // the second candidate, back on the map
        Thread.sleep(500);
        emu.press(Emulator.SELECT); // confirmed: the prompt again, its Done focused
        assertTrue("no prompt after the choice", emu.waitUntil(shown, 5000));
        emu.press(Emulator.SOFT2);
        boolean route = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Request 3 brought the prompt back and Done sends request 4. More than 50
                // route-coloured pixels show the route.
                return DirectionsFormTest.directionsRequests(emu) == 4 && emu.count(DirectionsFormTest.ROUTE) > 50;
            }
        }, 10000);
        emu.save("end-route");
        assertTrue("Done after the choice shows no route (target/emu/end-route.png): " + emu.requests(), route);
    }

    /** From the form's focused end row: type the end, submit; waits for request n. */
    static void end(final Emulator emu, String place, final int n) throws Exception {
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        DirectionsFormTest.typePlace(emu, place);
        // Moves from the end row down to submit.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no directions request: " + emu.requests(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return DirectionsFormTest.directionsRequests(emu) == n;
            }
        }, 10000));
    }
}
