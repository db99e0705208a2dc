/*
 * With the subscription module left disabled, the clerk reads a DISABLED status that grants every
 * feature as "*", with no licensee and no expiry. A reload by an administrator is answered 400
 * with a message giving the reason. A reload by the clerk is refused with 403, and one with no
 * credentials at all gets 401.
 */
package my.com.calvono.rebana.subscription.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The module is disabled by default: AllowAllFeatureGate is the gate.
 */
@SuppressWarnings("rawtypes")
class SubscriptionControllerTest extends ExampleHostTest {

    @Test
    void disabledModuleShowsTheAllowAllGateAndHasNothingToReload() {
        ResponseEntity<Map> info = call(clerk(), HttpMethod.GET, "/api/subscription", null);
        assertThat(info.getStatusCode()).isEqualTo(HttpStatus.OK);
        // containsEntry with null requires each key to be present with a null value, not left out
        // of the body.
        assertThat(info.getBody()).containsEntry("status", "DISABLED").containsEntry("features", List.of("*"))
                .containsEntry("licensee", null).containsEntry("expiresAt", null);

        ResponseEntity<Map> reload = call(admin(), HttpMethod.POST, "/api/subscription/reload", null);
        // An administrator is allowed to call reload, but it is still 400, because a disabled
        // module has nothing to reload.
        assertThat(reload.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(reload.getBody()).containsEntry("error",
                "Subscription module is disabled (rebana.subscription.enabled=false) — nothing to reload");

        // Only administrators may reload: the others are refused before the controller runs.
        ResponseEntity<Map> refused = call(clerk(), HttpMethod.POST, "/api/subscription/reload", null);
        // The clerk is authenticated but not an administrator, so the refusal is 403 with a
        // generic error body.
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(refused.getBody()).containsEntry("error", "Forbidden");
        // Empty headers carry no credentials, which gives 401 rather than 403.
        assertThat(call(new HttpHeaders(), HttpMethod.POST, "/api/subscription/reload", null).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
