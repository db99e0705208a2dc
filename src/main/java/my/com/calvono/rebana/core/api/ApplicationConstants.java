package my.com.calvono.rebana.core.api;

public final class ApplicationConstants {

    /**
     * Number of rows in one page of a list endpoint.
     */
    public static final int LIMIT = 20;

    private ApplicationConstants() {
    }
}
