/*
 * Summary of one export run: the file written, row and byte counts, start and duration, outcome,
 * and any error text.
 */
package my.com.calvono.rebana.backup.domain;

import java.util.Date;

public record BackupExportResult(
        String name,
        String file,
        BackupFormat format,
        long rowCount,
        long byteCount,
        Date startedDate,
        long durationMs,
        BackupOutcome outcome,
        String error) {
}
