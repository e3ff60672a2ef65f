package unnamed;

/**
 * A route to ask for: the two ends and the stored route data a walking request is built from.
 */
public interface RecordSource extends ViewHost {
}
