package my.com.calvono.rebana.report.business.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.report.ReportException;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

public class JasperTemplateLoader {

    private static final Logger LOG = LoggerFactory.getLogger(JasperTemplateLoader.class);

    private final RebanaProperties properties;

    public JasperTemplateLoader(RebanaProperties properties) {
        this.properties = properties;
    }

    /**
     * Resolve the configured report directory — injected into every
     * report as {@code $P{P_REPORT_PATH}} for sub-reports / includes, e.g.
     * {@code $P{P_REPORT_PATH} + "other.jasper"} or
     * {@code <include resourceName="classpath:$P{P_REPORT_PATH}header.jrxml"/>}.
     *
     * <p>The path may be a file-system directory such as
     * {@code "src/test/resources/reports/"}; otherwise it is looked up on the classpath.
     */
    public String getReportPath() {
        return properties.getReport().getPath();
    }

    /**
     * Load a ready-to-use compiled {@link JasperReport}, preferring an {@code .jrxml}
     * which is compiled on the fly and falling back to a precompiled {@code .jasper}.
     *
     * @throws my.com.calvono.rebana.report.ReportException when no template or compiled file has been found
     */
    public JasperReport load(String templateName) throws ReportException {
        // Declared outside the try so each lookup can reuse it; each found stream is closed by its
        // own try-with-resources.
        InputStream in = null;

        try {
            in = open(templateName + ".jrxml");
            // The .jrxml wins over a .jasper of the same name and is compiled on every call, with
            // no caching.
            if (in != null) {
                try (InputStream s = in) {
                    return JasperCompileManager.compileReport(s);
                }
            }

            in = open(templateName + ".jasper");
            if (in != null) {
                try (InputStream s = in) {
                    return (JasperReport) JRLoader.loadObject(s);
                }
            }

            throw new ReportException("Report template not found: " + templateName
                    + " (searched " + getReportPath() + " on file system and classpath)");

        } catch (ReportException e) {
            // Rethrown as is so the not-found message is not wrapped by the generic handler below.
            throw e;
        } catch (Exception e) {
            throw new ReportException("Failed to load report template: " + templateName, e);
        }
    }

    /**
     * Open a report file, trying the configured directory as a real file-system path
     * first (covers the dev override, e.g. {@code src/test/resources/reports/}) and then
     * falling back to the classpath.
     *
     * @return a stream over the file, or {@code null} when absent in both locations
     *         or when the name resolves outside the configured directory
     */
    private InputStream open(String name) throws IOException {
        String directory = getReportPath();
        // The separator is always added, so a configured path ending in "/" gives a doubled
        // separator, which normalisation in isWithinDirectory removes.
        String path = directory + File.separator + name;
        LOG.debug("Looking up report template {}", path);

        // Names such as "../x" are rejected before any file or classpath access.
        if (!isWithinDirectory(directory, path)) {
            LOG.warn("Report template {} resolves outside the report directory", name);
            return null;
        }

        // The file system is tried first so a local directory overrides a packaged template of the
        // same path.
        File file = new File(path);
        if (file.isFile()) {
            return new FileInputStream(file);
        }

        // The same relative path is reused as a classpath location; it is not re-checked there.
        ClassPathResource resource = new ClassPathResource(path);
        if (resource.exists()) {
            return resource.getInputStream();
        }
        return null;
    }

    private static boolean isWithinDirectory(String directory, String path) {
        // The trailing separator plus normalize makes "reports" and "reports/" compare equally;
        // startsWith compares whole path segments, so "reports2" does not pass.
        Path base = Paths.get(directory + File.separator).toAbsolutePath().normalize();
        Path target = Paths.get(path).toAbsolutePath().normalize();
        // A name resolving to the directory itself is refused.
        return target.startsWith(base) && !target.equals(base);
    }
}
