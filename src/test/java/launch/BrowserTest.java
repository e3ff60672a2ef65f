package launch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * A place's "More reviews" link opens the stand-in's reviews page
 * in the in-app browser (text, a table, an image, links); a link leads to the next page and
 * back returns; a text field typed into and a form sent with GET reach the stand-in, a box
 * checked and unchecked again does not.
 */
public class BrowserTest {
    /** The fill of the stand-in's generated images (MapServer.labelImage). */
    static final int IMAGE = 0x2050a0;

    /**
     * Polls for up to 15 s until some served address contains part.
     */
    static boolean served(final Emulator emu, final String part) throws Exception {
        return emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.served(part);
            }
        }, 15000);
    }

    static void press(Emulator emu, int key, int times) throws Exception {
        for (int i = 0; i < times; ++i) {
            emu.press(key);
        }
    }

    @Test
    public void reviewsPageLinkBackAndFormSubmit() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue("no map", emu.toMap(30000));
        SearchTest.search(emu, "cafe");
        assertTrue("no search sent", SearchTest.searched(emu, "cafe|2|0|0"));
        // A third of the 240x320 frame in white is taken as the list of results.
        assertTrue("no list of results", SearchTest.shows(emu, 0xffffff, 240 * 320 / 3));
        emu.press(Emulator.SELECT);
        assertTrue("no details tabs", SearchTest.shows(emu, SearchTest.TAB, 50));
        // "Next tab" ends each column: Info -> Details -> Reviews, whose first row is "More reviews".
        for (int tab = 0; tab < 2; ++tab) {
            // Twenty downs run past the end of any column, so the focus lands on its last row,
            // "Next tab".
            press(emu, Emulator.DOWN, 20);
            emu.press(Emulator.SELECT);
        }
        // Twenty ups bring the focus back to the first row, "More reviews".
        press(emu, Emulator.UP, 20);
        emu.press(Emulator.SELECT);
        // The page counts only if both addresses were asked for and over 1000 pixels show the
        // image fill.
        boolean page = served(emu, "/mmap/reviews.html?cid=") && served(emu, "/img/stars.png")
            && SearchTest.shows(emu, IMAGE, 1000);
        emu.save("browser-reviews");
        assertTrue("no reviews page with its image (target/emu/browser-reviews.png): " + emu.server.resources, page);

        emu.press(Emulator.DOWN); // "Write a review" -> "Older reviews"
        emu.press(Emulator.SELECT);
        assertTrue("the link was not followed", served(emu, "/mmap/reviews-old.html"));
        assertTrue("the next page is not shown", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // Fewer than 100 image pixels means the reviews page and its image have gone.
                return emu.count(IMAGE) < 100;
            }
        }, 10000));
        emu.press(Emulator.CLEAR);
        boolean back = SearchTest.shows(emu, IMAGE, 1000);
        emu.save("browser-back");
        assertTrue("back did not return to the reviews (target/emu/browser-back.png)", back);

        emu.press(Emulator.UP); // "Write a review"
        emu.press(Emulator.SELECT);
        assertTrue("the form page was not asked for", served(emu, "/mmap/review-form.html"));
        Thread.sleep(500);
        emu.press(Emulator.SELECT); // the name field opens the editor
        assertTrue("no editor for the text field: " + emu.screen(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.current() instanceof TextBox;
            }
        }, 5000));
        ((TextBox) emu.current()).setString("Zoe");
        Thread.sleep(1500); // the editor ignores commands right after it opens
        assertTrue("no Ok on the editor: " + emu.commands(), emu.command("Ok"));
        press(emu, Emulator.DOWN, 2); // select, checkbox
        emu.press(Emulator.SELECT); // checked
        emu.press(Emulator.SELECT); // unchecked again
        emu.press(Emulator.DOWN); // "Send (GET)"
        emu.press(Emulator.SELECT);
        // Each part is looked for on its own, so any served address containing name=Zoe counts.
        boolean sent = served(emu, "/mmap/review-sent.html?") && served(emu, "name=Zoe");
        emu.save("browser-form");
        assertTrue("the typed field did not reach the stand-in: " + emu.server.resources, sent);
        // This is not waited on: the form request has already been seen, so a sent again= would
        // show by now.
        assertFalse("the unchecked box was sent: " + emu.server.resources, emu.served("again="));
    }
}
