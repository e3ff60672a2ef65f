package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A point on the earth in microdegrees (latitude, longitude); x and y name the same two values.
 * Pixel coordinates are Mercator at a zoom level: the world is zoom.pixelSize pixels wide, x grows
 * east from longitude -180 and y grows south from the top edge (about latitude 85.05).
 */
public final class ItemList {
    public final int latitude;
    public final int longitude;
    public final int x;
    public final int y;

    /**
     * Mercator y is infinite at the poles. Clamping at 85.051128 degrees makes the world as tall
     * as it is wide.
     */
    private static final int MAX_LATITUDE = 85051128;
    private static final double PI = Math.PI;
    private static final double LN2 = 0.6931471805599453;

    public ItemList(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        // x and y are the latitude and longitude again, not pixels.
        this.x = latitude;
        this.y = longitude;
    }

    /**
     * Inverse of projectLatitude/projectLongitude: pixel row and column at the given zoom level.
     */
    public static ItemList fromProjected(int pixelY, int pixelX, int zoomLevel) {
        return fromPixels(pixelY, pixelX, ZoomLevel.forLevel(zoomLevel));
    }

    private static ItemList fromPixels(int pixelY, int pixelX, ZoomLevel zoom) {
        double size = zoom.pixelSize;
        // Wraps the column into the world: one world width past the east edge is the west edge.
        long column = pixelX % zoom.pixelSize;
        if (column < 0) {
            column += zoom.pixelSize;
        }
        // Multiplied in long to avoid int overflow. Column 128 of 256 gives longitude 0.
        int lng = (int) (column * 360000000L / zoom.pixelSize) - 180000000;
        // m runs from pi at row 0 through 0 at the middle row to -pi at the bottom.
        double m = (size / 2 - pixelY) * 2 * PI / size;
        // Gudermannian: latitude = atan(sinh(m)).
        double e = exp(m);
        double lat = atan((e - 1 / e) / 2);
        // The cast truncates toward zero.
        return new ItemList((int) (lat * 180000000.0 / PI), lng);
    }

    public final int projectLongitude(ZoomLevel zoom) {
        // In long, since the product overflows int. Longitude -180 degrees gives 0 and +180 gives
        // pixelSize, one past the east edge.
        return (int) (((long) this.longitude + 180000000L) * zoom.pixelSize / 360000000L);
    }

