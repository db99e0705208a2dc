/*
 * Schedules the declared exports when Spring starts this lifecycle bean. start() groups export
 * names by their resolved cron and registers one CronTrigger task per group on a single-thread
 * scheduler built on the spot. Each firing runs its group's exports one after another through
 * BackupService.run, and failures are logged rather than rethrown. stop() shuts the scheduler down
 * and clears it, and running tracks the lifecycle state that isRunning reports.
 */
package my.com.calvono.rebana.backup.business.service;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.backup.domain.BackupExportDescriptor;
import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * Runs declared exports on their cron — one {@link ThreadPoolTaskScheduler}
 * thread, exports grouped by cron so each distinct schedule has exactly one
 * trigger. Zero exports → idle.
 */
public class BackupScheduler implements SmartLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(BackupScheduler.class);

    private final BackupService service;
    private final RebanaProperties properties;

    /**
     * Created only in start() when at least one export exists; null while idle and after stop().
     */
    private ThreadPoolTaskScheduler scheduler;
    /**
     * Volatile so isRunning sees the latest start/stop write from whichever thread calls it.
     */
    private volatile boolean running;

    public BackupScheduler(BackupService service, RebanaProperties properties) {
        this.service = service;
        this.properties = properties;
    }

    @Override
    public void start() {
        // Group export names under their resolved cron: per-export override,
        // else the module default. LinkedHashMap keeps declaration order.
        Map<String, List<String>> byCron = new LinkedHashMap<>();
        for (BackupExportDescriptor descriptor : service.descriptors()) {
            // For example, two exports that both declare a null cron resolve to the same default
            // and land in one group.
            String cron = descriptor.cron() != null ? descriptor.cron() : properties.getBackup().getCron();
            byCron.computeIfAbsent(cron, c -> new ArrayList<>()).add(descriptor.name());
        }
        // Running is still set to true while idle, so the lifecycle counts the bean as started and
        // later calls stop(), which then finds no scheduler.
        if (byCron.isEmpty()) {
            LOG.info("Backup scheduler idle — no exports declared (run-now API remains available)");
            running = true;
            return;
        }
        scheduler = new ThreadPoolTaskScheduler();
        // One thread: groups that fire at the same moment queue behind each other and never
        // overlap.
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("rebana-backup-");
        // Must run before schedule(), which needs the initialized executor.
        scheduler.initialize();

        String zoneId = properties.getBackup().getZone();
        // Null or blank falls back to the JVM zone; an unknown id makes ZoneId.of throw, which
        // fails start().
        ZoneId zone = zoneId == null || zoneId.isBlank() ? ZoneId.systemDefault() : ZoneId.of(zoneId);

        byCron.forEach((cron, names) -> {
            // The group's list is captured once. Its exports run in declaration order, and
            // runQuietly keeps one failure from skipping the rest. An invalid cron expression
            // makes the CronTrigger constructor throw during start().
            scheduler.schedule(() -> names.forEach(this::runQuietly), new CronTrigger(cron, zone));
            LOG.info("Backup schedule '{}' → {}", cron, names);
        });
        running = true;
    }

    /** The scheduled path never throws into Spring's scheduler thread. */
    private void runQuietly(String name) {
        try {
            // Catches Exception only, so an Error still escapes to the scheduler thread.
            service.run(name);
        } catch (Exception e) {
            LOG.error("Backup {} scheduled run crashed", name, e);
        }
    }

    @Override
    public void stop() {
        // The null check lets stop() run when idle or a second time without failing.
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
