/*
 * Integration tests drive the backup REST API of the example host as administrator and as clerk
 * through the inherited rest client. They cover export listing order, CSV and JSONL file content,
 * the run log, incremental exports by watermark, file retention, and refusals for unknown exports,
 * bad file names and non-administrators. The private helpers run, get and download wrap each HTTP
 * exchange, and download also checks the Content-Disposition file name. Tests share one database
 * and backup folder, so several compare against counts read before acting rather than fixed
 * totals.
 */
package my.com.calvono.rebana.backup.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The example host's exports (its properties, then ExampleBackupContributor) over HTTP, stored in
 * the local folder target/example-backups.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class BackupControllerTest extends ExampleHostTest {

    // Used to insert an order row directly and to read the highest order id, bypassing the API.
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void exportsAreListedPropertiesFirstThenContributed() {
        HttpHeaders admin = admin();
        // Running orders-jsonl first makes sure it has a lastRun, whatever order the tests run in.
        run(admin, "orders-jsonl");
        List<Map> exports = get(admin, "/api/backup/exports", List.class).getBody();
        // containsExactly checks the order of the names as well as the set.
        assertThat(exports).extracting(e -> e.get("name"))
                .containsExactly("orders-csv", "orders-jsonl", "orders-new", "order-references");
        // Index 1 is orders-jsonl; its Spring cron fires daily at 02:00:00.
        assertThat(exports.get(1)).containsEntry("format", "JSONL").containsEntry("cron", "0 0 2 * * *");
        assertThat((Map) exports.get(1).get("lastRun")).containsEntry("outcome", "SUCCESS");
    }

    @Test
    void runWritesCsvAndJsonlThatDownloadAndAreLogged() {
        HttpHeaders admin = admin();
        Map csv = run(admin, "orders-csv").getBody();
        assertThat(csv).containsEntry("outcome", "SUCCESS").containsEntry("format", "CSV");
        // A file name is the export name, an eight-digit date and a six-digit time, then the
        // format's extension.
        assertThat((String) csv.get("file")).matches("orders-csv-\\d{8}-\\d{6}\\.csv");
        String text = download(admin, "orders-csv", (String) csv.get("file"));
        // Rows end in CRLF; a note holding a comma and quotes is quoted with its inner quotes
        // doubled, and a null note leaves an empty last field.
        assertThat(text).startsWith("id,reference,amount,note\r\n")
                .contains(",ORD-1,12.50,\"paid, \"\"in full\"\"\"\r\n", ",ORD-2,7.00,\r\n");
        // rowCount excludes the header: splitting on CRLF gives the header plus one element per
        // row, since split drops the trailing empty string.
        assertThat(((Number) csv.get("rowCount")).longValue()).isEqualTo(text.split("\r\n").length - 1);

        Map jsonl = run(admin, "orders-jsonl").getBody();
        assertThat((String) jsonl.get("file")).matches("orders-jsonl-\\d{8}-\\d{6}\\.jsonl");
        // Each JSONL row is one object ending in a newline; amounts keep two decimals and a null
        // note is written as JSON null.
        assertThat(download(admin, "orders-jsonl", (String) jsonl.get("file")))
                .contains("\"reference\":\"ORD-1\",\"amount\":12.50,\"note\":\"paid, \\\"in full\\\"\"}\n")
                .contains("\"reference\":\"ORD-2\",\"amount\":7.00,\"note\":null}\n");

        // With limit=1 the single run returned must be this one, so the log lists the latest run
        // first.
        List<Map> runs = get(admin, "/api/backup/runs?name=orders-csv&limit=1", List.class).getBody();
        assertThat(runs).singleElement().satisfies(r -> assertThat(r).containsEntry("file", csv.get("file"))
                .containsEntry("outcome", "SUCCESS").containsKey("id"));
    }

    @Test
    void runAllRunsEveryExportInOrder() {
        // One POST runs every export and returns a result per export in the same order as the
        // listing.
        List<Map> results = rest.exchange("/api/backup/run", HttpMethod.POST, new HttpEntity<>(admin()), List.class)
                .getBody();
        assertThat(results).extracting(r -> r.get("name"))
                .containsExactly("orders-csv", "orders-jsonl", "orders-new", "order-references");
    }

    @Test
    void watermarkExportsOnlyNewRowsAndRunHistoryPages() {
        HttpHeaders admin = admin();
        // The first run catches up with existing rows, so the second run finds nothing new and
        // reports EMPTY with no file.
        run(admin, "orders-new");
        // Counted after the catch-up run, so the two runs that follow must raise the count by
        // exactly two.
        long before = get(admin, "/api/backup/runs/count?name=orders-new", Long.class).getBody();
        assertThat(run(admin, "orders-new").getBody()).containsEntry("outcome", "EMPTY").containsEntry("file", null);

        // A unique reference keeps this row apart from rows other tests insert.
        String reference = unique("ORD-");
        jdbcTemplate.update("insert into EXAMPLE_ORDER (REFERENCE, AMOUNT) values (?, 1)", reference);
        Map fresh = run(admin, "orders-new").getBody();
        assertThat(fresh).containsEntry("outcome", "SUCCESS").containsEntry("rowCount", 1);
        // The amount 1 is written as 1.00 and the null note as an empty field at the end of the
        // file.
        assertThat(download(admin, "orders-new", (String) fresh.get("file"))).endsWith("," + reference + ",1.00,\r\n");

        assertThat(get(admin, "/api/backup/runs/count?name=orders-new", Long.class).getBody()).isEqualTo(before + 2);
        List<Map> page = get(admin, "/api/backup/runs?name=orders-new&offset=0&limit=2", List.class).getBody();
        // Newest first: the SUCCESS run that exported the new row, then the EMPTY run before it.
        assertThat(page).extracting(r -> r.get("outcome")).containsExactly("SUCCESS", "EMPTY");
        // The successful run records the highest order ID as its watermark, as text.
        assertThat(page.get(0)).containsEntry("watermark", jdbcTemplate.queryForObject(
                "select max(ID) from EXAMPLE_ORDER", Long.class).toString());
        // offset=1 skips the newest run, leaving the EMPTY run.
        List<Map> second = get(admin, "/api/backup/runs?name=orders-new&offset=1&limit=1", List.class).getBody();
        assertThat(second).extracting(r -> r.get("outcome")).containsExactly("EMPTY");
    }

    @Test
    void filesAreListedNewestFirstAndRetentionKeepsMaxFiles() throws Exception {
        HttpHeaders admin = admin();
        // Planted files carry year-2000 stamps, so by name they are older than any real run.
        Path dir = Files.createDirectories(Path.of("target/example-backups/order-references"));
        Files.writeString(dir.resolve("order-references-20000101-000000.jsonl"), "{}\n");
        Files.writeString(dir.resolve("order-references-20000102-000000.jsonl"), "{}\n");
        // This run adds a third file, one more than the retention limit allows.
        String file = (String) run(admin, "order-references").getBody().get("file");

        // max-files is 2: the new file and the newest before it stay, the oldest planted one goes
        List<Map> files = get(admin, "/api/backup/exports/order-references/files", List.class).getBody();
        // The newest file, listed first, is the one this run wrote.
        assertThat(files).hasSize(2).first().satisfies(f -> assertThat(f).containsEntry("name", file));
        assertThat(Files.exists(dir.resolve("order-references-20000101-000000.jsonl"))).isFalse();
    }

    @Test
    void unknownExportBadFileNameAndNonAdministratorsAreRefused() {
        HttpHeaders admin = admin();
        ResponseEntity<Map> unknown = run(admin, "no-such-export");
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // The error body names the unknown export in quotes.
        assertThat(unknown.getBody()).containsEntry("error", "Unknown backup export 'no-such-export'");
        assertThat(get(admin, "/api/backup/exports/no-such-export/files", Map.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_FOUND);
        // A file name starting with a dot and ending in .part is refused with 400.
        assertThat(get(admin, "/api/backup/exports/orders-csv/files/.hidden.part", String.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);

        HttpHeaders clerk = clerk();
        // Counted before the clerk's attempts so the final check can show only the administrator's
        // run was logged.
        long count = get(admin, "/api/backup/runs/count?name=orders-csv", Long.class).getBody();
        // Running one export and running all are both refused to a clerk with a 4xx status.
        assertThat(run(clerk, "orders-csv").getStatusCode().is4xxClientError()).isTrue();
        assertThat(rest.exchange("/api/backup/run", HttpMethod.POST, new HttpEntity<>(clerk), String.class)
                .getStatusCode().is4xxClientError()).isTrue();
        // A real file is made so the clerk's refused download reflects permission, not a missing
        // file.
        String file = (String) run(admin, "orders-csv").getBody().get("file");
        assertThat(get(clerk, "/api/backup/exports/orders-csv/files/" + file, String.class).getStatusCode()
                .is4xxClientError()).isTrue();
        // Exactly one new run means the clerk's refused runs left no log entry.
        assertThat(get(admin, "/api/backup/runs/count?name=orders-csv", Long.class).getBody()).isEqualTo(count + 1);
        // Listing an export's files is still allowed for a clerk.
        assertThat(get(clerk, "/api/backup/exports/orders-csv/files", List.class).getBody()).isNotEmpty();
    }

    private ResponseEntity<Map> run(HttpHeaders headers, String name) {
        // Reads any response body, errors included, as a JSON map.
        return rest.exchange("/api/backup/exports/" + name + "/run", HttpMethod.POST, new HttpEntity<>(headers),
                Map.class);
    }

    private <T> ResponseEntity<T> get(HttpHeaders headers, String path, Class<T> type) {
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), type);
    }

    private String download(HttpHeaders headers, String name, String file) {
        // Fetches raw bytes so the text is decoded as UTF-8 here, whatever charset the response
        // declares.
        ResponseEntity<byte[]> response = get(headers, "/api/backup/exports/" + name + "/files/" + file, byte[].class);
        assertThat(response.getHeaders().getContentDisposition().getFilename()).isEqualTo(file);
        return new String(response.getBody(), StandardCharsets.UTF_8);
    }
}
