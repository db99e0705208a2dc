/*
 * Step workflow states, each with a code equal to its declaration position.
 */
package my.com.calvono.rebana.core.domain;

public enum StepState {
	DRAFT(0),
	SUBMITTED(1),
	VERIFIED(2),
	APPROVED(3),
	REJECTED(4),
	CANCELLED(5);

	private final int code;

	StepState(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
