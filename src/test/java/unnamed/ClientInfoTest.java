package unnamed;

import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.Test;

/** The shared client info (no name, as start-up leaves it) can be kept in a table as a key. */
public class ClientInfoTest {
    @Test
    public void sharedInstanceWorksAsKey() {
        Hashtable table = new Hashtable();
        // With no name set, both calls must still give an equal key with the same hash.
        table.put(ClientInfo.getInstance(), "client");
        assertSame("client", table.get(ClientInfo.getInstance()));
    }
}
