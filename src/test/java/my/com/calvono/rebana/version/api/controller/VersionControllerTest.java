package my.com.calvono.rebana.version.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SuppressWarnings("rawtypes")
class VersionControllerTest extends ExampleHostTest {

    @Test
    void versionIsPublic() {
        ResponseEntity<Map> version = rest.getForEntity("/api/version", Map.class);
        assertThat(version.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(version.getBody()).containsEntry("application", "rebana-example");
    }
}
