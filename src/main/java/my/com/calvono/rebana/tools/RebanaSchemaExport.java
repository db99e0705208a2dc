/*
 * Generates a PostgreSQL DDL script from the JPA-mapped classes found under the built-in Rebana
 * model packages and any extra packages given. main reads settings from system properties, empties
 * the output file and builds a connection pool. exportSchema then scans the packages and builds
 * Hibernate metadata from them. It writes the CREATE statements to the file and the console, then
 * reopens the file in append mode to add a CHECK constraint and a PL/pgSQL name function for each
 * enum column. The appended part must follow the Hibernate output, because each ALTER TABLE refers
 * to a table created earlier in the script.
 */
package my.com.calvono.rebana.tools;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.MappedSuperclass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tool.schema.SourceType;
import org.hibernate.tool.schema.TargetType;
import org.hibernate.tool.schema.internal.exec.ScriptTargetOutputToFile;
import org.hibernate.tool.schema.internal.exec.ScriptTargetOutputToStdout;
import org.hibernate.tool.schema.spi.ExecutionOptions;
import org.hibernate.tool.schema.spi.SchemaCreator;
import org.hibernate.tool.schema.spi.SchemaManagementTool;
import org.hibernate.tool.schema.spi.SchemaManagementToolCoordinator;
import org.hibernate.tool.schema.spi.ScriptSourceInput;
import org.hibernate.tool.schema.spi.ScriptTargetOutput;
import org.hibernate.tool.schema.spi.SourceDescriptor;
import org.hibernate.tool.schema.spi.TargetDescriptor;
import org.postgresql.Driver;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

/**
 * Standalone schema exporter for the complete Rebana Framework schema.
 *
 * <p>Creates the DDL from the mapped entities of the Rebana packages and appends
 * CHECK constraints and name functions for enum columns.</p>
 *
 * <p>Configuration via system properties:</p>
 * <ul>
 *   <li>{@code schema.url} - JDBC URL (default: jdbc:postgresql://localhost:5432/rebana)</li>
 *   <li>{@code schema.username} - Username (default: rebana)</li>
 *   <li>{@code schema.password} - Password (default: rebana)</li>
 *   <li>{@code schema.output} - Output file path (default: target/schema-export.sql)</li>
 *   <li>{@code schema.packages} - Additional packages to scan, comma-separated (optional)</li>
 * </ul>
 *
 * <p>Usage:</p>
 * <pre>
 *   java -cp &lt;classpath&gt; my.com.calvono.rebana.tools.RebanaSchemaExport
 * </pre>
 */
public class RebanaSchemaExport {

    /**
     * All Rebana module packages.
     */
    private static final List<String> REBANA_PACKAGES = List.of(
        "my.com.calvono.rebana.common.domain.model",
        "my.com.calvono.rebana.eav.domain.model",
        "my.com.calvono.rebana.identity.domain.model",
        "my.com.calvono.rebana.security.domain.model",
        "my.com.calvono.rebana.system.domain.model",
        "my.com.calvono.rebana.tax.domain.model",
        "my.com.calvono.rebana.workflow.domain.model"
    );

    public static void main(String[] args) throws IOException {
        String url = sysProp("schema.url", "jdbc:postgresql://localhost:5432/rebana");
        String username = sysProp("schema.username", "rebana");
        String password = sysProp("schema.password", "rebana");
        String output = sysProp("schema.output", "target/schema-export.sql");
        String extraPkgs = sysProp("schema.packages", "");

        // Build package list
        Set<String> packages = new LinkedHashSet<>(REBANA_PACKAGES);
        // The built-in packages come first and keep their order. Extra entries are trimmed, empty
        // ones from stray commas are dropped, and the set ignores repeats, so "a.b, ,c.d" adds a.b
        // and c.d.
        if (extraPkgs != null && !extraPkgs.isBlank()) {
            for (String pkg : extraPkgs.split(",")) {
                String trimmed = pkg.trim();
                if (!trimmed.isEmpty()) {
                    packages.add(trimmed);
                }
            }
        }

        // Runs before the export, so the script starts from an empty file on every run.
        prepareOutputFile(output);
        BasicDataSource dataSource = buildDataSource(url, username, password);
        exportSchema(dataSource, output, packages.toArray(new String[0]));
    }

