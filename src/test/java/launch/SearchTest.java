package launch;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;

/**
 * A query typed into the search box is searched; the results show as a list
 * and, back on the map, as pins; the list's "6: Next" row asks for the next page; a result opens
 * its details in tabs; the phone link of the details reaches the platform (MicroEmulator reports
 * platformRequest URLs); Add favorite from the list stores the result focused there.
 */
public class SearchTest {
    /** The pin colour of results (SearchFactory.drawPin) and the unselected tab fill (ItemListPanel). */
    static final int PIN = 0xd03020, TAB = 0x999c9f;

    /** First run to the map. */
    static void toMap(Emulator emu) throws Exception {
        assertTrue("no map", emu.toMap(30000));
    }

    /** From the map: menu, Find places (its second item), the new-query row, then type query. */
    static void search(final Emulator emu, String query) throws Exception {
        emu.press(Emulator.SOFT2);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        emu.press(Emulator.SELECT);
        type(emu, query);
    }

    /** Types query into the text editor the search box opens, and confirms it. */
    static void type(final Emulator emu, String query) throws Exception {
        // Waits up to 5 s for the TextBox, then sets the query directly on it instead of typing it
        // with keys.
        assertTrue("no text editor: " + emu.screen(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.current() instanceof TextBox;
            }
        }, 5000));
        ((TextBox) emu.current()).setString(query);
        Thread.sleep(1500); // the editor ignores commands right after it opens (Canvas2.refreshDelay)
        assertTrue("no OK on the editor: " + emu.commands(), emu.command("OK"));
    }

    /**
     * Entries read query|2|offset|flags; the exact match waits up to 15 s. The Next row moves the
     * offset from 0 to 10.
     */
    static boolean searched(final Emulator emu, final String entry) throws Exception {
        return emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.server.searches.contains(entry);
            }
        }, 15000);
    }

    /**
     * True once at least min pixels of the colour show, within 10 s.
     */
    static boolean shows(final Emulator emu, final int rgb, final int min) throws Exception {
        return emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return emu.count(rgb) >= min;
            }
        }, 10000);
    }

    @Test
    public void queryResultsPagingDetailsAndPhoneLink() throws Exception {
        final Vector platform = Emulator.platformTexts();
        final Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));
        search(emu, "pizza");
        boolean sent = searched(emu, "pizza|2|0|0");
        emu.save("search-sent");
        assertTrue("no search sent: " + emu.server.searches + " " + emu.screens(), sent);
        assertTrue("no list of results", shows(emu, 0xffffff, 240 * 320 / 3));
        emu.save("search-list");

        // The "6: Next" row, right under the ten results from the focused first one: the first
        // page offers no "4: Previous".
        for (int i = 0; i < 10; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        assertTrue("the Next row asked for no next page: " + emu.server.searches, searched(emu, "pizza|2|10|0"));

        // At least 200 pixels in the pin colour count as pins on the map.
        boolean pins = shows(emu, PIN, 200);
        emu.save("search-map");
        assertTrue("no result pins on the map (target/emu/search-map.png)", pins);

        // '#' switches from the map to the list; SELECT then opens the focused result's details.
        emu.press('#');
        emu.press(Emulator.SELECT);
        boolean tabs = shows(emu, TAB, 50);
        emu.save("search-details");
        assertTrue("no details tabs (target/emu/search-details.png)", tabs);

        // The details focus the phone link, and MicroEmulator reports its tel: URL as a platform
        // request.
        emu.press(Emulator.SELECT);
        assertTrue("the phone link did not reach the platform: " + platform, emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return platform.toString().indexOf("tel:+49") != -1;
            }
        }, 15000));

        // Map, list (on Pizza Garden, the result selected), down to Pizza Point: menu, Add favorite
        // (fourth), slot 5 stores the focused result (HotkeyTask writes it at once).
        emu.press('#');
        emu.press('#');
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SOFT2);
        for (int i = 0; i < 3; ++i) {
            emu.press(Emulator.DOWN);
        }
        emu.press(Emulator.SELECT);
        emu.press('5');
        // Slot 5 is written to the file dsHOTKEYS4. It is read as ISO-8859-1 so that each byte
        // becomes one char and the name can be found as text.
        final File slot = new File(emu.home, ".microemulator/filesystem/c/MapData/dsHOTKEYS4");
        assertTrue("favourite 5 is not the focused Pizza Point", emu.waitUntil(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return slot.exists()
                    && new String(Files.readAllBytes(slot.toPath()), "ISO-8859-1").indexOf("Pizza Point") != -1;
            }
        }, 5000));
    }

    /**
     * The search box keeps its focused row when the screen changes size (it rebuilds its list):
     * select then searches the recent query focused, not the new-query row's editor.
     */
    @Test
    public void searchBoxKeepsTheFocusedRecentQueryOnResize() throws Exception {
        final Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));
        search(emu, "pizza");
        assertTrue(searched(emu, "pizza|2|0|0"));
        assertTrue(shows(emu, 0xffffff, 240 * 320 / 3));
        emu.press(Emulator.SOFT2);
        emu.press(Emulator.DOWN);
        emu.press(Emulator.SELECT);
        emu.press(Emulator.DOWN); // the recent "pizza", under the new-query row
        final DisplayAccess display = emu.display();
        // The resize runs on the display's event thread through callSerially, and idle waits for
        // it before SELECT.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                display.sizeChanged();
            }
        });
        emu.idle();
        emu.press(Emulator.SELECT);
        assertTrue("select after a resize did not search the focused recent query: " + emu.screen(),
            emu.waitUntil(new Emulator.Condition() {
                public boolean holds() {
                    // A later occurrence beyond the first means a second identical search was
                    // recorded after the resize.
                    return emu.server.searches.lastIndexOf("pizza|2|0|0") > emu.server.searches.indexOf("pizza|2|0|0");
                }
            }, 10000));
    }
}
