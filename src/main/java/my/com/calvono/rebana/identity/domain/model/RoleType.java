/*
 * Role names; stored by ordinal position, so reordering changes saved roles.
 */
package my.com.calvono.rebana.identity.domain.model;

public enum RoleType {

  ROLE_USER, ROLE_ADMINISTRATOR, ROLE_CHIEF_CLERK, ROLE_CLERK, ROLE_GUEST;

}
