/*
 * Drives Persistable2 as a location provider whose configured state follows the CELLID system
 * property. It also feeds the provider a hand-built, length-prefixed ProtoMessage reply through
 * SearchSerializer.read. setUp installs the record stores and codec settings, then clears CELLID
 * so every test starts with no radio.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The location provider: configured (a radio whose cell it reads, even with no cell now),
 * available (a position known, which the directions form uses at once); the location server's
 * answer (type 41) becomes its fix, and the platform key is kept.
 */
public class LocationProviderTest {

    @Before
    public void setUp() {
        RecordFileStoreTest.installRecordStores();
        Codec.installSettings(new Codec(false, false, false));
        System.clearProperty("CELLID");
    }

    @After
    public void tearDown() {
        // CELLID is a JVM-wide property, so it is cleared again here to keep it from reaching
        // later tests in the same run.
        System.clearProperty("CELLID");
    }

    @Test
    public void configuredByTheRadioAvailableOnceLocated() {
        Persistable2 provider = new Persistable2(false, "LOCATION");
        assertFalse("no radio, no location API", provider.isConfigured());
        System.setProperty("CELLID", "-1");
        assertTrue("a radio without a cell is configured", provider.isConfigured());
        System.setProperty("CELLID", "10342");
        assertFalse("no position known yet", provider.isAvailable());
        provider.setFix(new ItemList(52320008, 12990001), 1000, false);
        assertTrue(provider.isAvailable());
    }

    @Test
    public void serverAnswerIsTheFixAndKeepsTheKey() throws Exception {
        Persistable2 provider = new Persistable2(false, "LOCATION");
        ProtoMessage point = new ProtoMessage(null);
        // The reply carries coordinates ten times finer than ItemList: 523200080 comes back from
        // getLatLng as 52320008.
        point.setInt(1, 523200080);
        point.setInt(2, 129900010);
        ProtoMessage result = new ProtoMessage(null);
        result.setMessage(1, point);
        result.setString(3, "key-1");
        result.setInt(4, 800);
        ProtoMessage reply = new ProtoMessage(null);
        // Status 0 goes in field 1 and the result in field 2, which is the shape read expects of a
        // location answer.
        reply.setInt(1, 0);
        reply.setMessage(2, result);
        byte[] body = reply.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The reader expects a four-byte big-endian length followed by exactly that many body
        // bytes, as DataOutputStream.writeInt writes it.
        out.writeInt(body.length);
        out.write(body);

        // read consumes the prefixed stream and applies the decoded result to the provider passed
        // in here.
        new SearchSerializer(provider, null, 0, 4, null, 0, false)
            .read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(provider.isFixed());
        assertEquals(52320008, provider.getLatLng().x);
        assertEquals(12990001, provider.getLatLng().y);
        assertEquals(800, provider.getAccuracy());
        // The key from result field 3 is read back from the static PlatformKeyStore, not from the
        // provider.
        assertEquals("key-1", PlatformKeyStore.getPlatformKey());
    }
}
