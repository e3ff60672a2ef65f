package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Rules the directions jobs rest on: the recent places list keeps typed places. */
public class RouteRulesTest {
    /** A typed end has no point: it is stored with its text and comes back editable. */
    @Test
    public void recentListKeepsTypedAndMapPlaces() throws Exception {
        RecentList list = RecentList.open("routeRulesTest");
        // Emptied first so that the size of 2 asserted below counts only the two items added here.
        list.items.removeAllElements();
        list.items.addElement(GeoPoint.fromText("Alexanderplatz"));
        list.items.addElement(GeoPoint.fromMapPoint(new ItemList(52520008, 13404954)));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        list.writeTo(new DataOutputStream(bytes));
        // Emptied again so that what is asserted next can only have come from the stream.
        list.items.removeAllElements();
        list.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, list.items.size());
        GeoPoint typed = list.itemAt(0);
        assertEquals("Alexanderplatz", typed.name);
        // A typed place has no position, unlike the map point, which comes back equal to the one
        // written.
        assertNull(typed.position);
        assertTrue(typed.isEditable());
        assertEquals(new ItemList(52520008, 13404954), list.itemAt(1).position);
    }
}
