/*
 * Immutable view of a license's details without its jti and limits, paired with a LicenseStatus.
 */
package my.com.calvono.rebana.subscription.domain;

import java.time.Instant;
import java.util.Set;

public record SubscriptionSnapshot(
        String licensee,
        String name,
        String plan,
        Set<String> features,
        Instant issuedAt,
        Instant expiresAt,
        LicenseStatus status) {
}
