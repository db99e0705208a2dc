/*
 * Actor kinds, saved by ordinal position in ActorEntity's ACTOR_TYPE column.
 */
package my.com.calvono.rebana.identity.domain.model;

public enum ActorType {
    STAFF,
    CUSTOMER,
    OPERATOR,
    APPLICANT
}
