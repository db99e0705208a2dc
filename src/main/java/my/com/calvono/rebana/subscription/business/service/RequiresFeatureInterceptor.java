package my.com.calvono.rebana.subscription.business.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import my.com.calvono.rebana.subscription.domain.RequiresFeature;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.MediaType;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Enforces {@link RequiresFeature} at the back-end boundary and degrades gracefully when the
 * feature is not licensed: it short-circuits the request with a structured {@code 403
 * FEATURE_NOT_LICENSED}, so the request never reaches the controller.
 *
 * <p>Honors a class-level {@link RequiresFeature} as a default for all its handler methods; a
 * method-level annotation overrides it. Emits a {@code rebana.subscription} denial Observation.
 */
public class RequiresFeatureInterceptor implements HandlerInterceptor {

    private final FeatureGate featureGate;
    private final ObjectMapper objectMapper;
    private final ObservationRegistry observationRegistry;

    public RequiresFeatureInterceptor(FeatureGate featureGate, ObjectMapper objectMapper,
                                      ObjectProvider<ObservationRegistry> observationRegistry) {
        this.featureGate = featureGate;
        this.objectMapper = objectMapper;
        // Falls back to a no-op registry so the interceptor works without observation configured.
        this.observationRegistry = observationRegistry.getIfAvailable(() -> ObservationRegistry.NOOP);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        if (!(handler instanceof HandlerMethod handlerMethod)) {
            return true; // static resources and non-method handlers are always allowed
        }

        // The method annotation is checked first and fully replaces a class-level one; the two are
        // never combined.
        RequiresFeature annotation = handlerMethod.getMethodAnnotation(RequiresFeature.class);
        if (annotation == null) {
            annotation = handlerMethod.getBeanType().getAnnotation(RequiresFeature.class);
        }
        if (annotation == null || featureGate.hasFeature(annotation.value())) {
            return true;
        }

        // Reached only when an annotation exists and the gate denies its feature.
        String feature = annotation.value();
        // Record the denial so hits on a guarded endpoint whose feature is off are visible.
        Observation.createNotStarted("rebana.subscription", observationRegistry)
                .lowCardinalityKeyValue("feature", feature)
                .lowCardinalityKeyValue("outcome", "denied")
                .observe(() -> { });

        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        objectMapper.writeValue(response.getWriter(),
                Map.of("code", "FEATURE_NOT_LICENSED", "feature", feature));
        // False stops the chain, so the controller never runs and the JSON 403 written above is
        // the full response.
        return false;
    }
}
