package my.com.calvono.rebana.backup.api.vo;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One run as the API shows it — a run-log row or a run-now response.
 */
@Getter
@Setter
public class BackupRunVo {
    private Long id;
    /** The export name — the run history's filter column. */
    private String name;
    /** The produced file's name. */
    private String file;
    /** The export format's name. */
    private String format;
    /** Rows this run exported. */
    private Long rowCount;
    /**
     * Byte and duration counts are copied as they are, with no unit conversion.
     */
    private Long byteCount;
    private Date startedDate;
    private Long durationMs;
    /** The run outcome's name. */
    private String outcome;
    /** The watermark value this run reached. */
    private String watermark;
    /** Failure reason, null on success. */
    private String error;
}
