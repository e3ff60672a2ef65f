package unnamed;

/**
 * A place search screen the directions form hands control to while the user looks up a start or
 * an end (form states 5 and 6). The form paints it and passes it keys until it finishes.
 */
public abstract class RouteService extends AbstractScreen {
    /** Scroll position of the result list; the form resets it after taking a result. */
    public int scrollOffset;

    /**
     * Adds only the scroll position; the search itself comes from subclasses.
     */
    public RouteService(NavigationController manager, Config theme) {
        super(manager, theme);
    }

    /** True when a place search can be offered in the start and end choosers. */
    public abstract boolean hasSearch();

    /** Starts a search, showing the given status text while it runs. */
    public abstract void startSearch(String status);

    /** Index of the result the user chose. */
    public abstract int getSelectedIndex();

    /** The result at an index; select marks it as the chosen one. */
    public abstract RequestTask getResult(int index, boolean select);

    /** Lays the screen out again after a size change. */
    public abstract void relayout();

    /** Ends the search and drops its results. */
    public abstract void close();
}
