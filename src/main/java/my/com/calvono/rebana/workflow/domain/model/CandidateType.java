/*
 * Persisted by ordinal, so reordering or inserting constants remaps stored rows.
 */
package my.com.calvono.rebana.workflow.domain.model;

public enum CandidateType {
    PRINCIPAL, SPEL
}
