package my.com.calvono.rebana.example;

import java.util.List;

import my.com.calvono.rebana.backup.domain.BackupExportContributor;
import my.com.calvono.rebana.backup.domain.BackupExportDescriptor;
import my.com.calvono.rebana.backup.domain.BackupFormat;

import org.springframework.stereotype.Component;

/**
 * The host's export declared in code rather than in its properties: the references of its orders,
 * as JSONL on the module's default cron.
 */
@Component
public class ExampleBackupContributor implements BackupExportContributor {

    @Override
    public List<BackupExportDescriptor> contribute() {
        // Three of the descriptor's arguments are null so the module's defaults apply, which, per
        // the class comment, includes the cron.
        return List.of(new BackupExportDescriptor("order-references", "example_order", List.of("id", "reference"),
                null, null, BackupFormat.JSONL, null));
    }
}
