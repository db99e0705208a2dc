/*
 * Runs named table exports: each descriptor, taken from configuration first and then from
 * contributor beans, becomes a select whose rows a format-specific writer streams into a scratch
 * file that storage then commits. A run first takes a per-export lock, then reads the last
 * successful watermark and the current column maximum, and exports only the rows between them.
 * Every finished attempt, whether successful, empty or failed, is written to the run log in its
 * own transaction, and only a successful one records a watermark. Listeners are notified while the
 * lock is still held.
 */
package my.com.calvono.rebana.backup.business.service;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import my.com.calvono.rebana.backup.domain.BackupExportContributor;
import my.com.calvono.rebana.backup.domain.BackupExportDescriptor;
import my.com.calvono.rebana.backup.domain.BackupExportResult;
import my.com.calvono.rebana.backup.domain.BackupFormat;
import my.com.calvono.rebana.backup.domain.BackupLogEntity;
import my.com.calvono.rebana.backup.domain.BackupOutcome;
import my.com.calvono.rebana.backup.domain.BackupRunListener;
import my.com.calvono.rebana.backup.domain.dao.BackupLogDao;
import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.StringUtils;

/**
 * Default {@link BackupService}: watermarked incremental select -> pluggable format ->
 * {@link BackupStorage}, with advisory-lock single-winner, JDBC run log, retention, gzip, and Micrometer/listener
 * hooks. The per-table orchestrator — format- and storage-agnostic.
 */
public class BackupServiceImpl implements BackupService {

    private static final Logger LOG = LoggerFactory.getLogger(BackupServiceImpl.class);
    /**
     * Fixed-width, most-significant-first stamp, so file names sort by name in time order; the
     * storage list and prune methods rely on that ordering.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final JdbcTemplate jdbcTemplate;
    private final RebanaProperties properties;
    /**
     * Keyed by format; if two writers report the same format, the one given later replaces the
     * earlier.
     */
    private final Map<BackupFormat, BackupWriter> writers;
    private final BackupStorage storage;
    private final BackupLock lock;
    private final BackupLogDao logDao;
    private final List<BackupExportContributor> contributors;
    private final List<BackupRunListener> listeners;
    private final ObservationRegistry observationRegistry;

    /**
     * Read-only transaction used for the max snapshot and the streaming select; writeTx wraps the
     * watermark lookup and the run-log insert.
     */
    private final TransactionTemplate readTx;
    private final TransactionTemplate writeTx;
    /**
     * Filled only by register during initDescriptors and only read afterwards; its insertion order
     * is the order runAll follows.
     */
    private final Map<String, BackupExportDescriptor> descriptors = new LinkedHashMap<>();

    public BackupServiceImpl(JdbcTemplate jdbcTemplate,
                             RebanaProperties properties,
                             List<BackupWriter> writers,
                             BackupStorage storage,
                             BackupLock lock,
                             BackupLogDao logDao,
                             PlatformTransactionManager transactionManager,
                             ObjectProvider<BackupExportContributor> contributors,
                             ObjectProvider<BackupRunListener> listeners,
                             ObjectProvider<ObservationRegistry> observationRegistry) {
        this.jdbcTemplate = jdbcTemplate;
        this.properties = properties;
        this.writers = new LinkedHashMap<>();
        writers.forEach(w -> this.writers.put(w.format(), w));
        this.storage = storage;
        this.lock = lock;
        this.logDao = logDao;
        this.contributors = contributors.orderedStream().toList();
        this.listeners = listeners.orderedStream().toList();
        // Without an observation registry bean, observations are no-ops, so run works the same
        // either way.
        this.observationRegistry = observationRegistry.getIfAvailable(() -> ObservationRegistry.NOOP);
        this.readTx = new TransactionTemplate(transactionManager);
        this.readTx.setReadOnly(true);
        this.writeTx = new TransactionTemplate(transactionManager);
    }

    @PostConstruct
    public void initDescriptors() {
        RebanaProperties.Backup backup = properties.getBackup();
        // Parsed even when every export sets its own cron, so a bad global value stops startup.
        CronExpression.parse(backup.getCron()); // fail-fast on a bad global default
        for (RebanaProperties.Backup.Export export : backup.getExports()) {
            register(new BackupExportDescriptor(export.getName(), export.getTable(), export.getColumns(),
                    export.getWhere(), export.getCron(), export.getFormat(), export.getWatermarkColumn()));
        }
        // Contributed descriptors are registered after configured ones, so a name clash between
        // the two sources fails startup as well.
        for (BackupExportContributor contributor : contributors) {
            contributor.contribute().forEach(this::register);
        }
        LOG.info("Backup module active: {} export(s), storage {}, default cron '{}'",
                descriptors.size(), backup.getStorage(), backup.getCron());
    }

