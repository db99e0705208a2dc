package my.com.calvono.rebana.backup.business.service;

/**
 * A backup failure: an unknown export, a failed write or a failed lock. Unchecked, so it can leave
 * lambdas and {@link BackupLock#tryAcquire}; the controller answers it with 404 and its message.
 */
public class BackupException extends RuntimeException {

    /**
     * Message only, for failures found before any I/O, such as an unknown export name.
     */
    public BackupException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a failed write or lock, as the cause.
     */
    public BackupException(String message, Throwable cause) {
        super(message, cause);
    }
}
