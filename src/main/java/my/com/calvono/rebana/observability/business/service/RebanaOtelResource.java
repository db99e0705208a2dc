package my.com.calvono.rebana.observability.business.service;

import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.resources.ResourceBuilder;

import my.com.calvono.rebana.version.api.vo.VersionInfo;
import my.com.calvono.rebana.version.business.service.VersionService;

import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/**
 * Builds the OpenTelemetry {@link Resource} describing Rebana — the backend
 * service and the Rebana version — so every telemetry signal carries its
 * provenance.
 */
public final class RebanaOtelResource {

    private RebanaOtelResource() {
    }

    /**
     * Build the telemetry resource from the Spring environment and the resolved
     * version info (the version service may be {@code null}; blank version fields are skipped).
     *
     * @param environment    the Spring environment (service name)
     * @param versionService supplies the Rebana version info
     * @return the resource to attach to the OpenTelemetry SDK
     */
    public static Resource build(Environment environment, VersionService versionService) {
        // Starting from the SDK default keeps its standard attributes; the puts below add to or
        // override them on the same builder.
        ResourceBuilder builder = Resource.getDefault().toBuilder();

        // Falls back to "rebana" when spring.application.name is unset, so service.name is never
        // absent.
        builder.put("service.name",
                environment.getProperty("spring.application.name", "rebana"));

        // A null service or null version info still yields a resource with the defaults and
        // service.name.
        VersionInfo info = versionService == null ? null : versionService.getVersion();
        if (info != null) {
            if (StringUtils.hasText(info.getBackendVersion())) {
                // Blank or null fields are skipped rather than written as empty attribute values.
                builder.put("service.version", info.getBackendVersion());
            }
            // Custom (namespaced) attributes — rebana.* is the project-defined
            // namespace, distinct from spec-defined OTEL semconv attributes.
            if (StringUtils.hasText(info.getBuildNumber())) {
                builder.put("rebana.build.number", info.getBuildNumber());
            }
            if (StringUtils.hasText(info.getStarterVersion())) {
                builder.put("rebana.starter.version", info.getStarterVersion());
            }
        }

        return builder.build();
    }

}
