package unnamed;

/**
 * An entity the map view keeps as its first or last entry.
 */
public final class LocationEntity {
}
