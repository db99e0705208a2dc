/*
 * Drives the identity REST API end to end over HTTP, mostly as the admin, covering users, groups,
 * group membership, principals, password changes and staff records. Each test creates its own
 * users and groups through the inherited helpers and then reads the results back. The get helper
 * returns list bodies, while call gives map bodies and status codes. The staff helper builds a
 * complete request body that the staff tests then alter field by field. addMember asserts a 200 on
 * each membership POST, so a broken setup fails at its cause rather than at a later count.
 */
package my.com.calvono.rebana.identity.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The raw List and Map response bodies from get and call are used untyped throughout, which is why
 * raw types are allowed here.
 */
@SuppressWarnings("rawtypes")
class IdentityControllerTest extends ExampleHostTest {

    @Test
    void groupHoldsManyMembersAndUserBelongsToManyGroups() {
        HttpHeaders admin = admin();
        String aliceName = unique("alice");
        Number alice = createUser(admin, aliceName);
        Number bob = createUser(admin, unique("bob"));
        Number clerks = createGroup(admin, unique("clerks"));
        Number auditors = createGroup(admin, unique("auditors"));

        addMember(admin, clerks, alice);
        addMember(admin, clerks, bob);
        addMember(admin, auditors, alice);

        // Group members are addressed by the numeric group id. The user's groups on the next line
        // are addressed by the user's name, and both lists must hold 2 entries.
        assertThat(get(admin, "/api/identity/groups/" + clerks + "/group-members")).hasSize(2);
        assertThat(get(admin, "/api/identity/users/" + aliceName + "/groups")).hasSize(2);
    }

