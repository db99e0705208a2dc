package my.com.calvono.rebana.example;

import java.util.List;
import java.util.Map;

import lombok.Value;

import my.com.calvono.rebana.report.business.adapter.ReportDataAdapter;

import org.springframework.stereotype.Component;

/**
 * The example host's data adapter: fills the "example" template from the names passed in the
 * {@code names} parameter, or leaves it to the template's own SQL when none are passed.
 */
@Component
public class ExampleReportDataAdapter implements ReportDataAdapter<ExampleReportDataAdapter.Row> {

    @Value
    public static class Row {
        String name;
    }

    @Override
    public String getName() {
        return "example-names";
    }

    @Override
    public String getTemplate() {
        return "example";
    }

    @Override
    public List<Row> getData(Map<String, Object> parameters) {
        Object names = parameters.get("names");
        // A null list leaves the template to its own SQL. "names" must be a List of Strings, or
        // the casts fail.
        return names == null ? null : ((List<?>) names).stream().map(n -> new Row((String) n)).toList();
    }
}
