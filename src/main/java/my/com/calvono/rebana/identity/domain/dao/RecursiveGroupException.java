package my.com.calvono.rebana.identity.domain.dao;

/**
 * This exception to be thrown if a recursive group addition occurred. Recursive group is a circular reference
 * which cause any iteration onto group to be tedious and troublesome.
 */
public class RecursiveGroupException extends Exception {

    /**
     * Checked, so callers adding members must catch or declare it.
     */
    public RecursiveGroupException(String message) {
        super(message);
    }
}
