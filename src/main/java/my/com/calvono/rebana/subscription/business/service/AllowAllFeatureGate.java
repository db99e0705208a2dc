/*
 * Implements the gate so that every check passes: hasFeature is always true, require never throws,
 * no limit is ever set, and the feature set is the single wildcard entry "*", which info() reuses
 * in a snapshot whose other fields are all null.
 */
package my.com.calvono.rebana.subscription.business.service;

import java.util.OptionalLong;
import java.util.Set;

import my.com.calvono.rebana.subscription.domain.SubscriptionSnapshot;

/**
 * Gate that allows every module and feature and reports no limits.
 */
public class AllowAllFeatureGate implements FeatureGate {

    @Override
    public boolean hasFeature(String featureId) {
        return true;
    }

    @Override
    public void require(String featureId) {
        // Allow-all: never throws.
    }

    @Override
    public Set<String> features() {
        return Set.of("*");
    }

    @Override
    public SubscriptionSnapshot info() {
        // Status is passed as null, so callers see no lifecycle status from this gate.
        return new SubscriptionSnapshot(null, null, null, features(), null, null, null);
    }

    @Override
    public OptionalLong limit(String key) {
        return OptionalLong.empty();
    }
}
