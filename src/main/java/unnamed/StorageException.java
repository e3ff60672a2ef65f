package unnamed;

import java.io.IOException;

public final class StorageException extends IOException {
    /**
     * Numeric code carried alongside the message, set once in the constructor.
     */
    public final int code;
    public StorageException(String message, int code) {
        super(message);
        this.code = code;
    }
}
