/*
 * Lists the router step kinds; get returns the constant at an ordinal position, so get(3) is
 * CHECKER.
 */
package my.com.calvono.rebana.workflow.api.vo;

public enum FlowRouterStepVe {
	DRAFTER,
	REGISTERER,
	PREPARER,
	CHECKER,
	VERIFIER,
	APPROVER
	, QUERY;
	
	public static FlowRouterStepVe get(int index) {
		return FlowRouterStepVe.values()[index];
	}
}
