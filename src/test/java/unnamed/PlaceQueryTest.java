/*
 * Writes PlaceQuery requests into a byte stream and decodes them with the properties descriptor to
 * check the fields sent. Each query is then answered with a ProtoMessage reply built by reply,
 * framed with a four-byte length prefix and read through PlaceQuery.read. The resulting
 * CharFormatter page supplies the counts, selection, items and the offset used to build the
 * follow-up query.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The search request and reply (PlaceQuery) and the paging offsets the results panel asks for. */
public class PlaceQueryTest {
    /**
     * One fixed view is shared by every query in this class; its arguments are used as given.
     */
    private static final NetworkSender VIEW = new NetworkSender(52520008, 13404954, 0, 320, 240, 0);

    private static ProtoMessage request(PlaceQuery query) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        query.write(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // write emits a length prefix before the body, so readInt sizes the buffer and readFully
        // throws EOFException if fewer bytes follow.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        ProtoMessage message = new ProtoMessage(ProtoTypes.propertiesDescriptor);
        message.parse(body);
        return message;
    }

    /** A reply of count places from number first on, total results and the one to select. */
    private static void reply(PlaceQuery query, int status, int first, int count, int total, int select) throws IOException {
        ProtoMessage reply = new ProtoMessage(ProtoTypes.requestRouteDescriptor);
        reply.setInt(1, status);
        for (int i = first; i < first + count; ++i) {
            // Each place goes in field 8, with type 2, the title "Place i" and a geometry (field
            // 3) holding a point (field 14). Coordinates are offset by i, so place 9 has latitude
            // 52500009.
            ProtoMessage item = reply.createMessage(8);
            item.setInt(1, 2);
            item.setString(2, "Place " + i);
            ProtoMessage geometry = item.createMessage(3);
            geometry.setInt(1, 5);
            ProtoMessage point = geometry.createMessage(14);
            point.setInt(1, 52500000 + i);
            point.setInt(2, 13400000 + i);
            geometry.setMessage(14, point);
            item.setMessage(3, geometry);
            reply.addMessage(8, item);
        }
        // The total count goes on field 11 and the index to select on field 13; the tests pass -1
        // where nothing is selected.
        reply.setInt(11, total);
        reply.setInt(13, select);
        byte[] body = reply.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(body.length);
        out.write(body);
        query.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void firstPageThenTheNextFromItsOffset() throws Exception {
        PlaceQuery first = new PlaceQuery("pizza", 2, 0, null, VIEW);
        ProtoMessage sent = request(first);
        assertEquals("pizza", sent.getString(2));
        assertEquals(2, sent.getInt(1));
        // Field 4 is the starting offset and field 5 the page size, so the next page's offset is
        // 10.
        assertEquals(0, sent.getInt(4));
        assertEquals(10, sent.getInt(5));
        assertFalse("no place searched near", sent.has(11));

        // Places 0 to 9 out of 25, with the fourth one (index 3) selected.
        reply(first, 0, 0, 10, 25, 3);
        CharFormatter page = first.getPage();
        assertEquals(10, page.size());
        assertEquals(25, page.getResultCount());
        assertEquals(3, page.getSelectedIndex());
        assertEquals("Place 9", page.getItem(9).getTitle());
        assertEquals(52500009, page.getItem(9).getLocation().latitude);

        // SearchPanel.moveNextPage: the page after depth 0 starts at pageSize * 1.
        PlaceQuery next = new PlaceQuery(page.fromOffset(page.getPageSize()), VIEW);
        ProtoMessage again = request(next);
        assertEquals("pizza", again.getString(2));
        // Offset 10 is the page size 10 times depth 1, taken from the previous page by fromOffset.
        assertEquals(10, again.getInt(4));
        assertEquals(1, next.getPage().getDepth());
        // Places 10 to 19 answer the second page, so its first item is "Place 10".
        reply(next, 0, 10, 10, 25, -1);
        assertEquals("Place 10", next.getPage().getItem(0).getTitle());
        assertTrue(next.getPage().needsRestore());
    }

    @Test
    public void replyWithoutResultsFindsNothing() throws Exception {
        PlaceQuery query = new PlaceQuery("xyzzy", 2, 0, null, VIEW);
        // Status 1 with no items and a total of 0 yields an empty page.
        reply(query, 1, 0, 0, 0, -1);
        assertEquals(0, query.getPage().size());
        assertFalse(query.getPage().needsRestore());
    }
}
