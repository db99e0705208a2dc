/*
 * States of an EmailQueueEntity, persisted by ordinal; keep order fixed.
 */
package my.com.calvono.rebana.system.domain.model;

public enum EmailQueueStatus {
    QUEUED,
    SENT,
    ERROR
}
