/*
 * Converts backup domain objects into mutable API VOs, one toVo overload per source type: export
 * descriptor, run-log entity, run-now result and stored file info. The descriptor overload fills
 * in the cron from the caller's default and nests the latest log row by calling the entity
 * overload. Enum fields are exposed as their name() strings. A null format or outcome becomes null
 * in the run mappings, except the result's outcome, which has no null guard.
 */
package my.com.calvono.rebana.backup.api.controller;

import my.com.calvono.rebana.backup.api.vo.BackupExportVo;
import my.com.calvono.rebana.backup.api.vo.BackupFileVo;
import my.com.calvono.rebana.backup.api.vo.BackupRunVo;
import my.com.calvono.rebana.backup.business.service.BackupStorage;
import my.com.calvono.rebana.backup.domain.BackupExportDescriptor;
import my.com.calvono.rebana.backup.domain.BackupExportResult;
import my.com.calvono.rebana.backup.domain.BackupLogEntity;

import org.springframework.stereotype.Component;

/**
 * Boundary mapping for the backup module — descriptor/entity/result → VO.
 * Records map field-for-field by name.
 */
@Component
public class BackupTransformer {

    /** The descriptor enriched at the boundary: cron defaulted, format named, latest run attached. */
    public BackupExportVo toVo(BackupExportDescriptor descriptor, String defaultCron, BackupLogEntity lastRun) {
        BackupExportVo vo = new BackupExportVo();
        vo.setName(descriptor.name());
        vo.setTable(descriptor.table());
        vo.setColumns(descriptor.columns());
        vo.setWhere(descriptor.where());
        // For example, a descriptor declared with a null cron shows whatever defaultCron the
        // controller passed in.
        vo.setCron(descriptor.cron() != null ? descriptor.cron() : defaultCron);
        // No null guard here, unlike the run mappings, so a descriptor must carry a format or this
        // line throws NullPointerException.
        vo.setFormat(descriptor.format().name());
        vo.setWatermarkColumn(descriptor.watermarkColumn());
        // Reuses the entity overload, so lastRun has the same shape as a history row.
        vo.setLastRun(lastRun == null ? null : toVo(lastRun));
        return vo;
    }

    public BackupRunVo toVo(BackupLogEntity entity) {
        BackupRunVo vo = new BackupRunVo();
        vo.setId(entity.getId());
        vo.setName(entity.getName());
        vo.setFile(entity.getFile());
        // Guarded so that a log row saved without a format maps to null instead of throwing.
        vo.setFormat(entity.getFormat() == null ? null : entity.getFormat().name());
        vo.setRowCount(entity.getRowCount());
        vo.setByteCount(entity.getByteCount());
        vo.setStartedDate(entity.getStartedDate());
        vo.setDurationMs(entity.getDurationMs());
        // Same guard for outcome: a row with no outcome gives a null string.
        vo.setOutcome(entity.getOutcome() == null ? null : entity.getOutcome().name());
        vo.setWatermark(entity.getWatermark());
        vo.setError(entity.getError());
        return vo;
    }

    /** The run-now response — same shape as a history row, without id or watermark. */
    public BackupRunVo toVo(BackupExportResult result) {
        BackupRunVo vo = new BackupRunVo();
        vo.setName(result.name());
        vo.setFile(result.file());
        vo.setFormat(result.format() == null ? null : result.format().name());
        vo.setRowCount(result.rowCount());
        vo.setByteCount(result.byteCount());
        vo.setStartedDate(result.startedDate());
        vo.setDurationMs(result.durationMs());
        // Dereferenced without a guard, so every result must carry an outcome.
        vo.setOutcome(result.outcome().name());
        vo.setError(result.error());
        return vo;
    }

    /**
     * Maps a storage listing entry to its name, size and modified date.
     */
    public BackupFileVo toVo(BackupStorage.BackupFileInfo info) {
        BackupFileVo vo = new BackupFileVo();
        vo.setName(info.name());
        vo.setSize(info.size());
        vo.setModifiedDate(info.modifiedDate());
        return vo;
    }
}
