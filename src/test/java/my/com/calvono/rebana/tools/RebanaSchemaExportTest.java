package my.com.calvono.rebana.tools;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class RebanaSchemaExportTest {

    private static final String DATABASE = "rebana_identity_export";
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + DATABASE;

    @Test
    void exportedDdlAppliesToAnEmptyDatabase() throws Exception {
        Path output = Path.of("target", "schema-export-test.sql");
        // Drops any copy left by an earlier run and creates an empty database owned by rebana, the
        // user that later applies the DDL.
        server("drop database if exists " + DATABASE, "create database " + DATABASE + " owner rebana");
        try {
            System.setProperty("schema.url", URL);
            System.setProperty("schema.output", output.toString());
            System.setProperty("schema.packages", "my.com.calvono.rebana.core.domain");
            try {
                // The properties are cleared in a finally so other tests in the same JVM never see
                // them, even when the export throws.
                RebanaSchemaExport.main(new String[0]);
            } finally {
                System.clearProperty("schema.url");
                System.clearProperty("schema.output");
                System.clearProperty("schema.packages");
            }

            String ddl = Files.readString(output);
            assertThat(ddl).containsIgnoringCase("create table CNG_PCPL")
                    .contains("ADD CONSTRAINT CK_CNG_PCPL_PRINCIPAL_TYPE CHECK (PRINCIPAL_TYPE IN (0, 1))",
                            "CREATE OR REPLACE FUNCTION to_principal_type_name(status smallint)");
            try (Connection connection = DriverManager.getConnection(URL, "rebana", "rebana");
                 Statement statement = connection.createStatement()) {
                // The whole file is sent as one statement string.
                statement.execute(ddl);
                ResultSet names = statement.executeQuery("select to_principal_type_name(1::smallint), "
                        + "(select count(*) from information_schema.tables where table_schema = 'public' and table_name like 'cng_%')");
                names.next();
                // The function maps 1 to "GROUP", one of the two values the check constraint
                // allows.
                assertThat(names.getString(1)).isEqualTo("GROUP");
                assertThat(names.getInt(2)).isGreaterThan(20);
            }
        } finally {
            // The exporter leaves its own connection pool open, as a one-shot process may.
            server("drop database if exists " + DATABASE + " with (force)");
        }
    }

    /**
     * Runs each statement in order on the postgres maintenance database, because a database cannot
     * be created or dropped over a connection to itself.
     */
    private static void server(String... sql) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = connection.createStatement()) {
            for (String each : sql) {
                statement.execute(each);
            }
        }
    }
}