    @Test
    void principalsAreListedAndFoundByNameOrNotFound() {
        HttpHeaders admin = admin();
        // The principal list mixes kinds: it holds the "admin" user and the "GRP_ADMN" group name
        // side by side.
        assertThat(get(admin, "/api/identity/principals")).extracting("name").contains("admin", "GRP_ADMN");
        // Asking for "ADMIN" returns the principal stored as "admin", so this lookup does not
        // depend on letter case. The entry is reported with principalType USER.
        assertThat(call(admin, HttpMethod.GET, "/api/identity/principals/ADMIN", null).getBody())
                .containsEntry("name", "admin").containsEntry("principalType", "USER");
        // An unknown principal name answers 404 rather than an empty body.
        assertThat(call(admin, HttpMethod.GET, "/api/identity/principals/" + unique("nobody"), null).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void ownPasswordChangeLetsTheNewPasswordInAndTheOldOneNot() {
        String name = unique("self");
        createUser(admin(), name);

        // The test logs in as the new user with "pw", so it relies on createUser setting that
        // password. The self-service change sends the new password twice.
        assertThat(call(bearer(name, "pw"), HttpMethod.POST, "/api/identity/authenticated-user/change-password",
                Map.of("password", "changed", "passwordAgain", "changed")).getStatusCode()).isEqualTo(HttpStatus.OK);

        assertThat(token(name, "changed").getStatusCode()).isEqualTo(HttpStatus.OK);
        // After the change the old password is refused with 401, not just superseded.
        assertThat(token(name, "pw").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void userIsListedCheckedUpdatedLockedResetAndDeleted() {
        HttpHeaders admin = admin();
        String name = unique("carol");
        String user = "/api/identity/users/" + name;
        createUser(admin, name);

        assertThat(get(admin, "/api/identity/users")).extracting("name").contains("admin", name);
        // With the filter set to this user's name, page 0 holds exactly that one user and page 1
        // is empty.
        assertThat(get(admin, "/api/identity/users?filter=" + name + "&page=0")).extracting("name").containsExactly(name);
        assertThat(get(admin, "/api/identity/users?filter=" + name + "&page=1")).isEmpty();
        // The check endpoint answers a bare Boolean, so it is read with Boolean.class instead of
        // through call's Map body.
        assertThat(rest.exchange(user + "/check", HttpMethod.GET, new HttpEntity<>(admin), Boolean.class).getBody()).isTrue();

        // The update's own status is not asserted. Its effect is confirmed by the GET below.
        call(admin, HttpMethod.PUT, user, Map.of("realName", "Carol", "email", "carol@example.com"));
        assertThat(call(admin, HttpMethod.PUT, user + "/access/lock", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(call(admin, HttpMethod.PUT, user + "/access/disable", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // lock and disable are accepted as access actions, but "remove" is answered with 400.
        assertThat(call(admin, HttpMethod.PUT, user + "/access/remove", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // Besides the updated fields and flags, the user representation never exposes a password
        // key.
        assertThat(call(admin, HttpMethod.GET, user, null).getBody()).containsEntry("realName", "Carol")
                .containsEntry("email", "carol@example.com").containsEntry("locked", true).containsEntry("enabled", false)
                .doesNotContainKey("password");

        // The admin reset takes only "password", unlike the self-service change above, which also
        // needs "passwordAgain". Success is shown by logging in with the new value.
        call(admin, HttpMethod.POST, user + "/change-password", Map.of("password", "reset"));
        assertThat(token(name, "reset").getStatusCode()).isEqualTo(HttpStatus.OK);

        assertThat(call(admin, HttpMethod.DELETE, user, null).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(call(admin, HttpMethod.GET, user, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void groupsAreRenamedRefuseCyclesLoseMembersAndAreDeleted() {
        HttpHeaders admin = admin();
        String userName = unique("dave");
        Number dave = createUser(admin, userName);
        Number inner = createGroup(admin, unique("inner"));
        String outerName = unique("outer");
        Number outer = createGroup(admin, outerName);
        addMember(admin, outer, inner);
        addMember(admin, outer, dave);

        // Outer already contains inner. Adding outer to inner would close the loop
        // outer→inner→outer, and adding inner to itself would be a direct loop. Both are refused
        // with 400 and this exact plain-text body, which is why the response is read as a String.
        for (Number member : List.of(outer, inner)) {
            ResponseEntity<String> refused = rest.exchange("/api/identity/groups/" + inner + "/group-members",
                    HttpMethod.POST, new HttpEntity<>(Map.of("id", member), admin), String.class);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(refused.getBody()).isEqualTo("Recursive group membership detected");
        }

        // The count is 2 (inner and dave), which shows the refused additions left nothing behind.
        assertThat(call(admin, HttpMethod.GET, "/api/identity/groups/" + outer, null).getBody()).containsEntry("memberCount", 2);
        // Page 0 holds at most 20 groups, and every listed group carries its memberCount.
        assertThat(get(admin, "/api/identity/groups?page=0")).isNotEmpty().hasSizeLessThanOrEqualTo(20)
                .allSatisfy(g -> assertThat((Map) g).containsKey("memberCount"));
        assertThat(get(admin, "/api/identity/groups?filter=" + outerName)).extracting("id").containsExactly(outer);
        // The groups offered to dave leave out outer, which he already belongs to, and still
        // include inner.
        assertThat(get(admin, "/api/identity/users/" + userName + "/available-groups")).extracting("id")
                .contains(inner).doesNotContain(outer);

        assertThat(call(admin, HttpMethod.PUT, "/api/identity/groups/" + inner, Map.of("name", "Renamed" + inner))
                .getBody()).containsEntry("name", "Renamed" + inner);

        // Removing inner answers 204. The remaining members wrap each principal, so dave's id sits
        // under principal.id.
        assertThat(call(admin, HttpMethod.DELETE, "/api/identity/groups/" + outer + "/group-members/" + inner, null)
                .getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(get(admin, "/api/identity/groups/" + outer + "/group-members")).extracting("principal.id").containsExactly(dave);

        // Inner is deleted only after it has been taken out of outer. The GET that follows
        // confirms it is gone with a 404.
        assertThat(call(admin, HttpMethod.DELETE, "/api/identity/groups/" + inner, null).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(call(admin, HttpMethod.GET, "/api/identity/groups/" + inner, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // A group with no name fails inside the controller: 500, without the failure's own text.
        ResponseEntity<Map> unnamed = call(admin, HttpMethod.POST, "/api/identity/groups", Map.of());
        assertThat(unnamed.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // Reads the "message" field of the 500 body as a String.
        assertThat((String) unnamed.getBody().get("message")).doesNotContain("toUpperCase");
    }

    @Test
    void staffIsCreatedReadChangedAndDeleted() {
        HttpHeaders admin = admin();
        String username = unique("staffer");
        createUser(admin, username);
        // The id comes back as a Number. AssertJ's contains compares with equals, so the id is
        // matched through intValue against the list maps, which hold small JSON numbers as
        // Integer.
        Number id = (Number) call(admin, HttpMethod.POST, "/api/identity/staffs", staff(username)).getBody().get("id");
        assertThat(get(admin, "/api/identity/staffs")).extracting("id").contains(id.intValue());
        Map staff = call(admin, HttpMethod.GET, "/api/identity/staffs/" + id, null).getBody();
        // actorType is not in the request body. The server sets it to STAFF.
        assertThat(staff).containsEntry("username", username).containsEntry("phone", "03-1234").containsEntry("actorType", "STAFF");

        // The fetched map is sent back as the update body, so every required field is present and
        // only positionCode changes. The GET that follows proves the change was stored, not just
        // echoed.
        staff.put("positionCode", "PENGARAH");
        assertThat(call(admin, HttpMethod.PUT, "/api/identity/staffs/" + id, staff).getBody()).containsEntry("positionCode", "PENGARAH");
        assertThat(call(admin, HttpMethod.GET, "/api/identity/staffs/" + id, null).getBody()).containsEntry("positionCode", "PENGARAH");

        assertThat(call(admin, HttpMethod.DELETE, "/api/identity/staffs/" + id, null).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(call(admin, HttpMethod.GET, "/api/identity/staffs/" + id, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void staffWithAMissingFieldOrAnUnknownUserIsRefused() {
        HttpHeaders admin = admin();
        String username = unique("staffer");
        createUser(admin, username);
        Map<String, Object> body = staff(username);
        // With phone missing the create is refused with 400. With phone restored and an unknown
        // username it is refused with 404.
        body.remove("phone");

        assertThat(call(admin, HttpMethod.POST, "/api/identity/staffs", body).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        body.put("phone", "03-1234");
        body.put("username", unique("nobody"));
        assertThat(call(admin, HttpMethod.POST, "/api/identity/staffs", body).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // identityNo stays the same across both refused attempts, so this one check shows that
        // neither of them stored a staff record.
        assertThat(get(admin, "/api/identity/staffs")).extracting("identityNo").doesNotContain(body.get("identityNo"));
    }

    /** A staff body with every field that ActorEntity and StaffEntity require. */
    private static Map<String, Object> staff(String username) {
        // The body is copied into a HashMap because the Map.of result cannot be changed and the
        // tests remove and put fields. Map.of accepts at most ten pairs, so the eleven fields are
        // split 7 + 4 across two calls.
        Map<String, Object> body = new HashMap<>(Map.of("identityNo", unique("ic"), "name", "Staff", "email", "staff@example.com",
                "phone", "03-1234", "address1", "Jalan 1", "postcode", "50000", "username", username));
        body.putAll(Map.of("nricNo", "800101-14-5555", "positionCode", "PEGAWAI", "positionName", "Pegawai", "positionGrade", 41));
        return body;
    }

    private void addMember(HttpHeaders admin, Number group, Number principal) {
        assertThat(call(admin, HttpMethod.POST, "/api/identity/groups/" + group + "/group-members", Map.of("id", principal))
                .getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    /**
     * Reads the list body of a GET as raw maps, sending the given headers.
     */
    private List get(HttpHeaders admin, String path) {
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(admin), List.class).getBody();
    }
}
