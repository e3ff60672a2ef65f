/*
 * Checks ProtoMessage encoding against the descriptors in ProtoTypes. route builds one
 * stored-route tree using strings, booleans, ints, repeated ints, longs, nested messages, groups
 * and bytes. The tests encode it, parse it back and compare both values and bytes, and read it
 * from a length-prefixed stream through ProtoReader.read. They also confirm that an unset required
 * field aborts the write with an IOException naming the field number.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ProtoMessageTest {

    /** A stored route (waypointListDescriptor) with every kind of field, as Element.writeTo builds it. */
    private static ProtoMessage route() {
        ProtoMessage root = new ProtoMessage(ProtoTypes.waypointListDescriptor);
        // The text mixes Latin-1, a BMP symbol and a surrogate pair, which covers two-, three- and
        // four-byte UTF-8 sequences.
        root.setString(1, "Caf\u00e9 \u2192 \ud83d\ude97");
        // Field 6 defaults to true, as the fresh message in the first test shows, so an explicit
        // false must survive the round trip: has(6) is true while hasValue(6) is false.
        root.setBoolean(6, false);

        ProtoMessage body = new ProtoMessage(ProtoTypes.shapeDescriptor);
        body.setInt(1, 0);
        // Two addInt calls make field 2 repeated, holding 1 and -7; the negative value covers sign
        // handling.
        body.addInt(2, 1);
        body.addInt(2, -7);
        ProtoMessage time = new ProtoMessage(ProtoTypes.sizeDescriptor);
        // 1L << 40 is beyond int range, so the long must be encoded with more than 32 bits.
        time.setLong(1, 1L << 40);
        time.setInt(2, -300);
        body.setMessage(3, time);
        // newGroup only creates a child for field 5; the child is attached by the addMessage call
        // below.
        ProtoMessage feedback = body.newGroup(5);
        feedback.setInt(6, 1);
        feedback.setString(15, "start");
        body.addMessage(5, feedback);
        ProtoMessage icons = new ProtoMessage(ProtoTypes.iconDescriptor);
        ProtoMessage icon = icons.newGroup(1);
        icon.setLong(2, -5L);
        icon.setBytes(3, new byte[] {0, -1, 127});
        icons.addMessage(1, icon);
        body.setMessage(10, icons);
        root.setMessage(2, body);
        return root;
    }

    @Test
    public void everyFieldTypeSurvivesEncodeAndParse() throws IOException {
        ProtoMessage root = route();
        byte[] data = root.toByteArray();
        // The predicted size must equal the real length, because readsLengthPrefixedMessage writes
        // getSerializedSize as the prefix.
        assertEquals(root.getSerializedSize(), data.length);

        ProtoMessage back = new ProtoMessage(ProtoTypes.waypointListDescriptor);
        back.parse(data);
        assertEquals("Caf\u00e9 \u2192 \ud83d\ude97", back.getString(1));
        assertTrue(back.has(6));
        assertFalse(back.hasValue(6));
        // absent fields read as the descriptor's defaults
        assertFalse(back.has(4));
        assertEquals(0, back.getInt(4));
        assertTrue(new ProtoMessage(ProtoTypes.waypointListDescriptor).hasValue(6));

        ProtoMessage body = back.getMessage(2);
        assertEquals(0, body.getInt(1));
        assertEquals(2, body.getCount(2));
        assertEquals(1, body.getIntAt(2, 0));
        assertEquals(-7, body.getIntAt(2, 1));
        assertEquals(1L << 40, body.getMessage(3).getLong(1));
        assertEquals(-300, body.getMessage(3).getInt(2));
        assertEquals(1, body.getCount(5));
        assertEquals(1, body.getMessageAt(5, 0).getInt(6));
        assertEquals("start", body.getMessageAt(5, 0).getString(15));
        ProtoMessage icons = body.getMessage(10);
        // Field 17 is never set on icons, yet it reads 1, which is the descriptor's default.
        assertEquals(1, icons.getInt(17));
        assertEquals(-5L, icons.getMessageAt(1, 0).getLong(2));
        assertArrayEquals(new byte[] {0, -1, 127}, icons.getMessageAt(1, 0).getBytes(3));
        // An absent message field reads as null, not as an empty message.
        assertNull(body.getMessage(12));

        // Re-encoding the parsed tree yields identical bytes, so parse keeps every field's value
        // and order.
        assertArrayEquals(data, back.toByteArray());
    }

    @Test
    public void readsLengthPrefixedMessage() throws IOException {
        ProtoMessage root = route();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(root.getSerializedSize());
        root.writeTo(out);
        // The trailing byte 42 shows that ProtoReader.read consumes exactly the prefixed length
        // and no more.
        out.writeByte(42);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
        ProtoMessage back = ProtoReader.read(ProtoTypes.waypointListDescriptor, in);
        assertEquals(-7, back.getMessage(2).getIntAt(2, 1));
        assertEquals(42, in.readByte());
    }

    @Test
    public void unsetRequiredFieldFailsTheWrite() {
        // tagDescriptor 4 (the resource address) is required; a nested sizeDescriptor needs 1.
        try {
            new ProtoMessage(ProtoTypes.tagDescriptor).toByteArray();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("field 4") != -1);
        }
        ProtoMessage body = new ProtoMessage(ProtoTypes.shapeDescriptor);
        body.setInt(1, 0);
        // The nested sizeDescriptor lacks its required field 1, and the error surfaces while the
        // outer body is being written.
        body.setMessage(3, new ProtoMessage(ProtoTypes.sizeDescriptor));
        try {
            body.writeTo(new ByteArrayOutputStream());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("field 1") != -1);
        }
    }
}
