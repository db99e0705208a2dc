package my.com.calvono.rebana.identity.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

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

        assertThat(get(admin, "/api/identity/groups/" + clerks + "/group-members")).hasSize(2);
        assertThat(get(admin, "/api/identity/users/" + aliceName + "/groups")).hasSize(2);
    }

    @Test
    void unknownPrincipalIsNotFound() {
        assertThat(rest.exchange("/api/identity/principals/" + unique("nobody"), HttpMethod.GET,
                new HttpEntity<>(admin()), String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    private Number createUser(HttpHeaders admin, String name) {
        return (Number) rest.exchange("/api/identity/users", HttpMethod.POST,
                new HttpEntity<>(Map.of("name", name, "realName", name, "password", "pw"), admin), Map.class)
                .getBody().get("id");
    }

    private Number createGroup(HttpHeaders admin, String name) {
        return (Number) rest.exchange("/api/identity/groups", HttpMethod.POST,
                new HttpEntity<>(Map.of("name", name), admin), Map.class).getBody().get("id");
    }

    private void addMember(HttpHeaders admin, Number group, Number principal) {
        assertThat(rest.exchange("/api/identity/groups/" + group + "/group-members", HttpMethod.POST,
                new HttpEntity<>(Map.of("id", principal), admin), Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    private List get(HttpHeaders admin, String path) {
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(admin), List.class).getBody();
    }
}
