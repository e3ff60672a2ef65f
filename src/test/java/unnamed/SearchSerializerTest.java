package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * SearchSerializer's overlay roles: the hit test of a cached path and the position of an animated
 * track.
 */
public class SearchSerializerTest {
    /** The overlay code measures with Base64, whose start-up asks the phone's screen: a headless one. */
    @BeforeClass
    public static void screen() throws Exception {
        // Headless keeps its EmulatorContext in a private field named context; reflection reads it
        // to build a device without a window.
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                SearchSerializerTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** A cached path keeps its last point even on the one before it (two fixes at one place): that segment is a point. */
    @Test
    public void pathEndingOnItsLastPointIsHit() {
        ZoomLevel zoom = ZoomLevel.forLevel(10);
        ItemList place = new ItemList(52520008, 13404954);
        int x = place.scaledX(zoom);
        int y = place.scaledY(zoom);
        // x goes in the upper 32 bits and y in the lower. Masking y keeps a negative y's sign bits
        // out of x's half.
        long cell = (long) x << 32 | (y & 0xFFFFFFFFL);
        // Both cells are equal, so the only segment has zero length.
        assertTrue(SearchSerializer.isNearPath(new long[] {cell, cell}, place, zoom));
    }

    /** A linear track over three points moves along them evenly: a quarter of the time is half of the first step. */
    @Test
    public void trackOverSeveralPointsMovesEvenly() throws Exception {
        ItemList[] points = {new ItemList(0, 0), new ItemList(2000, 0), new ItemList(4000, 0)};
        // before/after bracket the construction and start/end bracket the interpolation, so the
        // elapsed time lies between start - after and end - before. For example, about 500 ms in,
        // x is near 1000, half of the first 2000 step.
        long before = System.currentTimeMillis();
        SearchSerializer track = new SearchSerializer(points, 0, 2, 2000L, 1);
        long after = System.currentTimeMillis();
        Thread.sleep(500);
        long start = System.currentTimeMillis();
        int x = track.interpolatePosition().x;
        long end = System.currentTimeMillis();
        // Evenly, the point has gone 4000 in 2000 ms: 2 a millisecond.
        assertTrue("at " + x + " after " + (start - after) + ".." + (end - before) + " ms",
                x >= 2 * (start - after) - 2 && x <= 2 * (end - before) + 2);
    }
}
