package my.com.calvono.rebana.backup.api.vo;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** One export file in storage. */
@Getter
@Setter
public class BackupFileVo {
    private String name;
    /**
     * Size as reported by storage.
     */
    private Long size;
    private Date modifiedDate;
}
