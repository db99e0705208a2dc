/*
 * Distinguishes the two kinds of principal, individual users and groups.
 */
package my.com.calvono.rebana.identity.domain.model;

public enum PrincipalType {

    USER, GROUP;

}
