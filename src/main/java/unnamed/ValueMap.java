package unnamed;

/**
 * Maps the scroll mode sent by the server (field 53 of a zone message) onto the local scroll
 * constants; unknown values fall back to 0, no scrolling.
 */
public final class ValueMap {
    private static final int[] MODES = { 0, 1, 2, 3 };

    private ValueMap() {
    }

    public static int lookup(int value) {
        // Any value outside the table, negative ones included, gives 0 rather than an exception.
        if (value < 0 || value >= MODES.length) {
            return 0;
        }
        // The table maps 0 to 3 onto themselves.
        return MODES[value];
    }
}
