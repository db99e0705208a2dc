/*
 * Flow states whose declaration order is their numeric form, so reordering or inserting constants
 * changes the numbers exchanged.
 */
package my.com.calvono.rebana.core.api.vo;

public enum FlowStateVe {
    NEW,
    DRAFTED,
    REQUESTED,
    REGISTERED,
    PREPARED,
    QUERIED,
    VERIFIED,
    UPPER_VERIFIED,
    CHECKED,
    APPROVED,
    UPPER_APPROVED,
    SELECTED,
    EVALUATED,
    CANCELLED,
    REJECTED,
    REMOVED,
    COMPLETED,
    ARCHIVED;

    /**
     * Valid indexes are 0 to 17, for example 9 gives APPROVED; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static FlowStateVe get(int index) {
        return FlowStateVe.values()[index];
    }
}
