package my.com.calvono.rebana.security.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SuppressWarnings("rawtypes")
class OAuthTokenControllerTest extends ExampleHostTest {

    @Test
    void tokenOpensTheApiAndIsRequiredForIt() {
        ResponseEntity<Map> token = token("admin", "admin");
        assertThat(token.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(token.getBody()).containsEntry("token_type", "Bearer");

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth((String) token.getBody().get("access_token"));
        ResponseEntity<Map> me = rest.exchange("/api/identity/authenticated-user", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        assertThat(me.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(me.getBody()).containsEntry("username", "admin").containsEntry("realName", "Administrator");

        assertThat(rest.getForEntity("/api/identity/authenticated-user", String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThat(token("admin", "wrong").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void userCreatedThroughTheApiCanLogIn() {
        String name = unique("user");
        rest.exchange("/api/identity/users", HttpMethod.POST,
                new HttpEntity<>(Map.of("name", name, "realName", "New User", "password", "secret"), admin()), Map.class);

        assertThat(token(name, "secret").getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
