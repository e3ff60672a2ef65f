package unnamed;

/**
 * Byte stream with a seekable position and indexed buffer access.
 */
public interface TokenStream {

    void writeByte(byte value);

    byte readByte();

    void seek(int position);

    ItemState getBuffer();

    ItemState getBufferAt(int index);

    int indexOf(int index);

    int size();

    int capacity();

    // The panel model as the result and step screens read it: item i, the selected index and
    // cell, and the display state.
    ProtoReader getItem(int index);

    Cell getSelectedCell();

    int getSelectedIndex();

    void setSelectedIndex(int index);

    byte getState();

    void setState(byte state);
}
