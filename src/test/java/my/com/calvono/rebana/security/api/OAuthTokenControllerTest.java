package my.com.calvono.rebana.security.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import my.com.calvono.rebana.example.RebanaExampleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Starts the example host against PostgreSQL (ddl-auto=validate) and logs in with its seed.
 */
@SpringBootTest(classes = RebanaExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OAuthTokenControllerTest {

    @Autowired
    private TestRestTemplate rest;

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

    private ResponseEntity<Map> token(String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("rebana-client", "rebana-secret");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", username);
        form.add("password", password);
        form.add("grant_type", "password");
        return rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
    }
}
