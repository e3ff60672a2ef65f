package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * J21/J22 from "directions from here": submitting without an end sends nothing (the form says so
 * in the status line); an end the stand-in can't find (kind 3) comes back to the form without an
 * error; an end that names several places (the stand-in's "platz") comes back as kind 2 and the
 * "please check your places" prompt covers the map, its end row focused, with Back and Select:
 * Select shows the candidates, '#' lists them, a chosen one is confirmed and the route asked for
 * again.
 */
public class AmbiguousEndTest {
    @Test
    public void missingEndThenUnknownEndThenAmbiguousEndShowsThePrompt() throws Exception {
        final Emulator emu = Emulator.launch();
        final Vector errors = new Vector();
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
        emu.idle();
        emu.press(Emulator.UP);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.save("j21-no-end");
        assertFalse("a request went without an end", emu.received(28));

        end(emu, "zzz", 1);
        Thread.sleep(1000);
        emu.save("j21-unknown-end");
        assertTrue("the reply for an unknown end threw: " + errors, errors.isEmpty());

        end(emu, "platz", 2);
        boolean prompt = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // white over most of the screen, no tabs (the form has them), a soft-key bar
                BufferedImage frame = emu.frame();
                return Emulator.count(frame, 0xffffff) > 240 * 320 / 2 && (frame.getRGB(2, 316) & 0xffffff) == 0
                    && Emulator.count(frame.getSubimage(0, 0, 240, 20), 0x999c9f) < 100;
            }
        }, 10000);
        emu.save("j22-prompt");
        assertTrue("no prompt with soft keys for an ambiguous end (target/emu/j22-prompt.png)", prompt);
        assertTrue("the prompt's end row has no focus (target/emu/j22-prompt.png)", emu.count(0x6192c7) > 100);
        emu.press(Emulator.SOFT2); // Select on "End: platz", focused: the candidates on the map
        Thread.sleep(500);
        emu.press('#'); // their list
        Thread.sleep(500);
        emu.save("j22-choices");
        assertTrue("no list of candidates (target/emu/j22-choices.png)", Emulator.count(emu.frame(), 0xffffff) > 240 * 320 / 2);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT); // the second candidate, back on the map
        Thread.sleep(500);
        emu.press(Emulator.SELECT); // confirmed: the route is asked for again
        boolean again = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return DirectionsFormTest.count28(emu) == 3;
            }
        }, 10000);
        assertTrue("the chosen end was not sent: " + emu.requests(), again);
    }

    /** From the form's focused start row: down to the end, type it, submit; waits for request n. */
    static void end(final Emulator emu, String place, final int n) throws Exception {
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        assertTrue("typed end opens no text box: " + emu.screen(), emu.current() instanceof TextBox);
        ((TextBox) emu.current()).setString(place);
        emu.command("OK");
        Thread.sleep(300);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no directions request: " + emu.requests(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return DirectionsFormTest.count28(emu) == n;
            }
        }, 10000));
    }
}
