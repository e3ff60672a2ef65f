package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Interface for persistent data.
 */
public interface Persistable {
    /**
     * Serializes the object into a given {@code os} stream.
     */
    void write(DataOutput os) throws IOException;

    /**
     * Read an entry from the stream.
     * @param is the DataInput stream to read
     */
    boolean read(DataInput is) throws IOException;

    /**
     * Returns the version of the serialized format.
     */
    int getVersion();

    /**
     * Indicates if there are changes to be saved.
     */
    boolean isDirty();

    /**
     * Indicates if instances of this kind are to be considered read-only.
     */
    boolean isReadOnly();
}
