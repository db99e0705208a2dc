/*
 * Extension point that lets beans supply additional export descriptors to the backup service.
 */
package my.com.calvono.rebana.backup.domain;

import java.util.List;

public interface BackupExportContributor {

    List<BackupExportDescriptor> contribute();
}
