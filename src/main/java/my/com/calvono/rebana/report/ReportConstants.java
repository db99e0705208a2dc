package my.com.calvono.rebana.report;

/**
 * Conventions for the report engine, configured under {@code rebana.report.*}.
 */
public interface ReportConstants {

    /**
     * Request parameter that carries the report name.
     */
    String PARAM_REPORT = "report";
    /**
     * Request parameter that selects the output type ({@code pdf} or {@code xlsx}).
     */
    String PARAM_TYPE = "_$type";

    /**
     * Only TYPE_XLSX is compared in the service; any other value, including an unknown one,
     * produces PDF.
     */
    String TYPE_PDF = "pdf";
    String TYPE_XLSX = "xlsx";

    // JasperReports parameter injected for sub-reports / includes, e.g.
    //   <subreport...><subreportExpression><![CDATA[$P{P_REPORT_PATH} + "other.jasper"]]></subreportExpression></subreport>
    // or <include resourceName="classpath:$P{P_REPORT_PATH}common/header.jrxml"/>
    // Holds the configured report path.
    String P_REPORT_PATH = "P_REPORT_PATH";

    // JasperReports parameter holding the resolved logo image.
    String P_LOGO_IMAGE = "LOGO_IMAGE";

}
