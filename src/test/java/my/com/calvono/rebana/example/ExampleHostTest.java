package my.com.calvono.rebana.example;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Base of the tests that start the example host against PostgreSQL (ddl-auto=validate) and call
 * it over HTTP with its seed: the client rebana-client and the administrator admin.
 */
@SpringBootTest(classes = RebanaExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ExampleHostTest {

    @Autowired
    protected TestRestTemplate rest;

    /**
     * Signs in with the password grant as the seeded client over HTTP Basic. The whole answer is
     * returned so tests can check a refusal.
     */
    @SuppressWarnings("rawtypes")
    protected ResponseEntity<Map> token(String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth("rebana-client", "rebana-secret");
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", username);
        form.add("password", password);
        form.add("grant_type", "password");
        return rest.postForEntity("/oauth/token", new HttpEntity<>(form, headers), Map.class);
    }

    /** Headers of a JSON request made as the seeded administrator. */
    protected HttpHeaders admin() {
        return bearer("admin", "admin");
    }

    /** Headers of a JSON request made as the seeded clerk, who is no administrator. */
    protected HttpHeaders clerk() {
        return bearer("clerk", "clerk");
    }

    protected HttpHeaders bearer(String username, String password) {
        HttpHeaders headers = new HttpHeaders();
        // Each call signs in afresh, so two calls to admin() fetch two tokens.
        headers.setBearerAuth((String) token(username, password).getBody().get("access_token"));
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }

    /** Calls the host with a body (or none) and reads the answer's body as the given type. */
    protected <T> T call(HttpMethod method, String path, Object body, HttpHeaders headers, Class<T> type) {
        // TestRestTemplate does not throw on error statuses, so the body is read whatever the
        // status.
        return rest.exchange(path, method, new HttpEntity<>(body, headers), type).getBody();
    }

    /** Calls the host with a body (or none) and returns the whole answer, read as a JSON object. */
    @SuppressWarnings("rawtypes")
    protected ResponseEntity<Map> call(HttpHeaders headers, HttpMethod method, String path, Object body) {
        return rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class);
    }

    /** Creates a user with the password "pw" through the API and returns its id. */
    protected Number createUser(HttpHeaders admin, String name) {
        // A refused request carries no id, so this yields null, or fails on a missing body, rather
        // than raising an HTTP error.
        return (Number) call(admin, HttpMethod.POST, "/api/identity/users",
                Map.of("name", name, "realName", name, "password", "pw")).getBody().get("id");
    }

    /** Creates a group through the API (which upper-cases its name) and returns its id. */
    protected Number createGroup(HttpHeaders admin, String name) {
        return (Number) call(admin, HttpMethod.POST, "/api/identity/groups", Map.of("name", name)).getBody().get("id");
    }

    /** A name no earlier run has used, as the database outlives the runs. */
    protected static String unique(String prefix) {
        // Base 36 keeps the suffix short, e.g. 1000000 becomes "lfls". nanoTime may be negative,
        // which puts a minus sign in the name.
        return prefix + Long.toString(System.nanoTime(), 36);
    }
}
