/*
 * Fixed set of organisation kinds: local council, public agency and public university.
 */
package my.com.calvono.rebana.config;

public enum OrganisationType {
    LOCAL_COUNCIL, PUBLIC_AGENCY, PUBLIC_UNIVERSITY
}
