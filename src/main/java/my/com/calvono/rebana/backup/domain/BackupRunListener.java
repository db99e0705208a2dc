/*
 * Callback that receives a completed export's result; the backup service accepts these beans
 * optionally.
 */
package my.com.calvono.rebana.backup.domain;

public interface BackupRunListener {

    void onCompleted(BackupExportResult result);
}
