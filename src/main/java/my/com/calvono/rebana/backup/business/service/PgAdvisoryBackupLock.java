package my.com.calvono.rebana.backup.business.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PostgreSQL {@link BackupLock} via {@code pg_try_advisory_lock(int4, int4)}, on a connection held for the run.
 * Session-level: released explicitly on close, and if the connection drops the lock goes with it, so an
 * interrupted run never leaves a stuck lock.
 *
 * <p>Non-PostgreSQL datasources get a no-op lock (a warning is logged once): run a single backup instance or add
 * your own {@code BackupLock} bean.
 */
public class PgAdvisoryBackupLock implements BackupLock {

    private static final Logger LOG = LoggerFactory.getLogger(PgAdvisoryBackupLock.class);

    /** Namespace for our locks within the 64-bit advisory-lock space (two-arg int form). */
    static final int CLASS_ID = 0x5242; // 'RB'

    private final DataSource dataSource;
    /**
     * Cached after the first connection; volatile, so concurrent first calls may each probe, but
     * all probes give the same answer.
     */
    private volatile Boolean postgres;

    public PgAdvisoryBackupLock(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Handle tryAcquire(String exportName) {
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            if (!isPostgres(connection)) {
                connection.close();
                // The connection is closed first, so the no-op handle holds nothing and always
                // lets the run proceed.
                return () -> { // no-op handle; isPostgres() logged the warning once
                };
            }
            // String hashCode is the second int key; two export names with the same hash share one
            // lock and skip each other.
            int key = exportName.hashCode();
            if (!queryBoolean(connection, "select pg_try_advisory_lock(?, ?)", key)) {
                connection.close();
                // The connection is closed at once when the lock is refused, since a refused
                // session holds no lock.
                return null; // another instance holds it — skip
            }
            // The connection stays open inside the handle, because a session-level advisory lock
            // lasts only while its session does.
            return new PgHandle(connection, key);
        } catch (SQLException e) {
            closeQuietly(connection);
            throw new BackupException("Backup lock acquisition failed for " + exportName, e);
        }
    }

    private boolean isPostgres(Connection connection) throws SQLException {
        Boolean known = postgres;
        if (known == null) {
            known = connection.getMetaData().getDatabaseProductName().toLowerCase().contains("postgresql");
            if (!known) {
                LOG.warn("Backup lock: datasource is not PostgreSQL — advisory locking disabled, "
                        + "run a single instance or provide your own BackupLock bean");
            }
            postgres = known;
        }
        return known;
    }

    private static boolean queryBoolean(Connection connection, String sql, int key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setInt(1, CLASS_ID);
            statement.setInt(2, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && resultSet.getBoolean(1);
            }
        }
    }

    private static void closeQuietly(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
                // nothing actionable
            }
        }
    }

    private record PgHandle(Connection connection, int key) implements Handle {

        @Override
        public void close() {
            try {
                queryBoolean(connection, "select pg_advisory_unlock(?, ?)", key);
            } catch (SQLException e) {
                LOG.warn("Backup advisory unlock failed (connection close releases it)", e);
            } finally {
                // Closing the connection also ends the session, so the lock is dropped even if the
                // unlock call failed.
                closeQuietly(connection);
            }
        }
    }
}