    private void register(BackupExportDescriptor descriptor) {
        descriptor.validate();
        if (descriptor.cron() != null) {
            CronExpression.parse(descriptor.cron()); // fail-fast on a bad per-export cron
        }
        // putIfAbsent keeps the first descriptor, but startup fails anyway, so no export silently
        // shadows another.
        if (descriptors.putIfAbsent(descriptor.name(), descriptor) != null) {
            throw new IllegalStateException("Duplicate backup export name '" + descriptor.name() + "'");
        }
    }

    @Override
    public List<BackupExportDescriptor> descriptors() {
        return List.copyOf(descriptors.values());
    }

    @Override
    public BackupExportResult run(String name) {
        BackupExportDescriptor descriptor = descriptors.get(name);
        if (descriptor == null) {
            throw new BackupException("Unknown backup export '" + name + "'");
        }
        Observation observation = Observation.createNotStarted("rebana.backup", observationRegistry)
                .lowCardinalityKeyValue("export", name);
        // The outcome tag is added inside the observed block so it is recorded before the
        // observation stops; an unknown name throws before any observation is created.
        return observation.observe(() -> {
            BackupExportResult result = runLocked(descriptor);
            observation.lowCardinalityKeyValue("outcome", result.outcome().name().toLowerCase());
            return result;
        });
    }

    @Override
    public List<BackupExportResult> runAll() {
        // Exports run one after another in registration order, each behind its own lock.
        return descriptors.keySet().stream().map(this::run).toList();
    }

    private BackupExportResult runLocked(BackupExportDescriptor descriptor) {
        Date started = new Date();
        BackupLock.Handle handle = lock.tryAcquire(descriptor.name());
        if (handle == null) {
            LOG.info("Backup {} skipped — advisory lock held by another instance", descriptor.name());
            // A skipped run is neither written to the run log nor passed to listeners, so the
            // stored watermark is unchanged.
            return new BackupExportResult(descriptor.name(), null, descriptor.format(), 0, 0, started, 0,
                    BackupOutcome.SKIPPED_LOCK, null);
        }
        // Closing the handle releases the lock only after the export and the listeners have
        // finished.
        try (handle) {
            BackupExportResult result = export(descriptor, started);
            notifyListeners(result);
            return result;
        }
    }

    private BackupExportResult export(BackupExportDescriptor descriptor, Date started) {
        long t0 = System.nanoTime();
        File work = null;
        try {
            String lastWatermark = null;
            Object upperBound = null; // the high-water snapshot; null for full exports
            if (StringUtils.hasText(descriptor.watermarkColumn())) {
                // Full exports, with no watermark column, skip this block and keep both bounds
                // null, so the select has no range conditions.
                lastWatermark = writeTx.execute(s -> logDao.findLastWatermark(descriptor.name()).orElse(null));
                upperBound = readTx.execute(s -> jdbcTemplate.queryForObject(maxQuery(descriptor), Object.class));
                // Example: stored watermark "150" and current max 150 give canonical "150", so the
                // result is EMPTY with no file; a max of 200 goes on to export rows above 150 up
                // to 200. A null max, from an empty table or an all-null column, is also EMPTY.
                if (upperBound == null || Objects.equals(canonical(upperBound), lastWatermark)) {
                    return finish(descriptor, started, t0, null, 0, 0, BackupOutcome.EMPTY, lastWatermark, null);
                }
            }

            // On the first run the stored watermark is null, so the lower bound is null and only
            // the "<= upper" condition applies, exporting every row up to the snapshot.
            Object lowerBound = parseWatermark(descriptor, lastWatermark, upperBound);
            // A format with no registered writer gives null here; the write then throws, and the
            // run ends FAILED.
            BackupWriter writer = writers.get(descriptor.format());
            String filename = filename(descriptor, started);
            work = storage.begin(descriptor.name(), filename);
            // The two flags must match params(): lower bound first, then upper bound, with only
            // the non-null ones passed.
            String sql = buildSelect(descriptor, lowerBound != null, upperBound != null);
            Object[] params = params(lowerBound, upperBound);

            long rows;
            // The stream is closed before the length is read and the commit happens, so the gzip
            // trailer is flushed and the committed size is final.
            try (OutputStream out = open(work)) {
                rows = Objects.requireNonNull(readTx.execute(s -> jdbcTemplate.query(sql,
                        (ResultSetExtractor<Long>) rs -> {
                    try {
                        return writer.write(rs, out);
                    } catch (Exception e) {
                        throw new BackupException("Backup write failed for " + descriptor.name(), e);
                    }
                }, params)));
            }
            long bytes = work.length();
            storage.commit(descriptor.name(), filename, work);
            work = null; // committed — do not abort
            // Retention runs only after a successful commit; a prune failure is logged and does
            // not change the SUCCESS result.
            pruneQuietly(descriptor.name());
            LOG.info("Backup {} wrote {} ({} rows, {} bytes)", descriptor.name(), filename, rows, bytes);
            // advance the watermark only on a real commit, to the high-water snapshot
            return finish(descriptor, started, t0, filename, rows, bytes, BackupOutcome.SUCCESS,
                    canonical(upperBound), null);
        } catch (Exception e) {
            // work is still null if begin itself failed, and is reset to null after a commit, so
            // only an uncommitted scratch file is discarded.
            storage.abort(work);
            LOG.error("Backup {} failed", descriptor.name(), e);
            return finish(descriptor, started, t0, null, 0, 0, BackupOutcome.FAILED, null, message(e));
        }
    }

