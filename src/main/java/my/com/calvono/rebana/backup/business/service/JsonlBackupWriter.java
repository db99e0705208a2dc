package my.com.calvono.rebana.backup.business.service;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamWriteFeature;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import my.com.calvono.rebana.backup.domain.BackupFormat;

/**
 * {@link BackupFormat#JSONL}: one JSON object per row, keyed by column label, each followed by a
 * line feed. NULL is {@code null}, numbers and booleans stay themselves, dates and times are
 * ISO-8601 strings, {@code byte[]} is base64 and anything else its string form. The target stream
 * is flushed, not closed: gzip and closing are the service's.
 */
public class JsonlBackupWriter implements BackupWriter {

    /**
     * With AUTO_CLOSE_TARGET off, closing the generator at the end of write flushes its buffer but
     * leaves the caller's stream open.
     */
    private final JsonFactory factory = JsonFactory.builder()
            .disable(StreamWriteFeature.AUTO_CLOSE_TARGET)
            .build();

    @Override
    public BackupFormat format() {
        return BackupFormat.JSONL;
    }

    @Override
    public long write(ResultSet resultSet, OutputStream out) throws Exception {
        ResultSetMetaData meta = resultSet.getMetaData();
        int columns = meta.getColumnCount();
        long rows = 0;
        try (JsonGenerator json = factory.createGenerator(out, JsonEncoding.UTF8)) {
            // Jackson puts a space between root values by default; with no separator, the raw line
            // feed below is the only thing between rows.
            json.setRootValueSeparator(null);
            while (resultSet.next()) {
                json.writeStartObject();
                for (int i = 1; i <= columns; i++) {
                    // The key is the column label, so an alias in the query names the key.
                    json.writeFieldName(meta.getColumnLabel(i));
                    value(json, resultSet.getObject(i));
                }
                json.writeEndObject();
                json.writeRaw('\n');
                rows++;
            }
        }
        return rows;
    }

    private static void value(JsonGenerator json, Object value) throws Exception {
        // Case order is forced: a supertype before its subtype would not compile, e.g. Date before
        // Timestamp, or Number before BigDecimal.
        switch (value) {
            case null -> json.writeNull();
            case Boolean b -> json.writeBoolean(b);
            case BigDecimal d -> json.writeNumber(d);
            case BigInteger i -> json.writeNumber(i);
            case Double d -> json.writeNumber(d);
            case Float f -> json.writeNumber(f);
            // Integer, Long, Short and Byte land here; any other Number loses its fraction through
            // longValue.
            case Number n -> json.writeNumber(n.longValue());
            // Base64 in Jackson's default variant.
            case byte[] bytes -> json.writeBinary(bytes);
            // Timestamp, SQL Date and SQL Time are written as local values without a zone; a plain
            // Date is a UTC instant.
            case Timestamp ts -> json.writeString(ts.toLocalDateTime().toString());
            case java.sql.Date date -> json.writeString(date.toLocalDate().toString());
            case java.sql.Time time -> json.writeString(time.toLocalTime().toString());
            case Date date -> json.writeString(date.toInstant().toString());
            case TemporalAccessor temporal -> json.writeString(temporal.toString());
            default -> json.writeString(value.toString());
        }
    }
}
