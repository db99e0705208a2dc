package my.com.calvono.rebana.subscription.business.service;

import java.time.Duration;

import my.com.calvono.rebana.subscription.domain.LicenseStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Checks the loaded license's status once a day while the app is up and logs a warning during
 * the grace window and after expiry.
 */
public class LicenseExpirySweeper implements SmartLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseExpirySweeper.class);
    private static final Duration PERIOD = Duration.ofDays(1);

    private final LicenseFeatureGate gate;
    private volatile boolean running;
    private ThreadPoolTaskScheduler scheduler;

    public LicenseExpirySweeper(LicenseFeatureGate gate) {
        this.gate = gate;
    }

    @Override
    public void start() {
        // A fresh scheduler each start, so a stop followed by start works; stop nulls the field to
        // release it.
        scheduler = new ThreadPoolTaskScheduler();
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("rebana-subscription-");
        scheduler.initialize();
        // The first run fires right after scheduling, then every 24 hours; scheduleAtFixedRate
        // with a Duration adds no initial delay.
        scheduler.scheduleAtFixedRate(this::sweep, PERIOD);
        running = true;
    }

    /** One pass: during the grace window licensed features still work, but renewal is urgent —
     *  warn loudly. Expired means features are now disabled. */
    private void sweep() {
        // Status is recomputed from the clock on each pass, so a license crossing into grace or
        // expiry is noticed within a day with no reload.
        LicenseStatus status = gate.currentStatus();
        if (status == LicenseStatus.GRACE) {
            LOG.warn("License is in its expiry grace window — renew before the grace period ends, "
                    + "licensed features will stop working once it does. Current status: {}", status);
        } else if (status == LicenseStatus.EXPIRED) {
            LOG.warn("License has expired — licensed features are disabled. "
                    + "Renew and POST /api/subscription/reload.");
        }
    }

    @Override
    public void stop() {
        // Guard for stop being called without a prior start.
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
