package my.com.calvono.rebana.backup.business.service;

import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * Backup target. The service writes one run to a scratch {@link File} obtained from {@link #begin} and
 * {@link #commit}s it to {@code <export>/<file>} on the backing store, {@link #abort}ing (deleting the scratch) on
 * failure; {@link #prune} drops the oldest files by name once an export exceeds its retention.
 * {@link LocalDirBackupStorage} and {@link MinioBackupStorage} are the provided implementations.
 */
public interface BackupStorage {

    /** Begin a run: obtain the scratch file the writer fills for {@code filename}. */
    File begin(String exportName, String filename) throws Exception;

    /** Move/upload the filled {@code work} scratch file to {@code <exportName>/<filename>}. */
    void commit(String exportName, String filename, File work) throws Exception;

    /** Discard a failed {@code work} scratch file. */
    void abort(File work);

    /** Existing backup files for an export — newest (greatest name) first. */
    List<BackupFileInfo> list(String exportName) throws Exception;

    /** Keep the newest {@code maxFiles} files for an export, deleting the rest (no-op when {@code maxFiles <= 0}). */
    void prune(String exportName, int maxFiles) throws Exception;

    /** Open an existing backup file for reading (e.g. for download). */
    InputStream read(String exportName, String filename) throws Exception;

    /** A backup file's name, size and last-modified, for listing. */
    record BackupFileInfo(String name, long size, Date modifiedDate) {

    }
}
