package my.com.calvono.rebana.subscription.api.controller;

import java.util.Map;

import my.com.calvono.rebana.subscription.api.vo.SubscriptionInfoVO;
import my.com.calvono.rebana.subscription.business.service.FeatureGate;
import my.com.calvono.rebana.subscription.business.service.LicenseFeatureGate;
import my.com.calvono.rebana.subscription.business.service.SubscriptionException;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Subscription REST endpoint — {@code GET /api/subscription}. Returns metadata about the
 * signed licence.
 * <p>
 * {@code POST /api/subscription/reload} makes {@link LicenseFeatureGate} re-read the signed
 * licence and returns the refreshed licence metadata. When no {@link LicenseFeatureGate} is
 * available the request is answered with 400 because there is nothing to reload. Admin role required.
 */
@RestController
@RequestMapping("/api/subscription")
public class SubscriptionController {

    /**
     * Read-only gate used for GET; it may be a different bean from the optional LicenseFeatureGate
     * below.
     */
    private final FeatureGate featureGate;
    private final ObjectProvider<LicenseFeatureGate> licenseFeatureGate;
    private final SubscriptionTransformer transformer;

    public SubscriptionController(FeatureGate featureGate,
                                  ObjectProvider<LicenseFeatureGate> licenseFeatureGate,
                                  SubscriptionTransformer transformer) {
        this.featureGate = featureGate;
        this.licenseFeatureGate = licenseFeatureGate;
        this.transformer = transformer;
    }


    /**
     * Returns licence metadata of the current licence.
     *
     * @return the current {@link SubscriptionInfoVO}
     */
    @GetMapping
    public SubscriptionInfoVO info() {
        return transformer.toVo(featureGate.info());
    }


    /**
     * Reloads the licence through {@link LicenseFeatureGate}.
     * <p>
     * When that bean isn't available, a {@link SubscriptionException} is thrown,
     * which is answered with 400.
     *
     * @return the refreshed {@link SubscriptionInfoVO}
     */
    @PostMapping("/reload")
    @PreAuthorize("hasRole('ADMINISTRATOR')")
    public SubscriptionInfoVO reload() {
        // getIfAvailable returns null rather than failing when no LicenseFeatureGate bean exists,
        // which is why the null check follows.
        LicenseFeatureGate gate = licenseFeatureGate.getIfAvailable();
        if (gate == null) {
            // Thrown here so the local handler turns it into a 400 instead of a server error.
            throw new SubscriptionException(
                    "Subscription module is disabled (rebana.subscription.enabled=false) — nothing to reload");
        }
        // Reload must finish before info() is read, or the response would show the previous
        // licence.
        gate.reload();
        // Reads info from the reloaded gate itself, not the injected FeatureGate, so the response
        // reflects this reload.
        return transformer.toVo(gate.info());
    }


    /**
     * Catches {@link SubscriptionException} and returns a 400 carrying the exception message as {@code error}.
     */
    @ExceptionHandler(SubscriptionException.class)
    public ResponseEntity<Map<String, String>> onInvalidLicense(SubscriptionException e) {
        // Map.of rejects null values, so an exception with a null message would make this handler
        // itself throw.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(Map.of("error", e.getMessage()));
    }

}
