package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemListTest {

    /** The map's pixel grid is Mercator; the equator and Greenwich sit in the world's middle. */
    @Test
    public void projectsOntoTheWorldPixelGrid() {
        ZoomLevel zoom = ZoomLevel.forLevel(3);
        ItemList origin = new ItemList(0, 0);
        // Latitude and longitude 0 fall on half the world's pixel width, on both axes.
        assertEquals(zoom.pixelSize / 2, origin.getPixelX(zoom));
        assertEquals(zoom.pixelSize / 2, origin.getPixelY(zoom));
        // North is up: a northern point has a smaller row; east grows to the right.
        ItemList zurich = new ItemList(47376887, 8541694);
        assertTrue(zurich.getPixelY(zoom) < zoom.pixelSize / 2);
        assertTrue(zurich.getPixelX(zoom) > zoom.pixelSize / 2);
    }

    /** A point read back from its projected form (Codec.readPoint) is the same place. */
    @Test
    public void projectedPointsReadBack() {
        ZoomLevel zoom = ZoomLevel.forLevel(22);
        ItemList point = new ItemList(-33868820, 151209296);
        // Projecting at zoom 22 and reading back must land within 5 millionths of a degree.
        ItemList back = ItemList.fromProjected(point.projectLatitude(zoom), point.projectLongitude(zoom), 22);
        assertTrue(Math.abs(back.latitude - point.latitude) < 5);
        assertTrue(Math.abs(back.longitude - point.longitude) < 5);
    }

    /** Panning moves the centre by whole pixels at the current zoom. */
    @Test
    public void panMovesByPixels() {
        ZoomLevel zoom = ZoomLevel.forLevel(10);
        ItemList center = new ItemList(51507351, -127758);
        // The first offset is rows and the second columns. Minus 40 rows moves north, so latitude
        // grows. One pixel of rounding is allowed.
        ItemList moved = center.offsetProjected((short) -40, (short) 30, zoom);
        assertEquals(center.getPixelX(zoom) + 30, moved.getPixelX(zoom), 1);
        assertEquals(center.getPixelY(zoom) - 40, moved.getPixelY(zoom), 1);
        assertTrue(moved.latitude > center.latitude);
    }

    /** A point in a link: "lat,lng" in degrees, six decimals, read back by parse. */
    @Test
    public void formatsAndParsesDegrees() {
        ItemList point = new ItemList(-789275, 113921327);
        // Six decimals keep every millionth, so parse gives back an equal point. The sign is kept
        // when the whole degrees are 0.
        assertEquals("-0.789275,113.921327", point.format());
        assertEquals(point, ItemList.parse(point.format()));
    }
}
