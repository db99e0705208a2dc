package my.com.calvono.rebana.report.business.service;

import static my.com.calvono.rebana.report.ReportConstants.P_LOGO_IMAGE;
import static my.com.calvono.rebana.report.ReportConstants.P_REPORT_PATH;
import static my.com.calvono.rebana.report.ReportConstants.PARAM_TYPE;
import static my.com.calvono.rebana.report.ReportConstants.TYPE_PDF;
import static my.com.calvono.rebana.report.ReportConstants.TYPE_XLSX;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;

import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.report.ReportException;
import my.com.calvono.rebana.report.business.adapter.ReportDataAdapter;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.renderers.SimpleDataRenderer;
import net.sf.jasperreports.repo.RepositoryUtil;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Generic JasperReports generation service.
 *
 * <p>Templates ({@code .jrxml} compiled on the fly, or precompiled {@code .jasper}) are
 * resolved from the configured report path (file system or classpath); ready-to-use
 * {@link JasperReport}s are loaded by {@link JasperTemplateLoader}.
 *
 * <p>The data source resolution strategy is:
 * <ol>
 *   <li>Look up registered {@link ReportDataAdapter ReportDataAdapters} by name. If one
 *       is found and returns data, fill the report with
 *       {@code JRBeanCollectionDataSource(adapter.getData(params))}.</li>
 *   <li>Otherwise, fill the report directly against the primary JDBC connection
 *       (suitable for SQL-query reports with parameters).</li>
 * </ol>
 *
 * <p>Two output formats:
 * <ul>
 *   <li>PDF (default) — paginated.</li>
 *   <li>Excel — xlsx via {@link JRXlsxExporter}, with pagination ignored.</li>
 * </ul>
 */
@Transactional
public class ReportServiceImpl implements ReportService {

    private static final Logger LOG = LoggerFactory.getLogger(ReportServiceImpl.class);

    private final EntityManager entityManager;
    private final JasperTemplateLoader templateLoader;
    private final RebanaProperties properties;

    private final List<ReportDataAdapter<?>> dataAdapters;
    private final Map<String, ReportDataAdapter<?>> adapterRegistry = new HashMap<>();
    private final ObservationRegistry observationRegistry;

    public ReportServiceImpl(EntityManager entityManager,
                             JasperTemplateLoader templateLoader,
                             RebanaProperties properties,
                             List<ReportDataAdapter<?>> dataAdapters,
                             ObjectProvider<ObservationRegistry> observationRegistry) {
        this.entityManager = entityManager;
        this.templateLoader = templateLoader;
        this.properties = properties;
        this.dataAdapters = dataAdapters;
        // Without an ObservationRegistry bean, observations become no-ops rather than failing
        // injection.
        this.observationRegistry = observationRegistry.getIfAvailable(() -> ObservationRegistry.NOOP);
    }

    /**
     * The sort mutates the injected list, so it must be a modifiable list.
     */
    @PostConstruct
    public void initRegistry() {
        // Spring's AnnotationAwareOrderComparator honours @Order and the Ordered
        // interface; on duplicate names the later adapter wins.
        dataAdapters.sort(AnnotationAwareOrderComparator.INSTANCE);
        for (ReportDataAdapter<?> adapter : dataAdapters) {
            // put overwrites, so among adapters with the same name the last in order wins.
            adapterRegistry.put(adapter.getName(), adapter);
        }
        LOG.info("Registered {} report data adapter(s)", adapterRegistry.size());
    }

    @Override
    public void generate(String name, OutputStream out) throws ReportException {
        // A fresh HashMap because the fill steps write into params.
        generate(name, out, new HashMap<>());
    }

    @Override
    public void generate(String name, OutputStream out, Map<String, Object> params) throws ReportException {
        // A missing type key means PDF; the value is compared as an object, so only the exact
        // String "xlsx" selects Excel.
        Object type = params.getOrDefault(PARAM_TYPE, TYPE_PDF);
        if (TYPE_XLSX.equals(type)) {
            generateExcel(name, out, params);
        } else {
            generatePdf(name, out, params);
        }
    }

    @Override
    public void generatePdf(String name, OutputStream out, Map<String, Object> params) throws ReportException {
        // Fill and export run inside one observation; any failure surfaces as ReportException.
        observed(name, TYPE_PDF, params, () -> {
            JasperPrint print = fill(name, params);
            JasperExportManager.exportReportToPdfStream(print, out);
        });
    }

