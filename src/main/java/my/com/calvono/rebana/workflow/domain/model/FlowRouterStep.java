/*
 * Persisted by name, so renaming a constant orphans existing router rows.
 */
package my.com.calvono.rebana.workflow.domain.model;

public enum FlowRouterStep {
    DRAFTER, REGISTERER, PREPARER, CHECKER, VERIFIER, APPROVER, QUERY
}
