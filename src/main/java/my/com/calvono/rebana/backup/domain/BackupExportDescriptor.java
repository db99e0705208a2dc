/*
 * Immutable description of one export: its name, source table, columns, optional where clause,
 * cron, format and watermark column. validate checks the naming fields against strict patterns;
 * the where clause and cron are not checked.
 */
package my.com.calvono.rebana.backup.domain;

import java.util.List;
import java.util.regex.Pattern;

public record BackupExportDescriptor(
        String name,
        String table,
        List<String> columns,
        String where,
        String cron,
        BackupFormat format,
        String watermarkColumn) {

    /**
     * Lowercase letters, digits and hyphens, starting with a letter or digit, 1 to 64 characters.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9-]{0,63}");

    /**
     * A letter or underscore followed by up to 127 letters, digits, underscores or dollar signs.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$]{0,127}");

    /**
     * A null column list becomes empty. List.copyOf makes an unmodifiable snapshot, so later
     * changes to the caller's list are not seen, and it throws NullPointerException for null
     * elements.
     */
    public BackupExportDescriptor {
        columns = columns == null ? List.of() : List.copyOf(columns);
    }

    /**
     * Collects every problem before throwing a single IllegalStateException. For example, name
     * "Daily" with a null format reports both the name and the format problems in one message.
     */
    public void validate() {
        StringBuilder problems = new StringBuilder();
        if (name == null || !NAME.matcher(name).matches()) {
            problems.append(" name must match [a-z0-9-] (max 64), got '").append(name).append("';");
        }
        if (table == null || !isTableIdentifier(table)) {
            problems.append(" table must be a plain (optionally schema-qualified) identifier, got '")
                    .append(table).append("';");
        }
        for (String column : columns) {
            if (column == null || !IDENTIFIER.matcher(column).matches()) {
                problems.append(" column '").append(column).append("' is not a plain identifier;");
            }
        }
        if (watermarkColumn != null && !IDENTIFIER.matcher(watermarkColumn).matches()) {
            problems.append(" watermark-column '").append(watermarkColumn).append("' is not a plain identifier;");
        }
        if (format == null) {
            problems.append(" format is required;");
        }
        if (problems.length() > 0) {
            throw new IllegalStateException("Invalid backup export '" + name + "':" + problems);
        }
    }

    private static boolean isTableIdentifier(String table) {
        // The -1 limit keeps trailing empty parts, so "public." splits into ["public", ""] and the
        // empty part fails IDENTIFIER. "a.b.c" has three parts and is rejected by the length
        // check.
        String[] parts = table.split("\\.", -1);
        if (parts.length > 2) {
            return false;
        }
        for (String part : parts) {
            if (!IDENTIFIER.matcher(part).matches()) {
                return false;
            }
        }
        return true;
    }
}