    private BackupExportResult finish(BackupExportDescriptor descriptor, Date started, long t0, String file,
                                      long rows, long bytes, BackupOutcome outcome, String watermark, String error) {
        // Measured with nanoTime from the start of export, so lock acquisition time is not
        // counted.
        long durationMs = (System.nanoTime() - t0) / 1_000_000;
        BackupExportResult result = new BackupExportResult(descriptor.name(), file, descriptor.format(), rows, bytes,
                started, durationMs, outcome, error);
        // The run-log insert is in its own transaction, and a failure there is only logged: the
        // caller still gets the result, but a SUCCESS whose log row is lost does not move the
        // watermark, so the next run exports that range again.
        try {
            writeTx.executeWithoutResult(s -> {
                BackupLogEntity entity = new BackupLogEntity();
                entity.setName(descriptor.name());
                entity.setFile(file);
                entity.setFormat(descriptor.format());
                entity.setRowCount(rows);
                entity.setByteCount(bytes);
                entity.setStartedDate(started);
                entity.setDurationMs(durationMs);
                entity.setOutcome(outcome);
                // watermark only advances on a committed (SUCCESS) run — FAILED/EMPTY must not move it
                entity.setWatermark(outcome == BackupOutcome.SUCCESS ? watermark : null);
                entity.setError(error);
                logDao.log(entity);
            });
        } catch (Exception e) {
            LOG.error("Backup {} run log not persisted", descriptor.name(), e);
        }
        return result;
    }

    private OutputStream open(File work) throws Exception {
        OutputStream out = new FileOutputStream(work);
        // Compression follows the same gzip flag that filename() reads, so a ".gz" name always
        // goes with gzip content.
        return properties.getBackup().isGzip() ? new GZIPOutputStream(out) : out;
    }

    private String filename(BackupExportDescriptor descriptor, Date started) {
        // Example: export "orders" whose format extension is "csv", with gzip on, gives "orders-"
        // + stamp + ".csv.gz", the stamp taken in the configured zone.
        String stamp = FILE_STAMP.withZone(zone()).format(started.toInstant());
        return descriptor.name() + "-" + stamp + "."
                + descriptor.format().extension() + (properties.getBackup().isGzip() ? ".gz" : "");
    }

    ZoneId zone() {
        String zone = properties.getBackup().getZone();
        // A blank zone falls back to the JVM default; an unknown id throws inside export, where it
        // is caught and the run ends FAILED.
        return StringUtils.hasText(zone) ? ZoneId.of(zone) : ZoneId.systemDefault();
    }

    private void pruneQuietly(String name) {
        try {
            storage.prune(name, properties.getBackup().getRetention().getMaxFiles());
        } catch (Exception e) {
            LOG.warn("Backup {} retention prune failed", name, e);
        }
    }

