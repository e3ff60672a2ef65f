package unnamed;

/**
 * A page of search results shown by a result panel: its items, selection and display state
 * (0 list, 1 selected on the map, 2 details, 3 all on the map).
 */
public interface Model extends TokenStream {
    /**
     * Takes one of the four display states listed above, 0 to 3.
     */
    void setState(int state);
}