    /**
     * A property that is absent or only whitespace falls back to the default.
     */
    private static String sysProp(String key, String defaultValue) {
        String value = System.getProperty(key);
        return (value != null && !value.isBlank()) ? value : defaultValue;
    }

    /**
     * Missing parent directories are created first; a bare file name has no parent and skips that
     * step. Opening a PrintWriter on an existing file truncates it, which clears the old script.
     */
    private static void prepareOutputFile(String outputFile) throws IOException {
        var path = new File(outputFile).toPath();
        if (path.getParent() != null && Files.notExists(path.getParent())) {
            Files.createDirectories(path.getParent());
        }
        if (Files.exists(path)) {
            try (var writer = new PrintWriter(path.toFile())) {
                writer.write("");
            }
        } else {
            Files.createFile(path);
        }
    }

    /**
     * A pool of PostgreSQL connections, handed to Hibernate through the registry in exportSchema.
     */
    private static BasicDataSource buildDataSource(String url, String username, String password) {
        BasicDataSource ds = new BasicDataSource();
        ds.setDriverClassName(Driver.class.getName());
        ds.setUrl(url);
        ds.setUsername(username);
        ds.setPassword(password);
        return ds;
    }

    private static void exportSchema(DataSource dataSource, String outputFile, String... packagesToScan) {
        // The dialect sets the PostgreSQL syntax of the DDL. FORMAT_SQL spreads each statement
        // over several lines, and the delimiter ends each one with ';'.
        StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
                .applySetting("hibernate.connection.datasource", dataSource)
                .applySetting(AvailableSettings.DIALECT, PostgreSQLDialect.class.getName())
                .applySetting(AvailableSettings.FORMAT_SQL, "true")
                .applySetting(AvailableSettings.HBM2DDL_DELIMITER, ";")
                .build();
        try {
            MetadataSources metadataSources = new MetadataSources(registry);

            // Scan packages
            Set<Class<?>> allAnnotated = new HashSet<>();
            for (String basePkg : packagesToScan) {
                // ClasspathHelper.forPackage yields whole classpath roots that contain the
                // package, so the scan can also return classes from other packages in the same
                // roots; the prefix filters below drop those.
                Reflections reflections = new Reflections(new ConfigurationBuilder()
                        .setUrls(ClasspathHelper.forPackage(basePkg))
                        .setScanners(Scanners.TypesAnnotated, Scanners.SubTypes));

                Set<Class<?>> entities = reflections.getTypesAnnotatedWith(Entity.class, true);
                Set<Class<?>> embeddables = reflections.getTypesAnnotatedWith(Embeddable.class, true);
                Set<Class<?>> mapped = reflections.getTypesAnnotatedWith(MappedSuperclass.class, true);

                // Filter by package to be safe
                entities.removeIf(c -> !c.getPackageName().startsWith(basePkg));
                embeddables.removeIf(c -> !c.getPackageName().startsWith(basePkg));
                mapped.removeIf(c -> !c.getPackageName().startsWith(basePkg));

                // allAnnotated is a set, so a class found under two overlapping packages is
                // registered only once.
                allAnnotated.addAll(entities);
                allAnnotated.addAll(embeddables);
                allAnnotated.addAll(mapped);
            }

            for (Class<?> clazz : allAnnotated) {
                metadataSources.addAnnotatedClass(clazz);
            }
            // Builds Hibernate's mapping model; a mapping error thrown here ends up in the catch
            // below.
            var metadata = metadataSources.buildMetadata();

            // List found entities (diagnostic)
            System.out.println("== Entities found (" + metadata.getEntityBindings().size() + ") ==");
            // Prints each bound entity with its table, for example TaxCodeEntity -> CNG_TAX_CODE,
            // so a class that was not picked up shows before the DDL.
            metadata.getEntityBindings().forEach(p -> {
                var t = p.getTable();
                System.out.println("  " + p.getClassName() + " -> " + (t != null ? t.getName() : "<no-table>"));
            });

            // Prepare target outputs
            var scriptFile = new File(outputFile);
            var fileTarget = new ScriptTargetOutputToFile(scriptFile, StandardCharsets.UTF_8.name());
            var stdoutTarget = new ScriptTargetOutputToStdout();

            // Target descriptor
            TargetDescriptor targetDescriptor = new TargetDescriptor() {
                @Override
                public EnumSet<TargetType> getTargetTypes() {
                    // SCRIPT sends the DDL to fileTarget, and STDOUT also prints it to the
                    // console.
                    return EnumSet.of(TargetType.SCRIPT, TargetType.STDOUT);
                }
                @Override
                public ScriptTargetOutput getScriptTargetOutput() {
                    return fileTarget;
                }
            };

            // Source descriptor - METADATA
            SourceDescriptor sourceDescriptor = new SourceDescriptor() {
                @Override
                public SourceType getSourceType() {
                    // METADATA builds the DDL from the mapped classes alone, so no source script
                    // is needed and null is returned for it.
                    return SourceType.METADATA;
                }
                @Override
                public ScriptSourceInput getScriptSourceInput() {
                    return null;
                }
            };

            // Config map & execution options
            Map<String, Object> configValues = new HashMap<>();
            // The execution options and the schema creator are both built from this map, so
            // formatting and the ';' delimiter are set here as well as in the registry.
            configValues.put(AvailableSettings.FORMAT_SQL, "true");
            configValues.put(AvailableSettings.HBM2DDL_DELIMITER, ";");
            ExecutionOptions executionOptions =
                    SchemaManagementToolCoordinator.buildExecutionOptions(configValues, exception -> {
                        System.err.println("Schema export warning: " + exception.getMessage());
                    });

            // Tool + creator
            SchemaManagementTool tool = registry.getService(SchemaManagementTool.class);
            // The doCreation call below is given a filter that accepts every contribution, so all
            // mapped objects get DDL.
            SchemaCreator creator = tool.getSchemaCreator(configValues);

            // Create schema
            creator.doCreation(metadata, executionOptions, contribution -> true,
                    sourceDescriptor, targetDescriptor);

            // Append enum constraints after CREATE TABLEs
            try (PrintWriter writer = new PrintWriter(new FileOutputStream(outputFile, true))) {
                // The stream was opened in append mode, so Hibernate's CREATE statements already
                // in the file stay above these lines.
                Set<Class<?>> written = new HashSet<>();
                for (String basePkg : packagesToScan) {
                    // A header is written for every package, even one that yields no new entities.
                    writer.println();
                    writer.println("-- Enum constraints for package: " + basePkg);
                    // A class under two overlapping packages is written under the first only, as
                    // its constraints may be added once.
                    Set<Class<?>> entities = allAnnotated.stream()
                            .filter(c -> c.isAnnotationPresent(Entity.class))
                            .filter(c -> c.getPackageName().startsWith(basePkg))
                            .filter(written::add)
                            .collect(Collectors.toCollection(LinkedHashSet::new));

                    for (Class<?> entityClass : entities) {
                        // This is the physical table name, for example CNG_TAX_CODE for
                        // TaxCodeEntity, which both the ALTER TABLE and the constraint name use.
                        String tableName = resolveTableName(metadata, entityClass);
                        processEnumerationAnnotation(entityClass, tableName, writer);
                        // Only fields declared on the entity class itself are read, here and in
                        // processEnumerationAnnotation, so enum fields inherited from a superclass
                        // get no constraint. The enum columns of an @Embedded field live in the
                        // owning entity's table, so they use the same table name.
                        for (Field field : entityClass.getDeclaredFields()) {
                            if (field.isAnnotationPresent(Embedded.class)) {
                                processEnumerationAnnotation(field.getType(), tableName, writer);
                            }
                        }
                    }
                }
            }

            System.out.println("== Schema exported to: " + outputFile + " ==");

        } catch (Exception e) {
            // Thrown on to main, so a failed export ends with a failing exit status.
            throw new IllegalStateException("Schema export failed: " + e.getMessage(), e);
        } finally {
            // Errors while closing the registry are ignored, so they cannot replace an exception
            // from the try block.
            try { StandardServiceRegistryBuilder.destroy(registry); } catch (Exception ignored) {}
        }
    }

