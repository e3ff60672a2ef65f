package unnamed;

/**
 * Cells shown on the map, with a selection index (capacity) and a selection state (readByte).
 */
public interface SelectionModel {
    /**
     * The selection index, -1 when nothing is selected.
     */
    int capacity();

    Object getBuffer();

    ItemState getBufferAt(int index);

    int indexAt(int order);

    /**
     * The selection state; 0 means nothing is selected.
     */
    byte readByte();

    void seek(int index);

    int size();

    void writeByte(byte state);
}
