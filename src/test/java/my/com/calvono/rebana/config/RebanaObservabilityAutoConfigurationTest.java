/*
 * Checks that the observability auto-configuration puts an application name on meters and builds
 * an OpenTelemetry Resource from that name and the version data. The first test reads both from
 * the shared example host context. The second builds a minimal context with an
 * ApplicationContextRunner and a stubbed VersionService, then checks that setting
 * rebana.observability.enabled=false removes the Resource bean and the application tag.
 */
package my.com.calvono.rebana.config;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.sdk.resources.Resource;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.version.api.vo.VersionInfo;
import my.com.calvono.rebana.version.business.service.VersionService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.export.simple.SimpleMetricsExportAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;

class RebanaObservabilityAutoConfigurationTest extends ExampleHostTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void hostMetersAndResourceCarryTheApplicationName() {
        MeterRegistry registry = context.getBean(MeterRegistry.class);
        // The counter is created here without any tags, yet it carries "application", so the
        // registry adds that tag to each new meter.
        assertThat(registry.counter(unique("rebana.test")).getId().getTag("application")).isEqualTo("rebana-example");
        assertThat(context.getBean("rebanaOtelResource", Resource.class).getAttribute(AttributeKey.stringKey("service.name")))
                .isEqualTo("rebana-example");
    }

    @Test
    void resourceCarriesTheVersionAndTheSettingTurnsBothOff() {
        VersionInfo info = new VersionInfo();
        info.setBackendVersion("1.2.0");
        info.setBuildNumber("57");
        info.setStarterVersion("1.0.0");
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RebanaObservabilityAutoConfiguration.class,
                        MetricsAutoConfiguration.class, SimpleMetricsExportAutoConfiguration.class))
                .withBean(VersionService.class, () -> () -> info);

        runner.run(started -> {
            Resource resource = started.getBean(Resource.class);
            // This runner sets no application name, so the name is "rebana" rather than the
            // example host's "rebana-example".
            assertThat(resource.getAttribute(AttributeKey.stringKey("service.name"))).isEqualTo("rebana");
            assertThat(resource.getAttribute(AttributeKey.stringKey("service.version"))).isEqualTo("1.2.0");
            assertThat(resource.getAttribute(AttributeKey.stringKey("rebana.build.number"))).isEqualTo("57");
            assertThat(resource.getAttribute(AttributeKey.stringKey("rebana.starter.version"))).isEqualTo("1.0.0");
            assertThat(started.getBean(MeterRegistry.class).counter("rebana.test").getId().getTag("application")).isEqualTo("rebana");
        });
        // withPropertyValues yields a runner with the same configurations and stub plus this one
        // property, so only the setting differs from the run above.
        runner.withPropertyValues("rebana.observability.enabled=false").run(started -> {
            assertThat(started).doesNotHaveBean(Resource.class);
            // Metrics auto-configuration still supplies a MeterRegistry, but with the setting off
            // no application tag is added.
            assertThat(started.getBean(MeterRegistry.class).counter("rebana.test").getId().getTag("application")).isNull();
        });
    }
}