    private void notifyListeners(BackupExportResult result) {
        for (BackupRunListener listener : listeners) {
            try {
                // Each listener is isolated: one that throws is logged and the rest still run, and
                // the result returned to the caller is unchanged.
                listener.onCompleted(result);
            } catch (Exception e) {
                LOG.warn("Backup listener {} failed for {}", listener.getClass().getSimpleName(), result.name(), e);
            }
        }
    }

    /**
     * Builds the select with watermark bounds — {@code (> last) and (<= upper)} on the watermark column. The upper
     * bound is the high-water snapshot read before the select, so a row inserted mid-run above it is picked up by
     * the next run.
     */
    static String buildSelect(BackupExportDescriptor descriptor, boolean lowerBound, boolean upperBound) {
        // Example: columns [id, total], table orders, filter "active", watermark updated_at, both
        // bounds set give "select id, total from orders where (active) and updated_at > ? and
        // updated_at <= ? order by updated_at".
        StringBuilder sql = new StringBuilder("select ");
        sql.append(descriptor.columns().isEmpty() ? "*" : String.join(", ", descriptor.columns()));
        sql.append(" from ").append(descriptor.table());

        List<String> conditions = new ArrayList<>();
        if (StringUtils.hasText(descriptor.where())) {
            // Wrapped in parentheses so an "or" inside the filter cannot escape the "and" with the
            // watermark bounds.
            conditions.add("(" + descriptor.where() + ")");
        }
        if (lowerBound) {
            conditions.add(descriptor.watermarkColumn() + " > ?");
        }
        if (upperBound) {
            conditions.add(descriptor.watermarkColumn() + " <= ?");
        }
        if (!conditions.isEmpty()) {
            sql.append(" where ").append(String.join(" and ", conditions));
        }
        if (StringUtils.hasText(descriptor.watermarkColumn())) {
            sql.append(" order by ").append(descriptor.watermarkColumn()); // deterministic, reproducible files
        }
        return sql.toString();
    }

    /** {@code select max(<watermark>) from <table> [where (<filter>)]} — the high-water snapshot. */
    private static String maxQuery(BackupExportDescriptor descriptor) {
        // Applies the same filter as the select, so the snapshot is the maximum over exactly the
        // rows the export reads.
        return "select max(" + descriptor.watermarkColumn() + ") from " + descriptor.table()
                + (StringUtils.hasText(descriptor.where()) ? " where (" + descriptor.where() + ")" : "");
    }

    private static Object[] params(Object lowerBound, Object upperBound) {
        List<Object> params = new ArrayList<>(2);
        // Lower before upper, matching the order in which buildSelect adds its "?" placeholders.
        if (lowerBound != null) {
            params.add(lowerBound);
        }
        if (upperBound != null) {
            params.add(upperBound);
        }
        return params.toArray();
    }

    /** Canonical string form of a watermark value (JDBC-rendered). */
    static String canonical(Object value) {
        // This text is what the run log stores and what the next run compares with the new maximum
        // and parses back in parseWatermark.
        return value == null ? null : value.toString();
    }

    /**
     * Converts the stored watermark text back to a comparable value shaped like {@code sample}, mirroring the
     * column's SQL type. Returns {@code null} (full export) if there is no last value or it cannot be parsed.
     */
    private static Object parseWatermark(BackupExportDescriptor descriptor, String stored, Object sample) {
        if (stored == null || sample == null) {
            return null;
        }
        try {
            // Each case inverts toString: Timestamp and java.sql.Date strings are what valueOf
            // accepts, and a numeric maximum of 150 is stored as "150" and read back as BigDecimal
            // 150. Other types are bound as the stored text itself.
            return switch (sample) {
                case Timestamp ts -> Timestamp.valueOf(stored);
                case java.sql.Date date -> java.sql.Date.valueOf(stored);
                case Number num -> new BigDecimal(stored);
                default -> stored;
            };
        } catch (RuntimeException e) {
            // With the lower bound dropped, the upper snapshot still applies, so this run exports
            // every row up to the current maximum.
            LOG.warn("Backup {}: stored watermark '{}' not parseable as {} — running full export",
                    descriptor.name(), stored, sample.getClass().getSimpleName());
            return null;
        }
    }

    private static String message(Exception e) {
        String message = e.getClass().getSimpleName() + ": " + e.getMessage();
        // Caps the stored error at 2000 characters, keeping the exception's simple class name in
        // front of its message.
        return message.length() > 2000 ? message.substring(0, 2000) : message;
    }
}
