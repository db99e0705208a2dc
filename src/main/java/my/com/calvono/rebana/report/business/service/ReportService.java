package my.com.calvono.rebana.report.business.service;

import java.io.OutputStream;
import java.util.Map;

import my.com.calvono.rebana.report.ReportException;
import my.com.calvono.rebana.report.business.adapter.ReportDataAdapter;

public interface ReportService {

    /**
     * Uses an empty mutable map, so the output is PDF.
     */
    void generate(String name, OutputStream out) throws ReportException;

    /**
     * Generate the named report, choosing the output format from the {@code _$type}
     * request parameter ({@code xlsx} for spreadsheet, PDF otherwise).
     */
    void generate(String name, OutputStream out, Map<String, Object> params) throws ReportException;

    /**
     * Implementations may add entries to params, so callers must pass a mutable map.
     */
    void generatePdf(String name, OutputStream out, Map<String, Object> params) throws ReportException;

    /**
     * Adds IS_IGNORE_PAGINATION to params, so the map must be mutable.
     */
    void generateExcel(String name, OutputStream out, Map<String, Object> params) throws ReportException;

    /**
     * Find a registered {@link ReportDataAdapter} by name (null when none).
     */
    ReportDataAdapter<?> findDataAdapter(String name);

}
