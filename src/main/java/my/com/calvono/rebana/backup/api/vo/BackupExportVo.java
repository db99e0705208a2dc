package my.com.calvono.rebana.backup.api.vo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One declared export — everything the code declared, the cron defaulted to
 * the module default, and the newest log row. Files are listed separately
 * via {@code GET /api/backup/exports/{name}/files}.
 */
@Getter
@Setter
public class BackupExportVo {
    private String name;
    private String table;
    private List<String> columns;
    private String where;
    /** Declared cron, or the module-wide default when the declaration left it null. */
    private String cron;
    /** The export format's name. */
    private String format;
    /**
     * Passed through as declared; may be null.
     */
    private String watermarkColumn;
    /** The export's newest log row, or null if the export never ran. */
    private BackupRunVo lastRun;
}
