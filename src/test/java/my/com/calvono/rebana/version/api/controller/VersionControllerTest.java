/*
 * Calls the version endpoint without any login headers and checks every field of the answer. The
 * OK status shows the endpoint needs no authentication. The displayVersion value combines
 * backendVersion and buildNumber, and the empty profiles list shows no profile is active.
 */
package my.com.calvono.rebana.version.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SuppressWarnings("rawtypes")
class VersionControllerTest extends ExampleHostTest {

    @Test
    void versionIsPublic() {
        // No admin headers are sent, unlike the other controller tests.
        ResponseEntity<Map> version = rest.getForEntity("/api/version", Map.class);
        assertThat(version.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(version.getBody()).containsEntry("application", "rebana-example")
                .containsEntry("frontendVersion", "2.4.0")
                .containsEntry("backendVersion", "1.7.2")
                .containsEntry("buildNumber", "318")
                .containsEntry("displayVersion", "1.7.2 (build 318)")
                .containsEntry("profiles", List.of());
        // The tests run from target/classes, which holds no pom.properties; only the packaged jar does.
        assertThat(version.getBody().get("starterVersion")).isNull();
    }
}
