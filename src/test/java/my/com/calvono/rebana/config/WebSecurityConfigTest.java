package my.com.calvono.rebana.config;

import static org.assertj.core.api.Assertions.assertThat;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class WebSecurityConfigTest extends ExampleHostTest {

    @Test
    void administratorOnlyMethodRefusesOthers() {
        assertThat(rest.exchange("/api/example/administration", HttpMethod.GET, new HttpEntity<>(admin()), String.class)
                .getBody()).isEqualTo("administration");
        // GlobalExceptionHandler answers an AccessDeniedException with 400.
        assertThat(rest.exchange("/api/example/administration", HttpMethod.GET, new HttpEntity<>(clerk()), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rest.getForEntity("/api/example/administration", String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
