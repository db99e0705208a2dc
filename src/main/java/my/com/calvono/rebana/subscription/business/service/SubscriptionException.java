package my.com.calvono.rebana.subscription.business.service;

/**
 * Thrown when the licence cannot be loaded or reloaded: file missing, empty or unreadable, public
 * key unusable, verification failed. Unchecked, as load and reload declare nothing.
 */
public class SubscriptionException extends RuntimeException {

    /**
     * For checks that fail without an underlying exception, such as an empty file.
     */
    public SubscriptionException(String message) {
        super(message);
    }

    public SubscriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
