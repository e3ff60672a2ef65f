package unnamed;

/**
 * Formats a route value that has no text of its own: a non-negative amount in the given unit
 * (1 metric, 2 imperial, other values follow the locale), as DistanceFormatter writes distances.
 */
public final class ValueFormatter {
    private ValueFormatter() {
    }

    public static String formatValue(int value, int unit) {
        // value and unit are passed on unchanged.
        return DistanceFormatter.formatDistance(value, unit);
    }
}
