package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * From the point pop-up ("directions to here") the form takes a typed start, sends
 * the request (28) and the route is drawn on the map; '#' opens the step list with the steps'
 * texts, select on a step row and the next-step key move the map to a step, '8' opens the
 * street-level viewer on the steps, and the list's "reverse route" row sends the request again,
 * after which '#' lists the reversed route. The form shows no right soft key: it has no menu.
 */
public class DirectionsFormTest {
    /** The route line colour (StepShape, driving). */
    static final int ROUTE = 0xc050ff;
    /** The text colour of the step rows (RouteStepController.buildStepRow). */
    static final int STEP_TEXT = 0x2a4568;

    /** From the map: pop-up, "directions to here", a typed start and submit; waits for the request. */
    static void route(final Emulator emu, String start) throws Exception {
        RecentPlacesTest.openChooser(emu);
        typePlace(emu, start);
        // The form has no menu: no label on the right soft key.
        emu.save("directions-form");
        // Counts dark pixels in the 36x12 area at the bottom right where a right soft key label
        // would show; none are allowed.
        assertTrue("the form shows a right soft key (target/emu/directions-form.png)",
            MenuTest.dark(emu.frame().getSubimage(200, 306, 36, 12)) == 0);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        // Type 28 is the directions request.
        assertTrue("no directions request: " + emu.requests(), emu.waitForRequest(28, 10000));
    }

    /** On a place chooser: its first row, "Type a place", then the place and OK. */
    static void typePlace(Emulator emu, String place) throws Exception {
        emu.press(Emulator.SELECT);
        // Gives the text box time to become current before it is checked.
        Thread.sleep(300);
        assertTrue("a typed place opens no text box: " + emu.screen(), emu.current() instanceof TextBox);
        ((TextBox) emu.current()).setString(place);
        emu.command("OK");
        Thread.sleep(300);
    }

    /** How many directions requests (type 28) the stand-in has received. */
    static int directionsRequests(Emulator emu) {
        int n = 0;
        for (int i = 0; i < emu.requests().size(); ++i) {
            // Every type 28 entry counts, so a repeated request counts again; Integer.equals
            // compares values.
            n += emu.requests().elementAt(i).equals(new Integer(28)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void typedStartRouteShownStepsMoveMapReverseSendsAgain() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));
        route(emu, "Hauptbahnhof");
        boolean drawn = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // More than 50 pixels in the route colour counts as a drawn route.
                return emu.count(ROUTE) > 50;
            }
        }, 10000);
        emu.save("directions-route");
        assertTrue("the route is not drawn on the map (target/emu/directions-route.png)", drawn);

        // The step list: each step row shows its text after its symbol.
        BufferedImage before = emu.frame();
        emu.press('#');
        BufferedImage list = emu.frame();
        emu.save("directions-steps");
        // Only the 200x90 area from (20, 90) is counted, where the step rows show; more than 200
        // text pixels means the rows have their texts.
        int text = Emulator.count(list.getSubimage(20, 90, 200, 90), STEP_TEXT);
        assertTrue("the step rows show no texts (target/emu/directions-steps.png): " + text, text > 200);
        // Select on the second step row moves the map to that step: its marker stands in the middle.
        assertTrue("a step marker in the middle before any step was chosen", markerInMiddle(before) < 20);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        boolean moved = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // The marker must show in the middle and the list must have closed, which means
                // fewer than 50 step-text pixels on the whole frame.
                return markerInMiddle(emu.frame()) > 20 && Emulator.count(emu.frame(), STEP_TEXT) < 50;
            }
        }, 5000);
        emu.save("directions-step");
        assertTrue("select on a step row did not move the map to it (target/emu/directions-step.png)", moved);
        before = emu.frame();
        emu.press('6');
        // The map below the status line moves (the route's summary shows in that line).
        assertTrue("the next-step key did not move the map",
            differ(before.getSubimage(0, 40, 240, 200), emu.frame().getSubimage(0, 40, 240, 200)) > 1000);
        // '8' opens the street-level viewer along the steps.
        emu.press('8');
        assertTrue("'8' asked for no panorama: " + emu.requests(), emu.waitForRequest(40, 10000));
        // Leaves the viewer before the step list is opened again.
        emu.press(Emulator.CLEAR);

        emu.press('#');
        // Three downs move the focus to the "reverse route" row.
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        // The result of this wait is ignored; the assertEquals below reports the count either way.
        emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return directionsRequests(emu) == 2;
            }
        }, 10000);
        assertEquals("reverse route sent no second request", 2, directionsRequests(emu));
        // Waits for the map canvas to show a route again before the list is opened; if it times
        // out, the comparison below reports it.
        emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return "unnamed.Config".equals(emu.screen()) && emu.count(ROUTE) > 50;
            }
        }, 10000);
        // The list is the reversed route's: its From and To rows changed.
        emu.press('#');
        emu.save("directions-reverse");
        assertTrue("the step list still shows the first route (target/emu/directions-reverse.png)",
            !StreetViewTest.same(list, emu.frame(), 20, 60));
    }

    /** Red (step marker) pixels around the middle of the map view. */
    static int markerInMiddle(BufferedImage image) {
        int n = 0;
        for (int y = 110; y < 170; ++y) {
            for (int x = 100; x < 140; ++x) {
                int p = image.getRGB(x, y);
                // A pixel counts as marker red when red is above 180 and green and blue are both
                // below 80, inside the 40x60 window from (100, 110).
                n += ((p >> 16) & 255) > 180 && ((p >> 8) & 255) < 80 && (p & 255) < 80 ? 1 : 0;
            }
        }
        return n;
    }

    static int differ(BufferedImage a, BufferedImage b) {
        int n = 0;
        for (int y = 0; y < a.getHeight(); ++y) {
            for (int x = 0; x < a.getWidth(); ++x) {
                // Counts the pixels that differ; b must be at least as large as a, or getRGB
                // throws.
                n += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
            }
        }
        return n;
    }
}
