/*
 * Enumerates candidate kinds; get returns the constant at an ordinal position, throwing on an
 * index outside 0 to 1.
 */
package my.com.calvono.rebana.workflow.api.vo;

public enum CandidateTypeVe {
    PRINCIPAL,
    SPEL
    ;

    public static CandidateTypeVe get(int index){
        return CandidateTypeVe.values()[index];
    }
}
