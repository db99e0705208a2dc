/*
 * API-facing step workflow states, in the same order as the domain StepState.
 */
package my.com.calvono.rebana.core.api.vo;

public enum StepStateVe {
	DRAFT, SUBMITTED, VERIFIED, APPROVED, REJECTED, CANCELLED
}
