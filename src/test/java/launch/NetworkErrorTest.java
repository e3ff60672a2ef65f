package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import stubs.MapServer;
import unnamed.TaskQueue;

/**
 * With the stand-in stopped (ServerAddress on a closed port) the first start cannot fetch
 * the string table; instead of hanging it shows the network error (TaskQueue.buildErrorInfo
 * code 2, an I/O failure) in an alert whose Exit command ends the MIDlet.
 */
public class NetworkErrorTest {
    @Test
    public void stoppedServerGivesNetworkErrorAlertThatExits() throws Exception {
        final Emulator emu = new Emulator();
        // Port 9 on the loopback address: the connection fails, so the string table cannot be
        // fetched.
        emu.start(new MapServer(null, null, emu.url("download.html"), null), "ServerAddress: http://127.0.0.1:9/mmap");
        assertTrue("no alert: " + emu.screens(), emu.waitUntil(new Emulator.Condition() {
            public boolean holds() {
                return "javax.microedition.lcdui.Alert".equals(emu.screen());
            }
        }, 30000));
        // The expected title and text come from the same builder with code 2, so wording changes
        // do not break the test.
        Object[] info = TaskQueue.buildErrorInfo(2, false);
        Alert alert = (Alert) emu.current();
        assertEquals(info[0], alert.getTitle());
        assertEquals(info[1], alert.getString());
        // Exit must be the only command; nothing leads on without the string table.
        assertEquals("[Exit]", emu.commands().toString());
        emu.command("Exit");
        assertTrue("Exit did not end the MIDlet: " + emu.screen(), emu.ended(10000));
    }
}
