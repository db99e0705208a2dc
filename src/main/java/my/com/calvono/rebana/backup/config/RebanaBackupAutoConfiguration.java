/*
 * Wires the backup feature into a Spring Boot application, and only when rebana.backup.enabled is
 * "true". It registers both file writers and one storage implementation: a local directory by
 * default, or MinIO when storage is S3 and the MinIO client class is present. It adds a PostgreSQL
 * advisory lock unless the application defines its own BackupLock. These pieces are assembled into
 * BackupServiceImpl, which BackupScheduler then drives. The log DAO, transformer and controller
 * are registered through @Import, so they exist only when this configuration is active.
 */
package my.com.calvono.rebana.backup.config;

import io.micrometer.observation.ObservationRegistry;
import io.minio.MinioClient;

import java.util.List;

import javax.sql.DataSource;

import my.com.calvono.rebana.backup.api.controller.BackupController;
import my.com.calvono.rebana.backup.api.controller.BackupTransformer;
import my.com.calvono.rebana.backup.business.service.BackupLock;
import my.com.calvono.rebana.backup.business.service.BackupScheduler;
import my.com.calvono.rebana.backup.business.service.BackupService;
import my.com.calvono.rebana.backup.business.service.BackupServiceImpl;
import my.com.calvono.rebana.backup.business.service.BackupStorage;
import my.com.calvono.rebana.backup.business.service.BackupWriter;
import my.com.calvono.rebana.backup.business.service.CsvBackupWriter;
import my.com.calvono.rebana.backup.business.service.JsonlBackupWriter;
import my.com.calvono.rebana.backup.business.service.LocalDirBackupStorage;
import my.com.calvono.rebana.backup.business.service.MinioBackupStorage;
import my.com.calvono.rebana.backup.business.service.PgAdvisoryBackupLock;
import my.com.calvono.rebana.backup.domain.BackupExportContributor;
import my.com.calvono.rebana.backup.domain.BackupRunListener;
import my.com.calvono.rebana.backup.domain.dao.BackupLogDao;
import my.com.calvono.rebana.config.RebanaProperties;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

@AutoConfiguration
@ConditionalOnProperty(prefix = "rebana.backup", name = "enabled", havingValue = "true")
@EnableConfigurationProperties(RebanaProperties.class)
@Import({BackupLogDao.class, BackupTransformer.class, BackupController.class})
public class RebanaBackupAutoConfiguration {

    // Both writers are always registered, whatever format an export uses; Spring collects them
    // into the List<BackupWriter> passed to backupService.
    @Bean
    public BackupWriter csvBackupWriter() {
        return new CsvBackupWriter();
    }

    @Bean
    public BackupWriter jsonlBackupWriter() {
        return new JsonlBackupWriter();
    }

    // matchIfMissing makes the local directory the default when rebana.backup.storage is unset.
    // @ConditionalOnMissingBean lets an application-defined BackupStorage replace it.
    @Bean
    @ConditionalOnMissingBean(BackupStorage.class)
    @ConditionalOnProperty(prefix = "rebana.backup", name = "storage",
            havingValue = "LOCAL", matchIfMissing = true)
    public BackupStorage localDirBackupStorage(RebanaProperties properties) {
        return new LocalDirBackupStorage(properties.getBackup().getDir());
    }

    // Kept in a nested class so that @ConditionalOnClass can skip it when MinioClient is not on
    // the classpath. In that case, with storage set to S3, no BackupStorage bean is defined here.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(MinioClient.class)
    @ConditionalOnProperty(prefix = "rebana.backup", name = "storage", havingValue = "S3")
    static class MinioStorageConfiguration {

        @Bean
        @ConditionalOnMissingBean(BackupStorage.class)
        public BackupStorage minioBackupStorage(RebanaProperties properties) {
            return new MinioBackupStorage(properties);
        }
    }

    // The default lock needs only the DataSource; defining any other BackupLock bean disables it.
    @Bean
    @ConditionalOnMissingBean(BackupLock.class)
    public BackupLock backupLock(DataSource dataSource) {
        return new PgAdvisoryBackupLock(dataSource);
    }

    // Contributors, listeners and the observation registry come through ObjectProvider, so the
    // service can be created when none of them exist.
    @Bean
    public BackupService backupService(DataSource dataSource,
                                       RebanaProperties properties,
                                       List<BackupWriter> writers,
                                       BackupStorage storage,
                                       BackupLock lock,
                                       BackupLogDao backupLogDao,
                                       PlatformTransactionManager transactionManager,
                                       ObjectProvider<BackupExportContributor> contributors,
                                       ObjectProvider<BackupRunListener> listeners,
                                       ObjectProvider<ObservationRegistry> observationRegistry) {
        // A dedicated JdbcTemplate, so the fetch-size setting does not affect any other template
        // in the application.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Asks the JDBC driver to pull result rows in batches of 500 rather than materialising a
        // whole table at once.
        jdbcTemplate.setFetchSize(500);
        return new BackupServiceImpl(jdbcTemplate, properties, writers, storage, lock,
                backupLogDao, transactionManager, contributors, listeners, observationRegistry);
    }

    @Bean
    public BackupScheduler backupScheduler(BackupService backupService, RebanaProperties properties) {
        return new BackupScheduler(backupService, properties);
    }
}
