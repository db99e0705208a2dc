/*
 * Generates reports through ReportService from the example host's templates and inspects the
 * output. text joins the extracted text of every PDF page, images counts the XObjects on page 1,
 * and unzip maps each XLSX zip part to its content. The tests cover PDF and XLSX filled by a
 * template's SQL, adapter rows versus the SQL fallback, and a missing template versus a missing
 * logo. The last test changes the shared RebanaProperties bean and restores it in a finally block.
 */
package my.com.calvono.rebana.report.business.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.report.ReportException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fills the example host's reports/example.jrxml (the users' real names, under the logo).
 */
class ReportServiceImplTest extends ExampleHostTest {

    @Autowired
    private ReportService reportService;

    @Autowired
    private RebanaProperties properties;

    @Test
    void pdfAndXlsxAreFilledFromTheTemplatesOwnSql() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        reportService.generatePdf("example", pdf, new HashMap<>());
        PdfReader reader = new PdfReader(pdf.toByteArray());
        assertThat(text(reader)).contains("Example report", "Administrator");
        // Exactly one XObject on page 1. The missing-logo test below brings this count to zero.
        assertThat(images(reader)).isOne();

        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The "_$type" parameter set to "xlsx" makes generate write a workbook instead of a PDF.
        reportService.generate("example", xlsx, new HashMap<>(Map.of("_$type", "xlsx")));
        Map<String, String> parts = unzip(xlsx.toByteArray());
        assertThat(parts).containsKey("xl/workbook.xml");
        // The XLSX is a zip containing xl/workbook.xml, and the user's name must appear in at
        // least one of its parts.
        assertThat(String.join("", parts.values())).contains("Administrator");
    }

    @Test
    void adapterRowsFillTheSharedTemplateUnlessItReturnsNull() throws Exception {
        String name = unique("Row ");
        ByteArrayOutputStream fromAdapter = new ByteArrayOutputStream();
        // Passing "names" makes the report show only the given row and not the SQL result
        // "Administrator". The call without parameters below falls back to the template's SQL.
        reportService.generate("example-names", fromAdapter, new HashMap<>(Map.of("names", List.of(name))));
        assertThat(text(new PdfReader(fromAdapter.toByteArray()))).contains(name).doesNotContain("Administrator");

        ByteArrayOutputStream fromSql = new ByteArrayOutputStream();
        reportService.generate("example-names", fromSql);
        assertThat(text(new PdfReader(fromSql.toByteArray()))).contains("Administrator");
    }

    @Test
    void missingTemplateFailsButMissingLogoDoesNot() throws Exception {
        // An unknown report name throws ReportException with "not found" in its message.
        assertThatThrownBy(() -> reportService.generatePdf("no-such-report", new ByteArrayOutputStream(), new HashMap<>()))
                .isInstanceOf(ReportException.class).hasMessageContaining("not found");

        // RebanaProperties is shared by the whole application context, so the logo path is saved
        // and put back in finally to keep later tests unaffected.
        String logo = properties.getReport().getLogo();
        properties.getReport().setLogo("reports/no-such-logo.png");
        try {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            reportService.generatePdf("example", pdf, new HashMap<>());
            PdfReader reader = new PdfReader(pdf.toByteArray());
            assertThat(text(reader)).contains("Administrator");
            // With the logo file missing, the PDF is still produced with its text but has no
            // image.
            assertThat(images(reader)).isZero();
        } finally {
            properties.getReport().setLogo(logo);
        }
    }

    private static String text(PdfReader reader) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages
            // inclusive.
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        return text.toString();
    }

    private static int images(PdfReader reader) {
        PdfDictionary xObjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // A page without an XObject dictionary counts as 0 images.
        return xObjects == null ? 0 : xObjects.getKeys().size();
    }

    private static Map<String, String> unzip(byte[] bytes) throws Exception {
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // readAllBytes on a ZipInputStream reads only to the end of the current entry, so
                // each part gets its own content.
                parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }
}
