package my.com.calvono.rebana.backup.business.service;

import java.io.OutputStream;
import java.sql.ResultSet;

import my.com.calvono.rebana.backup.domain.BackupFormat;

/**
 * Streams a table's rows into one format (see {@link BackupFormat}). The service registers each writer it is given
 * under its {@link #format()}.
 */
public interface BackupWriter {

    /** The format this writer produces; registered under it. */
    BackupFormat format();

    /**
     * Streams all rows of {@code resultSet} to {@code out}.
     *
     * @return the number of rows written
     */
    long write(ResultSet resultSet, OutputStream out) throws Exception;
}