    public final int projectLatitude(ZoomLevel zoom) {
        int lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, this.latitude));
        double sin = Math.sin(lat * PI / 180000000.0);
        double size = zoom.pixelSize;
        // The equator (sin 0) gives size/2, the middle row.
        double y = size / 2 - size / (4 * PI) * ln((1 + sin) / (1 - sin));
        // Rounds half up, for negative values too.
        return (int) Math.floor(y + 0.5);
    }

    public final int getPixelX(ZoomLevel zoom) {
        return projectLongitude(zoom);
    }

    public final int getPixelY(ZoomLevel zoom) {
        return projectLatitude(zoom);
    }

    public final int scaledX(ZoomLevel zoom) {
        return projectLongitude(zoom);
    }

    public final int scaledY(ZoomLevel zoom) {
        return projectLatitude(zoom);
    }

    /**
     * Moves the point by whole pixels at the zoom level: rows (south positive), then columns.
     */
    public final ItemList offsetProjected(short deltaRows, short deltaColumns, ZoomLevel zoom) {
        // Projection rounds and fromPixels truncates, so even zero deltas may return a point a few
        // microdegrees off.
        return fromPixels(projectLatitude(zoom) + deltaRows, projectLongitude(zoom) + deltaColumns, zoom);
    }

    /**
     * Straight-line distance in microdegrees of latitude (about 0.11 m each), the longitude
     * difference shrunk by the cosine of the mean latitude.
     */
    public final long distanceTo(ItemList other) {
        double dLat = other.latitude - this.latitude;
        long dLngRaw = (long) other.longitude - this.longitude;
        // Takes the short way across longitude 180, so the difference stays within plus or minus
        // 180 degrees.
        if (dLngRaw > 180000000L) {
            dLngRaw -= 360000000L;
        } else if (dLngRaw < -180000000L) {
            dLngRaw += 360000000L;
        }
        double meanLat = ((double) this.latitude + other.latitude) / 2 * PI / 180000000.0;
        double dLng = dLngRaw * Math.cos(meanLat);
        return (long) Math.sqrt(dLat * dLat + dLng * dLng);
    }

    /**
     * "latitude,longitude" in degrees with six decimals, the form parse reads back.
     */
    public final String format() {
        return degrees(this.latitude) + "," + degrees(this.longitude);
    }

    public final String getName() {
        return format();
    }

    public final String toString() {
        return format();
    }

    public final boolean equals(Object other) {
        if (!(other instanceof ItemList)) {
            return false;
        }
        ItemList point = (ItemList) other;
        return point.latitude == this.latitude && point.longitude == this.longitude;
    }

    public final int hashCode() {
        // Uses the same fields as equals; overflow only mixes the bits.
        return this.latitude * 31 + this.longitude;
    }

    /**
     * Reads "latitude,longitude" in degrees; null when the text is not two numbers.
     */
    public static ItemList parse(String text) {
        if (text == null) {
            return null;
        }
        int comma = text.indexOf(',');
        if (comma == -1) {
            return null;
        }
        try {
            return new ItemList(StringUtil.parseFixed(text.substring(0, comma).trim(), 6),
                StringUtil.parseFixed(text.substring(comma + 1).trim(), 6));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static ItemList read(DataInput input) throws IOException {
        // Latitude then longitude, four bytes each, the order write uses.
        int lat = input.readInt();
        int lng = input.readInt();
        return new ItemList(lat, lng);
    }

    public final void write(DataOutput output) throws IOException {
        output.writeInt(this.latitude);
        output.writeInt(this.longitude);
    }

    public static void write(ItemList point, DataOutput output) throws IOException {
        point.write(output);
    }

    private static String degrees(int micro) {
        StringBuffer buffer = new StringBuffer();
        // Widened so negating Integer.MIN_VALUE cannot overflow. -1500000 gives "-1.500000".
        long value = micro;
        if (value < 0) {
            buffer.append('-');
            value = -value;
        }
        buffer.append(value / 1000000);
        buffer.append('.');
        String fraction = String.valueOf(value % 1000000);
        // Pads the fraction to six digits: 5 becomes "000005".
        for (int i = fraction.length(); i < 6; i++) {
            buffer.append('0');
        }
        buffer.append(fraction);
        return buffer.toString();
    }

    // CLDC has no log, exp or atan: series after range reduction.

    private static double ln(double value) {
        int k = 0;
        // Halving or doubling brings value into [0.5, 2], with k counting the steps. Then ln(v) =
        // 2 atanh((v-1)/(v+1)) + k ln2.
        while (value > 2) {
            value /= 2;
            k++;
        }
        while (value < 0.5) {
            value *= 2;
            k--;
        }
        double s = (value - 1) / (value + 1);
        double s2 = s * s;
        double term = s;
        double sum = 0;
        for (int n = 1; n < 60; n += 2) {
            sum += term / n;
            term *= s2;
        }
        return 2 * sum + k * LN2;
    }

    private static double exp(double value) {
        // r ends up in [0, ln2), where the Taylor series converges fast. The loops below scale the
        // sum by 2^k.
        int k = (int) Math.floor(value / LN2);
        double r = value - k * LN2;
        double term = 1;
        double sum = 1;
        for (int n = 1; n < 30; n++) {
            term *= r / n;
            sum += term;
        }
        for (; k > 0; k--) {
            sum *= 2;
        }
        for (; k < 0; k++) {
            sum /= 2;
        }
        return sum;
    }

    private static double atan(double value) {
        if (value < 0) {
            // atan is odd, and for values over 1 it uses atan(1/z) = pi/2 - atan(z). This keeps
            // the series argument at most 1.
            return -atan(-value);
        }
        if (value > 1) {
            return PI / 2 - atan(1 / value);
        }
        // atan(z) = 2 atan(z / (1 + sqrt(1 + z^2))), twice, leaves |z| below 0.2.
        double z = value / (1 + Math.sqrt(1 + value * value));
        z = z / (1 + Math.sqrt(1 + z * z));
        double z2 = z * z;
        double term = z;
        double sum = 0;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= -z2;
        }
        // Multiplying by 4 undoes the two half-angle steps.
        return 4 * sum;
    }
}
