package my.com.calvono.rebana.subscription.business.service;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.OptionalLong;
import java.util.Set;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.subscription.domain.License;
import my.com.calvono.rebana.subscription.domain.LicenseStatus;
import my.com.calvono.rebana.subscription.domain.SubscriptionSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link FeatureGate} backed by a local, signed license JWT, verified offline against a public
 * key. Runtime feature checks never call the network.
 */
public class LicenseFeatureGate implements FeatureGate {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseFeatureGate.class);

    /** The Starter-tier modules, which stay open regardless of the license unless starter modules
     *  are configured to be gated. */
    private static final Set<String> STARTER_FEATURE_IDS = Set.of("backup", "report.advanced", "workflow");

    private final LicenseLoader loader;
    private final RebanaProperties properties;
    private final ObservationRegistry observationRegistry;

    /** Swapped atomically on reload / watcher-triggered reload; readers see a consistent License. */
    private volatile License license;

    public LicenseFeatureGate(LicenseLoader loader, RebanaProperties properties, ObservationRegistry observationRegistry) {
        this.loader = loader;
        this.properties = properties;
        this.observationRegistry = observationRegistry;
        // Runs during construction: a missing or invalid license throws here and the gate bean is
        // never created.
        this.license = loadObserved();
        LOG.info("License loaded — licensee={}, plan={}, status={}, expiresAt={}",
                license.licensee(), license.plan(), currentStatus(), license.expiresAt());
    }

    @Override
    public boolean hasFeature(String featureId) {
        License current = license;
        // A fully expired license gates licensed modules off. GRACE is deliberately NOT here:
        // features keep working through the grace window.
        if (currentStatus(current) == LicenseStatus.EXPIRED) return false;
        if (current.hasFeature(featureId)) return true;
        // Starter-tier fallback: this only *adds* access, never revokes the license's grant.
        return !properties.getSubscription().isGateStarterModules() && STARTER_FEATURE_IDS.contains(featureId);
    }

    @Override
    public void require(String featureId) {
        if (!hasFeature(featureId)) {
            throw new FeatureNotLicensedException(featureId);
        }
    }

    @Override
    public Set<String> features() {
        // Reports only the license's grant; starter modules opened by the fallback in hasFeature
        // are not listed.
        return license.features();
    }

    @Override
    public SubscriptionSnapshot info() {
        License current = license;
        return new SubscriptionSnapshot(current.licensee(), current.name(), current.plan(), current.features(),
                current.issuedAt(), current.expiresAt(), currentStatus(current));
    }

    @Override
    public OptionalLong limit(String key) {
        Long value = license.limits().get(key);
        return value == null ? OptionalLong.empty() : OptionalLong.of(value);
    }

    /** Re-reads, verifies and swaps the license in. Also triggered by the
     *  {@link LicenseFileWatcher}. Throws {@link SubscriptionException} (keeping the old license)
     *  if the new file fails verification. */
    public void reload() {
        // If loading throws, the assignment never happens and the previous license stays in place.
        this.license = loadObserved();
        LOG.info("License reloaded — licensee={}, plan={}, status={}, expiresAt={}",
                license.licensee(), license.plan(), currentStatus(), license.expiresAt());
    }

    /** The current lifecycle status (VALID/GRACE/EXPIRED). */
    public LicenseStatus currentStatus() {
        return currentStatus(license);
    }

    /**
     * Status comes from the clock at call time, never cached. Example: expiry at noon on day 10
     * with 3 grace days gives VALID before then, GRACE until noon on day 13, EXPIRED from then on.
     * Zero grace days goes straight from VALID to EXPIRED.
     */
    private LicenseStatus currentStatus(License current) {
        Instant now = Instant.now();
        Instant expiresAt = current.expiresAt();
        if (now.isBefore(expiresAt)) {
            return LicenseStatus.VALID;
        }
        int graceDays = properties.getSubscription().getExpiryGraceDays();
        Instant graceEnd = expiresAt.plus(graceDays, ChronoUnit.DAYS);
        return now.isBefore(graceEnd) ? LicenseStatus.GRACE : LicenseStatus.EXPIRED;
    }

    /**
     * Loads the license and emits the validation Observation: a low-cardinality {@code outcome}
     * (the lifecycle status, or {@code invalid} on failure) and the {@code plan}. The licensee
     * ({@code sub}) is deliberately NOT a tag — it is a high-cardinality unique identifier.
     */
    private License loadObserved() {
        Observation observation = Observation.createNotStarted("rebana.subscription", observationRegistry);
        observation.start();
        try {
            License fresh = loader.load();
            // Outcome here is the status of the freshly loaded license, so an expired but
            // authentic file is tagged expired, not invalid.
            observation.lowCardinalityKeyValue("outcome", currentStatus(fresh).name().toLowerCase());
            observation.lowCardinalityKeyValue("plan", fresh.plan() == null ? "unknown" : fresh.plan());
            return fresh;
        } catch (RuntimeException e) {
            observation.lowCardinalityKeyValue("outcome", "invalid");
            observation.lowCardinalityKeyValue("plan", "unknown");
            observation.error(e);
            // Rethrown after tagging so callers still see the failure; finally stops the
            // observation on both paths.
            throw e;
        } finally {
            observation.stop();
        }
    }
}
