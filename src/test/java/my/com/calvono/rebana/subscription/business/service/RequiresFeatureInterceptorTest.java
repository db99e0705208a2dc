package my.com.calvono.rebana.subscription.business.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * With a gate that grants nothing, handlers marked @RequiresFeature are answered 403 and never
 * run; unmarked ones go through. The default gate lets them through (WorkflowControllerTest).
 */
@Import(RequiresFeatureInterceptorTest.RefusingGate.class)
@SuppressWarnings("rawtypes")
class RequiresFeatureInterceptorTest extends ExampleHostTest {

    /**
     * The test's own gate: a mock, whose hasFeature answers false. It is no licence.
     */
    @TestConfiguration
    static class RefusingGate {
        @Bean
        FeatureGate refusingFeatureGate() {
            // A Mockito mock answers false to every boolean method, so hasFeature refuses every
            // feature.
            return Mockito.mock(FeatureGate.class);
        }
    }

    @Test
    void featureTheGateRefusesIsAnswered403() {
        // The administrator is refused too: the gate does not look at roles.
        ResponseEntity<Map> refused = rest.exchange("/api/workflow/routers", HttpMethod.GET,
                new HttpEntity<>(admin()), Map.class);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // The body carries only the code and the feature named on the refused handler.
        assertThat(refused.getBody()).isEqualTo(Map.of("code", "FEATURE_NOT_LICENSED", "feature", "workflow"));
        assertThat(rest.exchange("/api/backup/exports", HttpMethod.GET, new HttpEntity<>(admin()), Map.class)
                .getBody()).isEqualTo(Map.of("code", "FEATURE_NOT_LICENSED", "feature", "backup"));

        // An unmarked handler answers 200 under the same gate.
        assertThat(rest.exchange("/api/identity/principals/clerk", HttpMethod.GET, new HttpEntity<>(admin()),
                Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
