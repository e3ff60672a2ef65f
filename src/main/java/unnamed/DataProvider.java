package unnamed;

/**
 * Items shown on the map by a panel, with the selected one and the display mode.
 */
public interface DataProvider {
    int getCount();

    int getIndexAt(int order);

    Object getItem(int index);

    int getMode();

    int getSelectedIndex();

    Object getSelectedItem();

    /**
     * Takes a byte while getMode returns an int.
     */
    void setMode(byte mode);

    void setSelectedIndex(int index);
}
