package link.systemlukas.staffpanel.storage;

/** Unchecked wrapper for a failed SQL statement, so store calls read like plain method calls. */
public final class StorageException extends RuntimeException {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
