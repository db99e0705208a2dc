/*
 * The possible results of an export run, stored by name in the backup log.
 */
package my.com.calvono.rebana.backup.domain;

public enum BackupOutcome {
    SUCCESS, EMPTY, SKIPPED_LOCK, FAILED
}
