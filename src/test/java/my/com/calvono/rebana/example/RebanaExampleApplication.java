package my.com.calvono.rebana.example;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A minimal host application for the starter: what a host supplies and nothing more. Started by
 * {@code mvn spring-boot:test-run}, and by the tests.
 */
@SpringBootApplication
public class RebanaExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(RebanaExampleApplication.class, args);
    }

    /**
     * The host's own seed (an OAuth client and an administrator), run after Rebana's migrations.
     */
    @Bean(initMethod = "migrate")
    public Flyway exampleFlyway(DataSource dataSource) {
        // A separate history table keeps this seed apart from Rebana's migrations. Baselining at 0
        // lets it run on a non-empty database and still apply every version above 0.
        return Flyway.configure()
                .dataSource(dataSource)
                .locations("classpath:db/example")
                .table("example_schema_history")
                .baselineOnMigrate(true)
                .baselineVersion("0")
                .load();
    }
}
