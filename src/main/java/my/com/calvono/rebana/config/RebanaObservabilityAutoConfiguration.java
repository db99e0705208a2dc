/*
 * Contributes two independent beans, each in its own nested class that loads only when its library
 * is on the classpath, so either works without the other's dependency. One adds an application tag
 * to every meter, and the other builds the OpenTelemetry resource from the environment and an
 * optional version service.
 */
package my.com.calvono.rebana.config;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.sdk.resources.Resource;

import my.com.calvono.rebana.observability.business.service.RebanaOtelResource;
import my.com.calvono.rebana.version.business.service.VersionService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.autoconfigure.metrics.MeterRegistryCustomizer;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Wires up Rebana observability: an OpenTelemetry {@link Resource} and a common
 * {@code application} Micrometer tag.
 *
 * <p>Ordered before Spring Boot's {@code OpenTelemetryAutoConfiguration}
 * (referenced by name) so that the {@link ConditionalOnMissingBean} resource
 * bean here is considered first.
 */
@AutoConfiguration(beforeName = "org.springframework.boot.actuate.autoconfigure.opentelemetry.OpenTelemetryAutoConfiguration")
@ConditionalOnProperty(prefix = "rebana.observability", name = "enabled", matchIfMissing = true)
public class RebanaObservabilityAutoConfiguration {

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass({MeterRegistry.class, MeterRegistryCustomizer.class})
    static class CommonTagsConfiguration {

        @Bean
        MeterRegistryCustomizer<MeterRegistry> rebanaCommonTags(Environment environment) {
            // Falls back to "rebana" when spring.application.name is unset; a name of "billing"
            // gives every meter the tag application=billing.
            String application = environment.getProperty("spring.application.name", "rebana");
            return registry -> registry.config().commonTags("application", application);
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(Resource.class)
    static class OtelResourceConfiguration {

        /**
         * Steps aside when the application defines its own Resource bean.
         */
        @Bean
        @ConditionalOnMissingBean(Resource.class)
        Resource rebanaOtelResource(Environment environment, ObjectProvider<VersionService> versionService) {
            // getIfAvailable returns null when no VersionService bean exists, so in that case
            // build receives null rather than failing startup.
            return RebanaOtelResource.build(environment, versionService.getIfAvailable());
        }
    }
}
