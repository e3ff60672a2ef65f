/*
 * Holds one wind entry read from a binary stream: an offset within a tile, an azimuth and a speed,
 * tied to its source tile. readAll reads an unsigned 16-bit count followed by that many records of
 * three signed shorts and a signed byte, and builds each entry through the private constructor.
 * The constructor rejects an out-of-range speed or azimuth with IllegalArgumentException. Negative
 * speeds act as markers, which isCalm and hasSpeed test.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

/**
 * Wind data at an offset within a tile.
 */
public final class WindData {
    /** The tile containing this wind entry. */
    private final TileKey source;
    public final int offsetX;
    public final int offsetY;

    /** The wind direction, 0 to 360. */
    public final int azimuth;

    /** The wind speed, at most 127. */
    public final int speed;

    /** Indicates a calm wind situation. */
    public final boolean isCalm() {
        // -2 is the calm marker; hasSpeed is false for it.
        return speed == -2;
    }

    /** Indicates if a speed is given. */
    public final boolean hasSpeed() {
        // Any negative speed, including the calm marker, means no speed value is given.
        return speed >= 0;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            WindData that = (WindData)o;
            // A null source equals only another null source.
            return azimuth == that.azimuth && speed == that.speed
                    && offsetX == that.offsetX && offsetY == that.offsetY
                    && (source != null
                        ? source.equals(that.source)
                        : that.source == null);
        }

        return true;
    }

    public final int hashCode() {
        // Mixes speed, azimuth, the source hash, offsetX and offsetY in that order with multiplier
        // 31, covering the same fields equals compares; a null source contributes 0.
        return 31 * (31 * (31 * (31 * speed
                        + azimuth) + (source != null ? source.hash : 0))
                + offsetX) + offsetY;
    }

    private WindData(TileKey source,
            int offsetX, int offsetY, int azi, int speed) {
        this.source = source;
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        if (speed > 127) {
            throw new IllegalArgumentException("Speed wrong: " + speed);
        }
        // Azimuth must lie in 0..360 inclusive; e.g. a stored 361 throws, and readAll stops with
        // no array returned.
        if (azi < 0 || azi > 360) {
            throw new IllegalArgumentException("Azi wrong: " + azi);
        }

        this.speed = speed;
        this.azimuth = azi;
    }

    public static WindData[] readAll(TileKey source, DataInput in) throws IOException {
        WindData[] wind = new WindData[in.readUnsignedShort()];
        for (int i = 0; i < wind.length; i++) {
            int dx = in.readShort();
            int dy = in.readShort();
            int az = in.readShort();
            // Read as a signed byte, so stored speeds range from -128 to 127 and negative markers
            // such as -2 are preserved.
            byte speed = in.readByte();
            wind[i] = new WindData(source, dx, dy, az, speed);
        }
        return wind;
    }
}
