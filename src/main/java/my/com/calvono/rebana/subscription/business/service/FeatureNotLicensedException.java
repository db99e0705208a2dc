package my.com.calvono.rebana.subscription.business.service;

/**
 * Thrown by {@link FeatureGate#require(String)} when the current subscription does not enable the
 * feature.
 */
public class FeatureNotLicensedException extends RuntimeException {

    public FeatureNotLicensedException(String featureId) {
        // The message names the feature, e.g. "Feature not licensed: workflow".
        super("Feature not licensed: " + featureId);
    }
}
