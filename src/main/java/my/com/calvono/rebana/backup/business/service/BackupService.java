package my.com.calvono.rebana.backup.business.service;

import java.util.List;

import my.com.calvono.rebana.backup.domain.BackupExportDescriptor;
import my.com.calvono.rebana.backup.domain.BackupExportResult;

/**
 * The backup facade — the interface API controllers call.
 */
public interface BackupService {

    /**
     * All declared exports.
     */
    List<BackupExportDescriptor> descriptors();

    /**
     * Run one export now, by name.
     */
    BackupExportResult run(String name);

    /** Run every declared export once. */
    List<BackupExportResult> runAll();
}
