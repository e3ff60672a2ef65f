package unnamed;

/**
 * A rectangle of screen space: the size of the area a screen lays itself out in.
 */
public class Location {
    public int width;
    public int height;

    /**
     * Leaves width and height at zero until they are set.
     */
    public Location() {
    }

    public Location(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
