package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The event log's upload rules: uploading takes what was logged and starts a new log, and a log
 * grown past 600 bytes is uploaded before the next event is added.
 */
public class EventLogTest {

    private FileStore store;

    @Before
    public void setUp() {
        RecordFileStoreTest.installRecordStores();
        Codec.installSettings(new Codec(false, false, false));
        store = AppContext.getInstance().getFileStore();
        // Uploads need a sender to exist; this one points at a local address with no server behind
        // it.
        NetworkSender.create("http://127.0.0.1:9/none", "test", "en", "1.0");
    }

    private int eventCount() {
        byte[] log = store.readBytes("EVENT_LOG");
        // The first two bytes of the log are the event count, high byte first.
        return ((log[0] & 0xff) << 8) | (log[1] & 0xff);
    }

    @Test
    public void uploadTakesTheLogAndStartsANewOne() {
        // nothing logged yet: nothing to send, and a new log is started
        assertNull(EventLog.uploadEvents(false, null));
        assertEquals(0, eventCount());

        EventLog.logEventCode((short) 11);
        EventLog.logEvent((short) 22, "guis", "480");
        assertEquals(2, eventCount());

        assertNotNull(EventLog.uploadEvents(false, null));
        // the new log is the header only: count and start time
        assertEquals(10, store.readBytes("EVENT_LOG").length);
        assertEquals(0, eventCount());
    }

    @Test
    public void fullLogIsUploadedBeforeTheNextEvent() {
        // This starts from a new log, so the loop counts events from zero.
        EventLog.uploadEvents(false, null);
        // 70 characters, so a handful of events takes the log past 600 bytes.
        String payload = "0123456789012345678901234567890123456789012345678901234567890123456789";
        int events = 0;
        // The loop stops once the log is over 600 bytes. Until then, every event stays in the same
        // log.
        while (store.readBytes("EVENT_LOG").length <= 600) {
            EventLog.logEvent((short) 16, payload);
            events++;
            assertEquals(events, eventCount());
        }
        // This event finds the log over 600 bytes. The log is uploaded first, and the event starts
        // the new one.
        EventLog.logEvent((short) 16, payload);
        assertEquals(1, eventCount());
        assertTrue(store.readBytes("EVENT_LOG").length < 600);
    }
}
