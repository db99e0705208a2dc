package my.com.calvono.rebana.report.config;

import io.micrometer.observation.ObservationRegistry;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.report.business.adapter.ReportDataAdapter;
import my.com.calvono.rebana.report.business.service.JasperTemplateLoader;
import my.com.calvono.rebana.report.business.service.ReportService;
import my.com.calvono.rebana.report.business.service.ReportServiceImpl;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Registers the JasperReports service and its template loader. Templates are looked up under
 * rebana.report.path; every ReportDataAdapter bean of the application is handed to the service.
 */
@AutoConfiguration
@EnableConfigurationProperties(RebanaProperties.class)
public class RebanaReportAutoConfiguration {

    @Bean
    public JasperTemplateLoader jasperTemplateLoader(RebanaProperties properties) {
        // Templates are resolved under rebana.report.path.
        return new JasperTemplateLoader(properties);
    }

    // The service sorts the adapter list in place, so it gets a modifiable copy; an application
    // without adapters gets an empty one.
    @Bean
    public ReportService reportService(EntityManager entityManager,
                                       JasperTemplateLoader templateLoader,
                                       RebanaProperties properties,
                                       ObjectProvider<ReportDataAdapter<?>> dataAdapters,
                                       ObjectProvider<ObservationRegistry> observationRegistry) {
        // Stream.toList() returns an unmodifiable list, and sorting that list would throw
        // UnsupportedOperationException. The registry stays an ObjectProvider, so a context
        // without an ObservationRegistry bean still starts.
        return new ReportServiceImpl(entityManager, templateLoader, properties,
                new ArrayList<>(dataAdapters.stream().toList()), observationRegistry);
    }
}
