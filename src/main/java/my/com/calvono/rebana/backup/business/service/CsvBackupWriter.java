package my.com.calvono.rebana.backup.business.service;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import my.com.calvono.rebana.backup.domain.BackupFormat;

/**
 * {@link BackupFormat#CSV}: UTF-8, a header row of the column labels, then one line per row with
 * RFC 4180 quoting (CRLF line ends; a field holding a comma, quote, CR or LF is quoted with its
 * quotes doubled). SQL NULL is an empty field. The stream is flushed, not closed: gzip and closing
 * are the service's.
 */
public class CsvBackupWriter implements BackupWriter {

    @Override
    public BackupFormat format() {
        return BackupFormat.CSV;
    }

    @Override
    public long write(ResultSet resultSet, OutputStream out) throws Exception {
        // The writer is never closed: that would close the caller's stream, which the service
        // still has to gzip or close.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        ResultSetMetaData meta = resultSet.getMetaData();
        int columns = meta.getColumnCount();
        for (int i = 1; i <= columns; i++) {
            // Labels rather than names, so a column alias in the export query becomes the header.
            field(writer, i, meta.getColumnLabel(i));
        }
        writer.write("\r\n");
        long rows = 0;
        while (resultSet.next()) {
            for (int i = 1; i <= columns; i++) {
                Object value = resultSet.getObject(i);
                // The driver object's toString is written as is; dates and numbers get no
                // formatting of their own.
                field(writer, i, value == null ? null : value.toString());
            }
            writer.write("\r\n");
            rows++;
        }
        // OutputStreamWriter buffers encoded chars; without this flush the last rows could stay in
        // the buffer.
        writer.flush();
        return rows;
    }

    private static void field(Writer writer, int index, String value) throws Exception {
        // The comma goes before every field but the first, even a null one, so NULL still holds
        // its column.
        if (index > 1) {
            writer.write(',');
        }
        if (value == null) {
            return;
        }
        // Example: the value a"b,c is written as "a""b,c".
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0) {
            writer.write('"');
            writer.write(value.replace("\"", "\"\""));
            writer.write('"');
        } else {
            writer.write(value);
        }
    }
}
