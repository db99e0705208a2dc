/*
 * Runs discovery work on a two-thread scheduler created in start and shut down in stop. The
 * configured mode decides which tasks run: any mode other than SEEDS sends beacon announcements,
 * and any mode other than MULTICAST does a one-shot seed handshake followed by periodic gossip.
 * Sweeping of registry peers and signer nonces runs in every mode. Each task goes through safe, so
 * an exception is logged instead of ending that task's later runs.
 */
package my.com.calvono.rebana.discovery.business.service;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ThreadLocalRandom;

import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Drives the periodic discovery loops: seed handshake and gossip (IP mode), beacon announce
 * (multicast mode), and peer/nonce expiry sweeping. Started once at boot; cancelled on shutdown.
 * Cadences come from {@link RebanaProperties.Discovery}.
 */
public class DiscoveryScheduler implements SmartLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryScheduler.class);

    private final RebanaProperties properties;
    private final DiscoveryService discoveryService;
    private final MulticastBeaconService beaconService;
    private final PeerRegistry registry;
    private final DiscoverySigner signer;
    /**
     * Null before start and after stop.
     */
    private ThreadPoolTaskScheduler scheduler;
    /**
     * Volatile because lifecycle callers may read it from a different thread than the one that
     * called start.
     */
    private volatile boolean running;

    public DiscoveryScheduler(
        RebanaProperties properties,
        DiscoveryService discoveryService,
        MulticastBeaconService beaconService,
        PeerRegistry registry,
        DiscoverySigner signer) {
        this.properties = properties;
        this.discoveryService = discoveryService;
        this.beaconService = beaconService;
        this.registry = registry;
        this.signer = signer;
    }

    @Override
    public void start() {
        final RebanaProperties.Discovery cfg = properties.getDiscovery();

        scheduler = new ThreadPoolTaskScheduler();
        // Two threads serve all scheduled tasks, so while two are running a third waits.
        scheduler.setPoolSize(2);
        scheduler.setThreadNamePrefix("rebana-discovery-");
        scheduler.initialize();

        // One random delay from 0 to 1999 ms shared by the first announce and the seed handshake,
        // so nodes booted together do not all send at the same instant.
        final long jitterMs = ThreadLocalRandom.current().nextLong(0, 2000);
        final Instant now = Instant.now();

        if (cfg.getMode() != RebanaProperties.Discovery.Mode.SEEDS) {
            // Fixed delay: each interval is counted from the end of the previous announce.
            scheduler.scheduleWithFixedDelay(
                () -> safe(() -> beaconService.sendAnnounce(false)),
                now.plusMillis(jitterMs),
                Duration.ofSeconds(cfg.getAnnounceIntervalSeconds()));
        }

        if (cfg.getMode() != RebanaProperties.Discovery.Mode.MULTICAST) {
            // one-shot handshake burst to seeds, then periodic gossip
            scheduler.schedule(
                () -> safe(discoveryService::handshakeSeeds),
                now.plusMillis(jitterMs));

            // The first gossip round waits a full interval after start instead of running
            // alongside the seed handshake.
            scheduler.scheduleWithFixedDelay(
                () -> safe(discoveryService::gossipTick),
                now.plusSeconds(cfg.getGossipIntervalSeconds()),
                Duration.ofSeconds(cfg.getGossipIntervalSeconds()));
        }

        // Half the peer TTL with a floor of 10 seconds; for example a TTL of 60 gives 30, while a
        // TTL of 8 gives 4, which rises to 10.
        final long sweepEverySeconds = Math.max(10, cfg.getPeerTtlSeconds() / 2);
        scheduler.scheduleWithFixedDelay(
            () -> safe(() -> {
                registry.sweep();
                signer.sweepNonces();
            }),
            now.plusSeconds(sweepEverySeconds),
            Duration.ofSeconds(sweepEverySeconds));

        running = true;
    }

    /**
     * Catching here matters because a periodic task that throws would otherwise be silently
     * stopped by the executor; Errors still propagate.
     */
    private void safe(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            LOG.warn("[Discovery] Scheduled task failed: {}", e.getMessage(), e);
        }
    }

    @Override
    public void stop() {
        if (scheduler != null) {
            // The reference is cleared so that a later start builds a fresh scheduler.
            scheduler.shutdown();
            scheduler = null;
        }
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getPhase() {
        // Phase 1 among SmartLifecycle beans: started after lower phases and stopped before them.
        return 1;
    }
}
