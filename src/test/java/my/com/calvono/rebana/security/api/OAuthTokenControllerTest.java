/*
 * Exercises the /oauth/token endpoint and bearer access to the API. The inherited token helper
 * posts a user's credentials. tokenAs builds the form by hand so the client's basic credentials
 * can be varied, and me sends a token as the access_token query parameter. The tests cover a valid
 * token opening the API, refused credentials and clients, tampered and expired tokens, and login
 * by a user created through the API.
 */
package my.com.calvono.rebana.security.api;

import static org.assertj.core.api.Assertions.assertThat;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SuppressWarnings("rawtypes")
class OAuthTokenControllerTest extends ExampleHostTest {

    @Test
    void tokenOpensTheApiAndIsRequiredForIt() {
        ResponseEntity<Map> token = token("admin", "admin");
        assertThat(token.getStatusCode()).isEqualTo(HttpStatus.OK);
        // A successful token response carries token_type "Bearer" along with access_token and
        // expires_in.
        assertThat(token.getBody()).containsEntry("token_type", "Bearer").containsKeys("access_token", "expires_in");

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth((String) token.getBody().get("access_token"));
        ResponseEntity<Map> me = rest.exchange("/api/identity/authenticated-user", HttpMethod.GET,
                new HttpEntity<>(headers), Map.class);
        assertThat(me.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(me.getBody()).containsEntry("username", "admin").containsEntry("realName", "Administrator");

        // The same request without a token is refused with 401.
        assertThat(rest.getForEntity("/api/identity/authenticated-user", String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    /**
     * This is the application's own signing secret. The test reads it so it can sign an expired
     * token that is otherwise valid.
     */
    @Value("${rebana.security.jwt-secret}")
    private String jwtSecret;

    @Test
    void refusalsOfTheTokenEndpoint() {
        assertThat(token("admin", "wrong").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // An unknown name is answered as a wrong password is, so names can't be told apart.
        assertThat(token(unique("nobody"), "admin").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // With no client credentials the answer is 401. A different client id with the same secret
        // is refused with 403.
        assertThat(tokenAs(null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(tokenAs("other-client").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void tokenWorksAsQueryParameterButNotTamperedOrExpired() {
        String token = (String) token("admin", "admin").getBody().get("access_token");
        assertThat(me(token).getStatusCode()).isEqualTo(HttpStatus.OK);

        // A changed signature character no longer verifies.
        int at = token.lastIndexOf('.') + 5;
        // at is the fifth character of the signature segment, after the last '.'. Swapping it
        // between 'A' and 'B' always changes it, and an inner character avoids the final base64url
        // one, whose spare low bits may not change the decoded signature.
        String tampered = token.substring(0, at) + (token.charAt(at) == 'A' ? 'B' : 'A') + token.substring(at + 1);
        assertThat(me(tampered).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        // Signed with the real key, issued two minutes ago and expired one minute ago. The
        // signature verifies, so the 401 comes from the expiry alone.
        String expired = Jwts.builder().subject("admin")
                .issuedAt(new Date(System.currentTimeMillis() - 120_000))
                .expiration(new Date(System.currentTimeMillis() - 60_000))
                .signWith(Keys.hmacShaKeyFor(jwtSecret.getBytes(StandardCharsets.UTF_8)))
                .compact();
        assertThat(me(expired).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    private ResponseEntity<String> me(String token) {
        return rest.getForEntity("/api/identity/authenticated-user?access_token=" + token, String.class);
    }

    private ResponseEntity<String> tokenAs(String client) {
        HttpHeaders headers = new HttpHeaders();
        if (client != null) {
            headers.setBasicAuth(client, "rebana-secret");
        }
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", "admin");
        form.add("password", "admin");
        // The password grant form for admin/admin, so only the client credentials differ between
        // calls.
        form.add("grant_type", "password");
        return rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), String.class);
    }

    @Test
    void userCreatedThroughTheApiCanLogIn() {
        String name = unique("user");
        // The create's status is not asserted. The successful login below proves the user was
        // created with password "secret".
        rest.exchange("/api/identity/users", HttpMethod.POST,
                new HttpEntity<>(Map.of("name", name, "realName", "New User", "password", "secret"), admin()), Map.class);

        assertThat(token(name, "secret").getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
