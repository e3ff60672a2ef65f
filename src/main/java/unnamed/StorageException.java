/*
 * Unchecked exception that carries an integer error code beside its message.
 */
package unnamed;

public final class StorageException extends RuntimeException {
    public final int errorCode;
    public StorageException(String message, int code) {
        super(message);
        this.errorCode = code;
    }
}
