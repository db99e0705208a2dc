/*
 * Reminder states, persisted by ordinal in ReminderEntity; keep order fixed.
 */
package my.com.calvono.rebana.system.domain.model;

public enum ReminderStatus {
    QUEUED,
    SENT,
    CANCEL
}
