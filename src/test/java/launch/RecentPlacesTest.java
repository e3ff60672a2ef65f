package launch;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * A start typed into the directions form ("Directions to here" from the point pop-up) is
 * remembered: asking for directions puts it among the recent places, which the start point's
 * chooser then offers as rows under its fixed ones; the row picked fills the start with its place.
 */
public class RecentPlacesTest {
    @Test
    public void typedStartOfferedAgainAsRecentPlace() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no map", emu.toMap(30000));
        openChooser(emu);
        // The chooser before any recent place, the baseline for its ink.
        BufferedImage empty = emu.frame();
        emu.save("recent-empty");
        // The first row opens the text editor for a typed start.
        emu.press(Emulator.SELECT);
        assertTrue("no text editor: " + emu.screen(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.current() instanceof TextBox;
            }
        }, 5000));
        ((TextBox) emu.current()).setString("Alexanderplatz");
        Thread.sleep(1500);
        // command returns false when the editor offers no OK.
        assertTrue("no OK on the editor: " + emu.commands(), emu.command("OK"));
        BufferedImage typed = settled(emu);
        emu.save("recent-form");
        // Two Downs from the start row reach the send row; request 28 asks for directions.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no directions asked for", emu.waitForRequest(28, 10000));
        Thread.sleep(1000);
        // Two CLEARs return to the map before the chooser is opened again.
        emu.press(Emulator.CLEAR);
        emu.press(Emulator.CLEAR);
        emu.save("recent-back");
        openChooser(emu);
        BufferedImage offered = emu.frame();
        emu.save("recent-offered");
        assertTrue("the chooser shows no more rows than before (target/emu/recent-offered.png)",
            ink(offered) > ink(empty) + 200);

        // the recent places, newest first: the end of that route, then the typed start
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        BufferedImage picked = settled(emu);
        emu.save("recent-picked");
        assertTrue("the recent place picked is not the start typed before (target/emu/recent-picked.png)",
            DirectionsFormTest.differ(typed.getSubimage(0, 40, 240, 60), picked.getSubimage(0, 40, 240, 60)) == 0);
    }

    /** The frame once the focus has moved in. */
    static BufferedImage settled(Emulator emu) throws Exception {
        // Half a second for the focus to move in before the frame is taken.
        Thread.sleep(500);
        emu.idle();
        return emu.frame();
    }

    /** From the map: pop-up, "Directions to here", down to From, select: the start point chooser. */
    static void openChooser(Emulator emu) throws Exception {
        // Select opens the point pop-up and a second select picks "Directions to here"; then Down
        // to From and select.
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.press(Emulator.SELECT);
        Thread.sleep(500);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        Thread.sleep(300);
        emu.idle();
    }

    /** Non-white pixels in the frame's lower two thirds (the chooser's rows). */
    static int ink(BufferedImage frame) {
        // Rows 100 to 279 (240x180 = 43200 pixels); the non-white ones are counted.
        BufferedImage rows = frame.getSubimage(0, 100, 240, 180);
        return 240 * 180 - Emulator.count(rows, 0xffffff);
    }
}
