package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;

import stubs.MapServer;

/**
 * A search, then the program leaves (destroyApp); started again on the same home (a second
 * JVM: the emulator keeps static state), the last results show again before any search is sent,
 * and the query is among the recent ones of the search box.
 */
public class LastSearchTest {
    @Test
    public void lastSearchIsBackAfterANewStart() throws Exception {
        Emulator emu = Emulator.launch();
        assertTrue(emu.toMap(30000));
        SearchTest.search(emu, "pizza");
        assertTrue(SearchTest.searched(emu, "pizza|2|0|0"));
        assertTrue(SearchTest.shows(emu, 0xffffff, 240 * 320 / 3));
        // Ends the MIDlet as leaving does, so what it stores on exit is written before the second
        // process reads the same home.
        MIDletBridge.getMIDletAccess().destroyApp(true);

        // Surefire's test class path when run under Maven, else this JVM's own, so the child can
        // load the emulator and the test classes.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process second = new ProcessBuilder("java", "-cp", classPath, LastSearchTest.class.getName(),
            emu.home.getPath()).redirectErrorStream(true).redirectOutput(new File("target/emu/last-search.log")).start();
        // Exit code 0 from main is the only success signal; the log and the screenshot explain a
        // failure.
        assertEquals("the second start did not show the last search (target/emu/last-search.png, .log)", 0, second.waitFor());
    }

    /** The second start: exit 0 when the results are restored and "pizza" is a recent query. */
    public static void main(String[] args) throws Exception {
        final Emulator emu = new Emulator(new File(args[0]));
        emu.start(new MapServer(null, null, emu.url("download.html"), null));
        // The results come back as they were left: the list over the map canvas.
        boolean pins = emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                // white ground and the blue detail lines of the result rows (not the splash)
                return emu.count(0xffffff) > 240 * 320 / 3 && emu.count(0x025ec6) > 100;
            }
        }, 30000) && emu.server.searches.isEmpty();
        Thread.sleep(1000);
        emu.save("last-search");
        if (pins) {
            // The recent query (row under New search) searches it again.
            emu.press(Emulator.SOFT2);
            emu.press(Emulator.DOWN);
            emu.press(Emulator.SELECT);
            emu.press(Emulator.DOWN);
            emu.press(Emulator.SELECT);
        }
        // Passes only when the results were restored unasked and the recent row sent the same
        // "pizza" search again.
        System.exit(pins && SearchTest.searched(emu, "pizza|2|0|0") ? 0 : 1);
    }
}
