/*
 * Holds a license's claims as an immutable record and answers feature checks, where the wildcard
 * entry grants every feature.
 */
package my.com.calvono.rebana.subscription.domain;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

public record License(
        String licensee,
        String name,
        String plan,
        Set<String> features,
        String jti,
        Instant issuedAt,
        Instant expiresAt,
        Map<String, Long> limits) {

    public static final String WILDCARD_FEATURE = "*";

    public boolean hasFeature(String featureId) {
        // The wildcard is tested first, so a set holding "*" passes any id, even one never listed.
        return this.features.contains(WILDCARD_FEATURE) || this.features.contains(featureId);
    }
}
