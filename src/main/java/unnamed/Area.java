package unnamed;

/**
 * The part of a route a step covers on the map: its bounds, and the zoom levels at which the map
 * shows it whole.
 */
public final class Area {
    public final ItemList topLeft;
    public final ItemList bottomRight;
    public final int minZoom;
    public final int maxZoom;

    public Area(ItemList topLeft, ItemList bottomRight, int minZoom, int maxZoom) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /** Whether the view is zoomed so that the area fits it. */
    public boolean contains(ZoomLevel view) {
        // Both ends are inclusive: with minZoom 5 and maxZoom 9, levels 5 through 9 show the area
        // whole.
        return view.level >= this.minZoom && view.level <= this.maxZoom;
    }
}
