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
}
