package my.com.calvono.rebana.core.api;

public final class ApplicationConstants {

    /**
     * Shared upper bound of twenty used wherever this constant is referenced.
     */
    public static final int LIMIT = 20;

    private ApplicationConstants() {
    }
}