    // --- helpers ---

    private static String resolveTableName(Metadata metadata, Class<?> entityClass) {
        // The Hibernate binding carries the name from @Table, so TaxCodeEntity resolves to
        // CNG_TAX_CODE. Without a binding, a table named after the simple class name is looked up
        // in the default namespace, and failing that the simple name itself is returned.
        PersistentClass binding = metadata.getEntityBinding(entityClass.getName());
        if (binding != null && binding.getTable() != null) {
            return binding.getTable().getName();
        }
        var t = metadata.getDatabase()
                .getDefaultNamespace()
                .locateTable(Identifier.toIdentifier(entityClass.getSimpleName()));
        return (t != null) ? t.getName() : entityClass.getSimpleName();
    }

    private static void processEnumerationAnnotation(Class<?> clazz, String tableName, PrintWriter writer) {
        for (Field field : clazz.getDeclaredFields()) {
            // A field needs both annotations; an @Enumerated field without @Column is skipped.
            if (field.isAnnotationPresent(Enumerated.class) && field.isAnnotationPresent(Column.class)) {
                // @Enumerated defaults to ORDINAL, in which case the CHECK lists ordinals.
                var enumType = field.getAnnotation(Enumerated.class).value();
                Class<?> enumClass = field.getType();
                try {
                    String enumValues = generateEnumValues(enumClass, enumType);
                    String columnName = field.getAnnotation(Column.class).name();
                    // An empty @Column name falls back to the Java field name.
                    if (columnName == null || columnName.isBlank()) {
                        columnName = field.getName();
                    }
                    // For a field with @Column(name = "STATUS") on table T, stored as STRING with
                    // values A and B, this writes ALTER TABLE T ADD CONSTRAINT CK_T_STATUS CHECK
                    // (STATUS IN ('A', 'B'));.
                    writer.println("ALTER TABLE " + tableName
                            + " ADD CONSTRAINT CK_" + tableName + "_" + columnName
                            + " CHECK (" + columnName + " IN (" + enumValues + "));");
                    // A function is written for each such field, so an enum used by two fields is
                    // written twice; CREATE OR REPLACE lets the second copy replace the first.
                    processEnumerationToFunction(enumClass, writer);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void processEnumerationToFunction(Class<?> enumClass, PrintWriter writer) {
        // Field types that are not enums produce no function.
        if (!enumClass.isEnum()) return;
        // For example, an enum named TaxCodeStatus gives the function name
        // to_tax_code_status_name.
        String functionName = "to_" + toSnakeCase(enumClass.getSimpleName()).toLowerCase() + "_name";
        Object[] enumConstants = enumClass.getEnumConstants();

        // The function is written whatever the @Enumerated type is, and maps a smallint ordinal to
        // the constant's name.
        writer.println("CREATE OR REPLACE FUNCTION " + functionName + "(status smallint)");
        writer.println("    RETURNS text AS");
        writer.println("$$");
        writer.println("BEGIN");
        writer.println("    RETURN CASE status");

        // getEnumConstants returns constants in declaration order, so index i equals the ordinal:
        // for {ACTIVE, INACTIVE}, 1 maps to 'INACTIVE'.
        for (int i = 0; i < enumConstants.length; i++) {
            Enum<?> ec = (Enum<?>) enumConstants[i];
            writer.println("           WHEN " + i + " THEN '" + ec.name() + "'");
        }
        // Any number outside 0 to length minus 1, and NULL, yields 'UNKNOWN'.
        writer.println("           ELSE 'UNKNOWN'");
        writer.println("    END;");
        writer.println("END;");
        writer.println("$$ LANGUAGE plpgsql;");
        writer.println();
    }

    private static String generateEnumValues(Class<?> enumClass, EnumType enumType) {
        Object[] constants = enumClass.getEnumConstants();
        // A type that is not an enum has no constants and gives an empty list.
        if (constants == null) return "";
        // STRING gives quoted names, such as 'A', 'B'; any other type gives ordinals, such as 0,
        // 1.
        return Arrays.stream(constants)
                .map(ev -> enumType == EnumType.STRING
                        ? "'" + ((Enum<?>) ev).name() + "'"
                        : String.valueOf(((Enum<?>) ev).ordinal()))
                .collect(Collectors.joining(", "));
    }

    private static String toSnakeCase(String input) {
        // Inserts _ between a lower-case letter and the capitals that follow it, then lowers
        // everything, so TaxCodeStatus becomes tax_code_status. A run of capitals stays together,
        // so userID becomes user_id.
        return input.replaceAll("([a-z])([A-Z]+)", "$1_$2").toLowerCase();
    }
}