    @Override
    public void generateExcel(String name, OutputStream out, Map<String, Object> params) throws ReportException {
        observed(name, TYPE_XLSX, params, () -> {
            // Fill as one continuous page so the sheet has no page breaks.
            params.put(JRParameter.IS_IGNORE_PAGINATION, true);

            // The pagination flag must be in params before filling; setting it afterwards has no
            // effect on the fill.
            JasperPrint print = fill(name, params);

            JRXlsxExporter exporter = new JRXlsxExporter();
            exporter.setExporterInput(new SimpleExporterInput(print));
            exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));

            SimpleXlsxReportConfiguration config = new SimpleXlsxReportConfiguration();
            // Cell types are detected so numeric fields are stored as numbers in the sheet.
            config.setDetectCellType(true);
            config.setCollapseRowSpan(false);
            config.setRemoveEmptySpaceBetweenRows(true);
            config.setRemoveEmptySpaceBetweenColumns(true);
            config.setWrapText(false);
            exporter.setConfiguration(config);

            exporter.exportReport();
        });
    }

    @Override
    public ReportDataAdapter<?> findDataAdapter(String name) {
        return adapterRegistry.get(name);
    }

    /**
     * @return the report filled from the adapter's beans (when a ReportDataAdapter is
     * registered and returns data) or from the primary JDBC connection (default)
     */
    private JasperPrint fill(String name, Map<String, Object> params) throws Exception {
        ReportDataAdapter<?> adapter = adapterRegistry.get(name);

        // The adapter resolves the template name (so several adapters may share one
        // template); fall back to the report name when there is no adapter.
        String template = adapter != null ? adapter.getTemplate() : name;

        LOG.debug("Report {} using template {} adapter {}",
                name, template, adapter == null ? "none" : adapter.getClass().getSimpleName());

        JasperReport report = templateLoader.load(template);

        // Exposed as $P{P_REPORT_PATH} for sub-reports / includes, e.g.
        // <include resourceName="classpath:$P{P_REPORT_PATH}common/header.jrxml"/> — they
        // must resolve on the same source ({@code P_REPORT_PATH} + file path).
        params.put(P_REPORT_PATH, templateLoader.getReportPath());

        appendLogo(params);

        if (adapter != null) {
            List<?> data = adapter.getData(params);
            // Only null falls through to JDBC; an empty list still takes the bean path.
            if (data != null) {
                LOG.debug("Report {} data size {}", name, data.size());
                return JasperFillManager.fillReport(report, params,
                        new JRBeanCollectionDataSource(data));
            }
        }

        // Uses the connection of the current transaction, which the class-level @Transactional
        // keeps open across the fill.
        Session session = entityManager.unwrap(Session.class);
        return session.doReturningWork(c -> fillFromConnection(report, params, c));
    }

    private JasperPrint fillFromConnection(JasperReport report, Map<String, Object> params, Connection c) {
        try {
            return JasperFillManager.fillReport(report, params, c);
        } catch (JRException e) {
            // doReturningWork's callback cannot throw checked exceptions; the wrapped JRException
            // is unwrapped by asReportException's cause walk.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inject the configured report logo as
     * {@code $P{LOGO_IMAGE}} when provided. Best-effort — a missing/unreadable logo
     * never fails report generation.
     */
    private void appendLogo(Map<String, Object> params) {
        String logo = properties.getReport().getLogo();
        if (!StringUtils.hasText(logo)) {
            return;
        }
        try {
            // A failed load leaves LOGO_IMAGE unset, so templates must tolerate a missing value.
            // The bytes are read here, so a missing logo is caught now instead of failing the fill.
            params.put(P_LOGO_IMAGE, SimpleDataRenderer.getInstance(
                    RepositoryUtil.getInstance(DefaultJasperReportsContext.getInstance()).getBytesFromLocation(logo)));
        } catch (Exception e) {
            LOG.warn("Report logo not loadable from classpath: {}", logo);
        }
    }

    @FunctionalInterface
    private interface ReportWork {
        void run() throws Exception;
    }

    /**
     * Run a report generation step inside a {@code rebana.report} observation tagged
     * by report name and output type, converting failures to {@link ReportException}.
     */
    private void observed(String name, String type, Map<String, Object> params,
                          ReportWork work) throws ReportException {
        // Report name is tagged low-cardinality, which assumes a bounded set of report names.
        Observation observation = Observation.createNotStarted("rebana.report", observationRegistry)
                .lowCardinalityKeyValue("report", name)
                .lowCardinalityKeyValue("type", type);
        try {
            // observeChecked records the error on the observation before it is rethrown here.
            observation.observeChecked(work::run);
        } catch (ReportException e) {
            throw e;
        } catch (Exception e) {
            throw asReportException(name, params, e);
        } catch (Throwable t) {
            // Errors are also converted, so callers only ever see ReportException.
            throw new ReportException(t);
        }
    }

    /**
     * Wrap an exception as a ReportException, walking the cause chain to surface
     * the root cause (e.g. the real SQL error vs. a generic JRException wrapper).
     */
    private ReportException asReportException(String name,
                                              Map<String, Object> params,
                                              Exception e) {
        Throwable root = e;
        // Walks to the deepest cause; a cycle in the cause chain would loop here.
        while (root.getCause() != null) {
            root = root.getCause();
        }
        LOG.error("Report generation failed. report={}, exType={}, msg={}",
                name, e.getClass().getName(), e.getMessage(), e);
        LOG.error("Root cause. report={}, rootType={}, rootMsg={}",
                name, root.getClass().getName(), root.getMessage());
        // Only the keys are logged, not the parameter values.
        LOG.error("Report params keys. report={}, keys={}",
                name, params == null ? "null" : params.keySet());
        return new ReportException("Unable to generate report: " + name
                + ". Root cause: " + root.getClass().getName() + ": " + root.getMessage(), e);
    }
}
