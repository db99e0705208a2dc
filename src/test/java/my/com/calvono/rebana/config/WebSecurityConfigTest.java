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
        // A unique export id, so the service never finds it and the administrator gets 404.
        String path = "/api/backup/exports/" + unique("none") + "/run";
        // The administrator passes the check and reaches the service, which knows no such export.
        assertThat(rest.exchange(path, HttpMethod.POST, new HttpEntity<>(admin()), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // GlobalExceptionHandler leaves an AccessDeniedException to Spring Security, which answers 403.
        assertThat(rest.exchange(path, HttpMethod.POST, new HttpEntity<>(clerk()), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // No credentials at all is answered 401, before any role is looked at.
        assertThat(rest.postForEntity(path, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
