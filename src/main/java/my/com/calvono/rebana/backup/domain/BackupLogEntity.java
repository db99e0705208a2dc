/*
 * JPA entity mapped to CNG_BCKP_LOG, holding one row per export run. It records the export name,
 * file, format, counts, start time, duration, outcome, incremental watermark and error text, plus
 * an embedded Metadata that BackupLogDao.log fills in before persisting.
 */
package my.com.calvono.rebana.backup.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@Getter
@Setter
@Entity(name = "BackupLog")
@Table(name = "CNG_BCKP_LOG")
public class BackupLogEntity implements MetaObject {

    /**
     * An allocationSize of 1 makes the sequence produce each id, with no block of ids reserved in
     * memory.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_BCKP_LOG")
    @SequenceGenerator(name = "SQ_CNG_BCKP_LOG", sequenceName = "SQ_CNG_BCKP_LOG", allocationSize = 1)
    private Long id;

    /**
     * The length of 64 matches the longest name that BackupExportDescriptor's NAME pattern
     * accepts.
     */
    @Column(name = "NAME_", length = 64, nullable = false)
    private String name;

    @Column(name = "FILE_", length = 255)
    private String file;

    @Enumerated(EnumType.STRING)
    @Column(name = "FORMAT_", length = 8)
    private BackupFormat format;

    /**
     * The counts and duration are wrapper types, so rows may leave them null.
     */
    @Column(name = "ROW_COUNT")
    private Long rowCount;

    @Column(name = "BYTE_COUNT")
    private Long byteCount;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "STARTED_DATE", nullable = false)
    private Date startedDate;

    @Column(name = "DURATION_MS")
    private Long durationMs;

    /**
     * Stored by enum name; the length of 16 fits the longest value, SKIPPED_LOCK.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "OUTCOME", length = 16, nullable = false)
    private BackupOutcome outcome;

    /**
     * Kept as text of up to 64 characters; BackupLogDao.findLastWatermark reads it back only from
     * SUCCESS rows.
     */
    @Column(name = "WATERMARK_", length = 64)
    private String watermark;

    @Column(name = "ERROR_", length = 2000)
    private String error;

    @Embedded
    private Metadata metadata;
}
