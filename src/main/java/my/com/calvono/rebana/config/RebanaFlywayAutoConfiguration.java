package my.com.calvono.rebana.config;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * Runs the bundled {@code db/migration/rebana} Flyway migrations in their own
 * history table, {@code rebana_schema_history}.
 * <p>
 * Respects {@code spring.flyway.enabled} (active when missing).
 */
@AutoConfiguration(before = FlywayAutoConfiguration.class, after = DataSourceAutoConfiguration.class)
@ConditionalOnClass(Flyway.class)
@ConditionalOnBean(DataSource.class)
@ConditionalOnProperty(prefix = "spring.flyway", name = "enabled", matchIfMissing = true)
public class RebanaFlywayAutoConfiguration {

    /**
     * Used both as the bean name and by the depends-on post-processor below.
     */
    static final String REBANA_FLYWAY_BEAN = "rebanaFlyway";

    /**
     * initMethod runs migrate when the bean is created, before any bean that depends on it.
     */
    @Bean(name = REBANA_FLYWAY_BEAN, initMethod = "migrate")
    public Flyway rebanaFlyway(DataSource dataSource,
                               @Value("${rebana.flyway.baseline-version:0}") String baselineVersion) {
        return Flyway.configure()
                .dataSource(dataSource)
                .locations("classpath:db/migration/rebana")
                .table("rebana_schema_history")
                .baselineOnMigrate(true)
                .baselineVersion(baselineVersion)
                .load();
    }

    /**
     * Makes every other {@link Flyway} bean in the context depend on Rebana's
     * Flyway bean, so those migrations run after the Rebana ones.
     */
    @Bean
    public static BeanFactoryPostProcessor rebanaFlywayDependsOnPostProcessor() {
        // Static so the processor is registered without creating this configuration early.
        return beanFactory -> {
            for (String name : beanFactory.getBeanNamesForType(Flyway.class, true, false)) {
                if (!REBANA_FLYWAY_BEAN.equals(name)) {
                    // Added to any depends-on already declared on that bean, which are kept.
                    BeanDefinition definition = beanFactory.getBeanDefinition(name);
                    definition.setDependsOn(StringUtils.addStringToArray(definition.getDependsOn(), REBANA_FLYWAY_BEAN));
                }
            }
        };
    }
}
