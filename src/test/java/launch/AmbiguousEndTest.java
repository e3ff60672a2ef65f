package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * J21/J22 from "directions from here": submitting without an end sends nothing (the form says so
 * in the status line); an end that names several places (the stand-in's "platz") comes back as
 * kind 2 and the "please check your places" prompt covers the map, its end row a link to the
 * candidates: '#' lists them, a chosen one is confirmed and the route asked for again.
 */
public class AmbiguousEndTest {
    @Test
    public void missingEndThenAmbiguousEndShowsThePrompt() throws Exception {
        final Emulator emu = Emulator.launch();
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

        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        assertTrue("typed end opens no text box: " + emu.screen(), emu.current() instanceof TextBox);
        ((TextBox) emu.current()).setString("platz");
        emu.command("OK");
        Thread.sleep(300);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no directions request: " + emu.requests(), emu.waitForRequest(28, 10000));
        boolean prompt = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // white over most of the screen, and no soft-key bar (the form has one)
                BufferedImage frame = emu.frame();
                return "unnamed.Config".equals(emu.screen()) && Emulator.count(frame, 0xffffff) > 240 * 320 / 2
                    && (frame.getRGB(2, 316) & 0xffffff) != 0;
            }
        }, 10000);
        emu.save("j22-prompt");
        assertTrue("no prompt over the map for an ambiguous end (target/emu/j22-prompt.png)", prompt);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT); // "End: platz": the candidates on the map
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
                return DirectionsFormTest.count28(emu) == 2;
            }
        }, 10000);
        assertTrue("the chosen end was not sent: " + emu.requests(), again);
    }
}
