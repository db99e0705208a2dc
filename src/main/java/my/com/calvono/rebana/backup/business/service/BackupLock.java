package my.com.calvono.rebana.backup.business.service;

/**
 * Guards one export against concurrent runs.
 */
public interface BackupLock {

    /** A held lock, returned to the tryAcquire caller and closed after the run. */
    interface Handle extends AutoCloseable {
        /**
         * Re-declared without a throws clause so try-with-resources needs no checked catch.
         */
        @Override
        void close();
    }

    /**
     * Try to acquire the lock for the named export.
     */
    Handle tryAcquire(String exportName);
}
