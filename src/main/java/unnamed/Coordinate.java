package unnamed;

/**
 * One step of an arrival-time answer: two time parts in seconds, valid when the server had one.
 */
public final class Coordinate {
    public final int lat;
    public final int lng;
    /**
     * When false, lat and lng carry no server value.
     */
    public final boolean valid;

    public Coordinate(int lat, int lng, boolean valid) {
        this.lat = lat;
        this.lng = lng;
        this.valid = valid;
    }
}
