package unnamed;

/**
 * Parameters of an arrival-time request: the area the route covers.
 */
public final class MenuItem {
    public final ItemList bounds;

    private MenuItem(ItemList bounds) {
        this.bounds = bounds;
    }

    /**
     * Keeps the given bounds as they are; null is not checked.
     */
    public static MenuItem fromBounds(ItemList bounds) {
        return new MenuItem(bounds);
    }
}
