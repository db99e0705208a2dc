/*
 * Lifecycle states of a flow object, from NEW through review and approval to closure.
 */
package my.com.calvono.rebana.core.domain;

public enum FlowState {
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
	ARCHIVED
}
