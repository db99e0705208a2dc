package my.com.calvono.rebana.report.business.adapter;

import java.util.List;
import java.util.Map;

/**
 * Bridge between the generic report endpoint and a concrete report.
 * <p>
 * Each report registers one implementation; {@code name} is the lookup key and, by
 * default, the report template name.
 * <p>
 * Without an adapter for a given name, or when the adapter returns no data, the service
 * falls back to direct JDBC filling against the primary DB (suitable for SQL-query
 * reports with {@code $P{...}} parameters).
 *
 * @param <X> the bean type the report consumes
 */
public interface ReportDataAdapter<X> {

    /**
     * Lookup key in the service registry; when two adapters share a name, only one stays
     * reachable.
     */
    String getName();

    /**
     * Report template name; defaults to {@link #getName()}.
     */
    default String getTemplate() {
        // Override to let several adapters share one template.
        return getName();
    }

    /**
     * Returning null, not an empty list, makes the service fill from the JDBC connection instead;
     * an empty list fills an empty bean report.
     */
    List<X> getData(Map<String, Object> parameters) throws Exception;

}
