/*
 * Integration tests run the example host with S3 storage and gzip, checking that
 * MinioBackupStorage stores, lists, prunes and serves compressed exports and that the scheduler
 * fires a per-second cron export. Another check holds the backup lock for one export and expects a
 * direct run to be skipped, then to succeed once the lock is released. The bucket name is unique
 * per class load and reaches the context through a dynamic property.
 */
package my.com.calvono.rebana.backup.business.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import my.com.calvono.rebana.backup.domain.BackupOutcome;
import my.com.calvono.rebana.backup.domain.dao.BackupLogDao;
import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * The example host with gzipped exports stored in a fresh bucket of the S3Proxy on 127.0.0.1:9000,
 * and one export on a cron that fires every second (the context is closed after the class, which
 * stops it).
 */
@TestPropertySource(properties = {
    "rebana.backup.storage=S3",
    "rebana.backup.gzip=true",
    "rebana.s3.endpoint=http://127.0.0.1:9000",
    "rebana.s3.access-key=rebana",
    "rebana.s3.secret-key=rebana-secret",
    "rebana.backup.exports[0].name=orders-tick",
    "rebana.backup.exports[0].table=example_order",
    "rebana.backup.exports[0].format=CSV",
    "rebana.backup.exports[0].cron=* * * * * *"})
@DirtiesContext
@SuppressWarnings({"rawtypes", "unchecked"})
class S3ScheduledBackupTest extends ExampleHostTest {

    // Static so the DynamicPropertySource method, which runs before the context starts, can read
    // it.
    private static final String BUCKET = unique("backups-");

    @Autowired
    private BackupStorage storage;

    @Autowired
    private BackupService service;

    @Autowired
    private BackupLock lock;

    @Autowired
    private BackupLogDao logDao;

    @DynamicPropertySource
    static void bucket(DynamicPropertyRegistry registry) {
        // Registered as a supplier so the storage bean sees this bucket when the context is built.
        registry.add("rebana.s3.bucket", () -> BUCKET);
    }

    @Test
    void runListDownloadAndPruneOnS3() throws Exception {
        // Confirms that storage=S3 selected the MinIO-based storage bean.
        assertThat(storage).isInstanceOf(MinioBackupStorage.class);
        for (String old : List.of("20000101", "20000102")) {
            String name = "order-references-" + old + "-000000.jsonl.gz";
            // begin hands out a local work file, and commit passes it back to be stored under the
            // given name.
            File work = storage.begin("order-references", name);
            Files.writeString(work.toPath(), "old");
            storage.commit("order-references", name, work);
        }
        HttpHeaders admin = admin();
        Map result = rest.exchange("/api/backup/exports/order-references/run", HttpMethod.POST,
                new HttpEntity<>(admin), Map.class).getBody();
        String file = (String) result.get("file");
        // With gzip on, .gz follows the format extension.
        assertThat(file).matches("order-references-\\d{8}-\\d{6}\\.jsonl\\.gz");

        List<Map> files = rest.exchange("/api/backup/exports/order-references/files", HttpMethod.GET,
                new HttpEntity<>(admin), List.class).getBody();
        // max-files is 2 (the host's): the oldest planted file is pruned, the newest is listed first
        assertThat(files).hasSize(2).extracting(f -> f.get("name")).startsWith(file)
                .doesNotContain("order-references-20000101-000000.jsonl.gz");
        // The listed size equals the run's byteCount, so byteCount counts the stored, compressed
        // bytes.
        assertThat(((Number) files.get(0).get("size")).longValue())
                .isEqualTo(((Number) result.get("byteCount")).longValue());

        byte[] body = rest.exchange("/api/backup/exports/order-references/files/" + file, HttpMethod.GET,
                new HttpEntity<>(admin), byte[].class).getBody();
        // The download is the gzip stream as stored, so it is decompressed here before the content
        // is checked.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            assertThat(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .contains(",\"reference\":\"ORD-1\"}\n");
        }
    }

    @Test
    void schedulerRunsOnCronAndHeldLockSkipsTheRun() throws Exception {
        // Polls up to 50 times at 200 ms, about 10 seconds, for the every-second cron to log at
        // least one more orders-tick run.
        long before = logDao.countSearch("orders-tick");
        for (int i = 0; i < 50 && logDao.countSearch("orders-tick") == before; i++) {
            Thread.sleep(200);
        }
        assertThat(logDao.countSearch("orders-tick")).isGreaterThan(before);

        // While this handle is held, a direct run of the same export reports SKIPPED_LOCK.
        try (BackupLock.Handle held = lock.tryAcquire("order-references")) {
            assertThat(held).isNotNull();
            assertThat(service.run("order-references").outcome()).isEqualTo(BackupOutcome.SKIPPED_LOCK);
        }
        // Leaving the try block closes the handle and releases the lock, so this run succeeds.
        assertThat(service.run("order-references").outcome()).isEqualTo(BackupOutcome.SUCCESS);
    }
}
