/*
 * Rolling periods for a sequence generator, persisted by their position in this list.
 */
package my.com.calvono.rebana.system.domain.model;

public enum RollingSequenceGeneratorType {
    DAILY, MONTHLY, YEARLY;
}
