package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The street-level viewer's "More" opens help's street-level page, whose notice (the view's
 * note) opens the report form with its verification image (type 49); a wrong answer (status 3)
 * and a bad e-mail (status 2 detail 2) are refused; a send the stand-in does not answer leaves the
 * form to send again; a right answer is accepted (status 2 detail 0) and the map it returns to
 * thanks for the report.
 */
public class FeedbackFormTest {
    /** The sky of the stand-in's panorama images. */
    private static final int SKY = 0x9cc4e8;
    /** The message line's ground for a note (NetworkSender.paint). */
    private static final int MESSAGE = 0x203060;
    /** Its ground for an error. */
    private static final int ERROR = 0xb00000;
    /** The ground of the stand-in's verification image. */
    private static final int IMAGE = 0xf4f0e0;

    @Test
    public void viewerMoreHelpNoticeFormRefusesThenAccepts() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no map: " + emu.screens(), emu.toMap(30000));
        emu.press(Emulator.SELECT);
        // Request 40 is the panorama lookup. The pause and idle let the point's pop-up draw before
        // keys reach it.
        assertTrue("no panorama lookup: " + emu.requests(), emu.waitForRequest(40, 10000));
        Thread.sleep(1000);
        emu.idle();
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        assertTrue("no viewer", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Over 2000 sky pixels means the panorama images are drawn.
                return emu.count(SKY) > 2000;
            }
        }, 15000));
        Thread.sleep(1000);
        emu.press(Emulator.SOFT2); // full screen
        Thread.sleep(500);
        emu.press(Emulator.SOFT2); // More: help's street-level page with the notice focused
        Thread.sleep(1500);
        emu.idle();
        emu.press(Emulator.SELECT);
        assertTrue("the notice did not open the form (49): " + emu.requests(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Both are needed: reportAnswer is set once the image was served, and the image
                // ground shows that the form drew it.
                return emu.server.reportAnswer != null && emu.count(IMAGE) > 2000;
            }
        }, 30000));
        // After every key that redraws the form, wait for a still frame, or the next key can land
        // before the focus has moved.
        steady(emu);
        emu.save("report-form");
        emu.press(Emulator.SELECT); // the problem types
        steady(emu);
        emu.press(Emulator.SELECT); // the first
        steady(emu);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        SearchTest.type(emu, "Tester");
        emu.idle();
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        SearchTest.type(emu, "tester@example.org");
        emu.idle();
        // The verdict is "status|detail"; 3|0 is a wrong answer.
        assertEquals("3|0", submit(emu, "1"));
        // A wrong answer is cleared and a new image shown; a bad e-mail keeps the answer.
        steady(emu);
        emu.press(Emulator.UP);
        emu.press(Emulator.SELECT);
        SearchTest.type(emu, "not an address");
        emu.idle();
        // The right answer is read back from the server, so the e-mail is the only fault left:
        // 2|2.
        assertEquals("2|2", submit(emu, emu.server.reportAnswer));
        steady(emu);
        emu.press(Emulator.SELECT);
        SearchTest.type(emu, "tester@example.org");
        emu.idle();
        // Two Downs pass the kept answer to the send row.
        emu.press(Emulator.DOWN);
        emu.press(Emulator.DOWN);
        // With the stand-in down the send gets no reply: the network error shows whole (two
        // lines), and the form can send again once the stand-in answers.
        emu.down = true;
        // With the server down this send never arrives, so it adds no report.
        emu.press(Emulator.SELECT);
        boolean error = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // 240x20 = 4800 error pixels is a two-line band across the width; a single line
                // stays below it.
                return emu.count(ERROR) > 240 * 20;
            }
        }, 10000);
        emu.save("report-failed");
        assertTrue("no whole network error over the form (target/emu/report-failed.png)", error);
        // Back up before sending again. Reports 1 and 2 were the refusals and the failed send
        // recorded nothing, so the accepted one is report 3.
        emu.down = false;
        emu.press(Emulator.SELECT);
        emu.save("report-sent");
        assertEquals("2|0", reply(emu, 3));
        // The form closes to the map, whose message line says thank you (435).
        assertTrue("no thank-you on the map", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // 240x10 = 2400 note pixels, a message line across the map.
                return emu.mapShown() && emu.count(MESSAGE) > 240 * 10;
            }
        }, 5000));
    }

    /** Waits until the form has taken the reply: the same frame for a second. */
    private static void steady(Emulator emu) throws Exception {
        // Starting from null means the first frame never matches; two equal frames 500 ms apart
        // are needed.
        int[] last = null;
        // At most 40 rounds of 500 ms (20 s). If the frame never settles it returns anyway and
        // leaves the failure to the next assertion.
        for (int i = 0; i < 40; ++i) {
            Thread.sleep(500);
            emu.idle();
            java.awt.image.BufferedImage f = emu.frame();
            int[] now = f.getRGB(0, 0, f.getWidth(), f.getHeight(), null, 0, f.getWidth());
            if (java.util.Arrays.equals(now, last)) {
                return;
            }
            last = now;
        }
    }

    /** Types answer into the code row (below the e-mail row) and sends: the stand-in's verdict. */
    private static String submit(Emulator emu, String answer) throws Exception {
        // Counted before sending, so reply waits for this send's own report (1-based index n+1),
        // not for an earlier one.
        int n = emu.server.reports.size();
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        SearchTest.type(emu, answer);
        emu.idle();
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        emu.save("report-" + (n + 1));
        return reply(emu, n + 1);
    }

    /**
     * Waits up to 10 s for the n-th report (counted from 1) and returns its "status|detail"
     * verdict.
     */
    private static String reply(final Emulator emu, final int n) throws Exception {
        assertTrue("no report " + n + " sent: " + emu.server.reports, emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.server.reports.size() >= n;
            }
        }, 10000));
        return (String) emu.server.reports.elementAt(n - 1);
    }
}
