/*
 * Serves the backup admin REST API: listing declared exports with their latest run, running one or
 * all exports now, listing and downloading an export's stored files, and paging through run
 * history. Export declarations come from BackupService, run history from BackupLogDao and files
 * from BackupStorage, and each result is mapped through BackupTransformer before it is returned.
 * Endpoints that take an export name for file access resolve it through descriptor() first. Any
 * BackupException thrown from a handler becomes a 404 carrying its message.
 */
package my.com.calvono.rebana.backup.api.controller;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import my.com.calvono.rebana.backup.api.vo.BackupExportVo;
import my.com.calvono.rebana.backup.api.vo.BackupFileVo;
import my.com.calvono.rebana.backup.api.vo.BackupRunVo;
import my.com.calvono.rebana.backup.business.service.BackupException;
import my.com.calvono.rebana.backup.business.service.BackupService;
import my.com.calvono.rebana.backup.business.service.BackupStorage;
import my.com.calvono.rebana.backup.domain.BackupExportDescriptor;
import my.com.calvono.rebana.backup.domain.BackupLogEntity;
import my.com.calvono.rebana.backup.domain.dao.BackupLogDao;
import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.subscription.domain.RequiresFeature;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Core backup administration, available only with the {@code backup} feature.
 */
@RestController
@RequestMapping("/api/backup")
@RequiresFeature("backup")
public class BackupController {

    /** Plain file names only — {@code [a-z0-9][A-Za-z0-9._-]{0,254}}. No separators, no traversal. */
    private static final Pattern FILENAME = Pattern.compile("[a-z0-9][A-Za-z0-9._-]{0,254}");

    private final BackupService backupService;
    private final BackupStorage backupStorage;
    private final BackupLogDao backupLogDao;
    private final RebanaProperties properties;
    private final BackupTransformer transformer;

    public BackupController(BackupService backupService, BackupStorage backupStorage, BackupLogDao backupLogDao,
        RebanaProperties properties, BackupTransformer transformer) {
        this.backupService = backupService;
        this.backupStorage = backupStorage;
        this.backupLogDao = backupLogDao;
        this.properties = properties;
        this.transformer = transformer;
    }

    /** The declared exports with their latest run — {@code GET /api/backup/exports}. */
    @GetMapping("/exports")
    public List<BackupExportVo> exports() {
        // Read once per request and handed to every mapping, so each export without its own cron
        // shows this module default.
        String defaultCron = properties.getBackup().getCron();
        // Each descriptor costs one findLatest query; orElse(null) gives a null lastRun for an
        // export that has never run.
        return backupService.descriptors().stream()
            .map(d -> transformer.toVo(d, defaultCron, backupLogDao.findLatest(d.name()).orElse(null)))
            .toList();
    }

    /** Run now — {@code POST /api/backup/exports/{name}/run}. Admin-only. */
    @PostMapping("/exports/{name}/run")
    @PreAuthorize("hasRole('ADMINISTRATOR')")
    public BackupRunVo run(@PathVariable String name) {
        // The name goes straight to the service without descriptor(), so how an unknown name fails
        // is up to the service; only a BackupException from it reaches the 404 handler.
        return transformer.toVo(backupService.run(name));
    }

    /** Run every export once — {@code POST /api/backup/run}. Admin-only. */
    @PostMapping("/run")
    @PreAuthorize("hasRole('ADMINISTRATOR')")
    public List<BackupRunVo> runAll() {
        // Results keep the order the service returns them in.
        return backupService.runAll().stream().map(transformer::toVo).toList();
    }

    /** The export's stored files — {@code GET /api/backup/exports/{name}/files}. */
    @GetMapping("/exports/{name}/files")
    public List<BackupFileVo> files(@PathVariable String name) throws Exception {
        // descriptor(name) is there as a check: its name() equals the path value, but an
        // undeclared name throws BackupException (404) before storage is touched.
        return backupStorage.list(descriptor(name).name()).stream().map(transformer::toVo).toList();
    }

    /** Stream one file — {@code .../files/{file}}. Admin-only; the file name is validated before use. */
    @GetMapping("/exports/{name}/files/{file}")
    @PreAuthorize("hasRole('ADMINISTRATOR')")
    public ResponseEntity<InputStreamResource> download(@PathVariable String name, @PathVariable String file)
        throws Exception {
        // Checked before the export lookup and the storage read, so a name such as "../x" (leading
        // dot, slash) gets a 400 and never reaches storage.
        if (!FILENAME.matcher(file).matches()) {
            return ResponseEntity.badRequest().build();
        }
        InputStreamResource body = new InputStreamResource(backupStorage.read(descriptor(name).name(), file));
        // The validated name is put inside the quoted filename; the pattern admits no quote, space
        // or line break, so it cannot end the header value early.
        return ResponseEntity.ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + file + "\"")
            .contentType(MediaType.APPLICATION_OCTET_STREAM)
            .body(body);
    }

    /** The run history, filterable by name — {@code GET /api/backup/runs}. */
    @GetMapping("/runs")
    public List<BackupRunVo> runs(
        @RequestParam(required = false) String name,
        @RequestParam(defaultValue = "0") Integer offset,
        @RequestParam(defaultValue = "50") Integer limit) {
        // The filter, offset and limit go to the DAO unchanged; with no parameters this is offset
        // 0, limit 50.
        return backupLogDao.search(name, offset, limit).stream().map(transformer::toVo).toList();
    }

    /** The run history's total count — {@code GET /api/backup/runs/count}. */
    @GetMapping("/runs/count")
    public long countRuns(@RequestParam(required = false) String name) {
        // Takes the same name filter as runs, so a client can pair the two for paging totals.
        return backupLogDao.countSearch(name);
    }

    /**
     * Linear scan for the first descriptor whose name equals the argument exactly
     * (case-sensitive); an unknown or null name throws BackupException, which notFound turns into
     * a 404.
     */
    private BackupExportDescriptor descriptor(String name) {
        return backupService.descriptors().stream()
            .filter(d -> d.name().equals(name))
            .findFirst()
            .orElseThrow(() -> new BackupException("Unknown backup export '" + name + "'"));
    }

    /** Backup errors → 404 with the message. */
    @ExceptionHandler(BackupException.class)
    public ResponseEntity<Map<String, String>> notFound(BackupException e) {
        // The body is a one-entry JSON object whose "error" key holds the exception message.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", e.getMessage()));
    }
}
