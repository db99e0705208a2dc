/*
 * Starts the example host and calls IdentityServiceHelper directly. Users and groups are set up
 * through the REST API, and actor and staff rows through JDBC. The tests cover signing in and
 * switching users, choosing a user from a group, and role lookup.
 */
package my.com.calvono.rebana.helper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.identity.domain.model.RoleType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.BadCredentialsException;

class IdentityServiceHelperTest extends ExampleHostTest {

    @Autowired
    private IdentityServiceHelper helper;

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Clears the helper's current user after each test, so no test starts signed in as someone
     * from an earlier one.
     */
    @AfterEach
    void logout() {
        helper.logout();
    }

    @Test
    void loginAsAndChangeUserSetTheCurrentUserAndStaff() {
        String name = unique("helper");
        // Creates the user through the API as the seeded administrator and reads back the new id.
        Number userId = (Number) rest.exchange("/api/identity/users", HttpMethod.POST,
                new HttpEntity<>(Map.of("name", name, "realName", name, "password", "pw"), admin()), Map.class)
                .getBody().get("id");
        // Takes the id from the actor sequence first, so the actor row and the staff row can share
        // it.
        Long staffId = jdbc.queryForObject("select nextval('SQ_CNG_ACTR')", Long.class);
        // USER_ID links the actor to the new user. The unique identity number keeps repeated runs
        // against the same database from colliding.
        jdbc.update("insert into CNG_ACTR (ID, IDENTITY_NO, NAME, ACTOR_TYPE, USER_ID, C_TS, M_ST) values (?, ?, ?, 0, ?, now(), 1)",
                staffId, unique("ic"), name, userId.longValue());
        jdbc.update("insert into CNG_STAF (ID) values (?)", staffId);

        helper.loginAs(name);
        assertThat(helper.getCurrentUser().getName()).isEqualTo(name);
        // The staff row found for the current user is the one inserted above.
        assertThat(helper.getCurrentStaff().getId()).isEqualTo(staffId);

        helper.changeUser("admin", "admin");
        assertThat(helper.getCurrentUser().getName()).isEqualTo("admin");
        // A wrong password throws BadCredentialsException. The next assertion shows the signed-in
        // admin stays current.
        assertThatThrownBy(() -> helper.changeUser(name, "wrong")).isInstanceOf(BadCredentialsException.class);
        assertThat(helper.getCurrentUser().getName()).isEqualTo("admin");

        helper.logout();
        assertThat(helper.getCurrentUser()).isNull();
    }

    @Test
    void changeUserByGroupSignsInAsTheGroupsFirstUserMember() {
        HttpHeaders admin = admin();
        String name = unique("member");
        Number user = createUser(admin, name);
        // Upper-cased to match the group names stored by the API, which upper-cases them.
        String withUser = unique("withuser").toUpperCase();
        String withGroup = unique("withgroup").toUpperCase();
        Number group = createGroup(admin, withUser);
        call(admin, HttpMethod.POST, "/api/identity/groups/" + group + "/group-members", Map.of("id", user));
        // The second group's only member is the first group, not a user.
        call(admin, HttpMethod.POST, "/api/identity/groups/" + createGroup(admin, withGroup) + "/group-members", Map.of("id", group));

        assertThat(helper.changeUserByGroup(withUser).getName()).isEqualTo(name);
        assertThat(helper.getCurrentUser().getName()).isEqualTo(name);
        // A group with no direct user member yields null. The next assertion shows the current
        // user is left unchanged.
        assertThat(helper.changeUserByGroup(withGroup)).isNull();
        assertThat(helper.getCurrentUser().getName()).isEqualTo(name);
    }

    @Test
    void findUserRoleCountsRolesOfTheEffectiveGroupsOnly() {
        // admin is in GRP_ADMN, which holds ROLE_ADMINISTRATOR; clerk holds ROLE_CLERK itself.
        assertThat(helper.findUserRole(helper.findUser("admin"), RoleType.ROLE_ADMINISTRATOR)).isTrue();
        // The clerk's own ROLE_CLERK does not count here, because only roles held through groups
        // are checked.
        assertThat(helper.findUserRole(helper.findUser("clerk"), RoleType.ROLE_CLERK)).isFalse();
    }
}
