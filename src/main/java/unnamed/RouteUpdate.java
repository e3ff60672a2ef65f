package unnamed;

/**
 * Told when the favourites task recalled a place: applyUpdate refreshes what shows it, and the
 * status record gets state 6 (place recalled).
 */
public interface RouteUpdate {
    void applyUpdate();

    /**
     * The record the favourites task sets to state 6.
     */
    PageScreen getStatusInfo();
}
