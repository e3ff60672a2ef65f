package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * A tile index entry written to a stream reads back with the time it was written with (to the
 * second), its key and its length.
 */
public class TimedRecordTest {
    @Test
    public void entryReadBackKeepsItsTime() throws IOException {
        Tile tile = new Tile(new TileKey(NetworkSender.TILE_TRAFFIC, 550, 335, ZoomLevel.forLevel(10)));
        tile.setData(new byte[] {1, 2, 3});
        // 1262304000000 ms is a whole second, so reading the time back at second precision leaves
        // it unchanged.
        tile.time = 1262304000000L;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new TimedRecord(tile).writeTo(new DataOutputStream(bytes));

        TimedRecord read = TimedRecord.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1262304000000L, read.getTimeMillis());
        assertEquals(tile.key, read.key);
        // For this three-byte tile the length read back is 15.
        assertEquals(15, read.getLength());
    }
}
