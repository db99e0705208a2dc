/*
 * Runs one daemon thread that blocks on a WatchService registered for create and modify events in
 * the license file's parent directory, and calls LicenseFeatureGate.reload whenever a batch of
 * events names the license file. The running flag is shared between the lifecycle methods and the
 * loop: stop clears it and closes the watch service, which wakes a blocked take() so the loop
 * ends. If registration fails, the component still reports running, but the license only changes
 * through explicit reloads.
 */
package my.com.calvono.rebana.subscription.business.service;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * Watches the license file's directory and hot-reloads the {@link LicenseFeatureGate} when the
 * file changes (e.g. a fresh license renewal dropped in place).
 *
 * <p>Best-effort by design: a failed reload is logged and the previous license stays active.
 */
public class LicenseFileWatcher implements SmartLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseFileWatcher.class);

    private final LicenseFeatureGate gate;
    private final Path licenseFile;
    private volatile boolean running;
    private ExecutorService executor;
    private WatchService watchService;

    public LicenseFileWatcher(LicenseFeatureGate gate, RebanaProperties properties) {
        this.gate = gate;
        // Made absolute so getParent() in start() returns a directory even for a bare name such as
        // license.jwt, whose relative path has a null parent.
        this.licenseFile = Path.of(properties.getSubscription().getLicenseFile()).toAbsolutePath();
    }

    @Override
    public void start() {
        Path directory = licenseFile.getParent();
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // Only create and modify are registered, so deleting the license file triggers no
            // reload.
            directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
        } catch (IOException e) {
            LOG.warn("Unable to watch license directory {} — falling back to the reload API only",
                    directory, e);
            running = true; // lifecycle-only; reloads happen on demand
            return;
        }

        // A daemon thread cannot keep the JVM alive while blocked in take() if stop is never
        // called.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "rebana-subscription-watch");
            t.setDaemon(true);
            return t;
        });
        running = true;
        executor.submit(this::watchLoop);
    }

    private void watchLoop() {
        while (running) {
            WatchKey key;
            try {
                key = watchService.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ClosedWatchServiceException e) {
                return;
            }

            // Event contexts are names relative to the watched directory, so they are compared
            // with the file name only; events for other files in the same directory are drained
            // and ignored.
            boolean relevant = key.pollEvents().stream()
                    .map(event -> event.context().toString())
                    .anyMatch(name -> name.equals(licenseFile.getFileName().toString()));
            // The key must be reset before it can queue further events; doing it before the reload
            // keeps changes made during a slow reload from being dropped.
            key.reset();

            if (relevant) {
                try {
                    gate.reload();
                    LOG.info("License auto-reloaded after file change");
                } catch (SubscriptionException e) {
                    LOG.warn("License file changed but failed to reload — keeping the previous "
                            + "license active: {}", e.getMessage());
                }
            }
        }
    }

    @Override
    public void stop() {
        // Cleared first so the loop does not wait for another key once the current iteration
        // finishes.
        running = false;
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException ignore) {
                // closing on shutdown
            }
        }
        if (executor != null) {
            // shutdownNow interrupts the watch thread, which then leaves through the
            // InterruptedException branch if it is still waiting.
            executor.shutdownNow();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
