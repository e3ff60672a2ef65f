package unnamed;

/**
 * Child lookups on scroll panes.
 */
public final class Containers {
    private Containers() {
    }

    /** Index of item among the pane's children, -1 when it is null or not held there. */
    public static int indexOfChild(ScrollPane pane, Item item) {
        if (pane == null || item == null) {
            return -1;
        }
        return pane.indexOfChild(item);
    }
}
