package my.com.calvono.rebana.subscription.business.service;

import java.util.OptionalLong;
import java.util.Set;

import my.com.calvono.rebana.subscription.domain.SubscriptionSnapshot;

/** Answers "is this feature/module allowed by the current subscription?". */
public interface FeatureGate {

    /** Whether {@code featureId} is enabled by the current subscription. */
    boolean hasFeature(String featureId);

    /** Throwing variant — throws {@link FeatureNotLicensedException} when not enabled. */
    void require(String featureId);

    /** All enabled features/modules. */
    Set<String> features();

    /** Full subscription snapshot (licensee, plan, lifecycle status, expiry). */
    SubscriptionSnapshot info();

    /** The raw value of a usage limit, or empty when that limit isn't set. */
    OptionalLong limit(String key);
}
