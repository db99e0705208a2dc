package my.com.calvono.rebana.subscription.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.observation.ObservationRegistry;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.subscription.api.controller.SubscriptionController;
import my.com.calvono.rebana.subscription.api.controller.SubscriptionTransformer;
import my.com.calvono.rebana.subscription.business.service.AllowAllFeatureGate;
import my.com.calvono.rebana.subscription.business.service.FeatureGate;
import my.com.calvono.rebana.subscription.business.service.LicenseExpirySweeper;
import my.com.calvono.rebana.subscription.business.service.LicenseFeatureGate;
import my.com.calvono.rebana.subscription.business.service.LicenseFileWatcher;
import my.com.calvono.rebana.subscription.business.service.LicenseLoader;
import my.com.calvono.rebana.subscription.business.service.RequiresFeatureInterceptor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Auto-configures the subscription module. With rebana.subscription.enabled=true the signed
 * licence decides what is open: LicenseLoader, LicenseFeatureGate, LicenseFileWatcher and
 * LicenseExpirySweeper; a missing or invalid licence stops the application at start. Otherwise
 * AllowAllFeatureGate opens everything. Either way RequiresFeatureInterceptor guards the MVC
 * handlers that carry @RequiresFeature, and the subscription endpoints are exposed.
 */
@AutoConfiguration
@EnableConfigurationProperties(RebanaProperties.class)
@Import({SubscriptionTransformer.class, SubscriptionController.class})
public class RebanaSubscriptionAutoConfiguration {

    /**
     * The licence-backed gate and what runs with it. The gate loads the licence in its
     * constructor, so the watcher and the sweeper are only created once it has loaded.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "rebana.subscription", name = "enabled", havingValue = "true")
    static class LicenseConfiguration {

        /**
         * proxyBeanMethods is off. This holds only while these methods take their dependencies as
         * parameters and never call one another.
         */
        @Bean
        public LicenseLoader licenseLoader(RebanaProperties properties) {
            return new LicenseLoader(properties);
        }

        /**
         * Exposed as its own type, so the reload endpoint finds it; it is also the FeatureGate.
         */
        @Bean
        public LicenseFeatureGate licenseFeatureGate(LicenseLoader loader, RebanaProperties properties,
                                                     ObservationRegistry observationRegistry) {
            // A missing or invalid licence throws SubscriptionException out of this bean's
            // creation, so the context fails to start rather than running ungated.
            return new LicenseFeatureGate(loader, properties, observationRegistry);
        }

        @Bean
        public LicenseFileWatcher licenseFileWatcher(LicenseFeatureGate gate, RebanaProperties properties) {
            // Depends on the gate bean, so it is built only after the licence has loaded.
            return new LicenseFileWatcher(gate, properties);
        }

        @Bean
        public LicenseExpirySweeper licenseExpirySweeper(LicenseFeatureGate gate) {
            return new LicenseExpirySweeper(gate);
        }
    }

    /**
     * The code's own default when the module is disabled; a host's FeatureGate bean replaces it.
     */
    @Bean
    @ConditionalOnMissingBean(FeatureGate.class)
    @ConditionalOnProperty(prefix = "rebana.subscription", name = "enabled", havingValue = "false",
            matchIfMissing = true)
    public AllowAllFeatureGate allowAllFeatureGate() {
        // Both conditions must hold: enabled is false or unset, and no FeatureGate bean exists.
        // The property match ignores case. A value other than true or false leaves neither gate,
        // and the interceptor then has no FeatureGate to inject.
        return new AllowAllFeatureGate();
    }

    /**
     * The observation registry is optional and resolved through ObjectProvider.
     */
    @Bean
    public RequiresFeatureInterceptor requiresFeatureInterceptor(FeatureGate featureGate, ObjectMapper objectMapper,
                                                                 ObjectProvider<ObservationRegistry> observationRegistry) {
        // Needs exactly one FeatureGate bean. With enabled=true, a host FeatureGate bean would sit
        // beside LicenseFeatureGate and make this injection ambiguous.
        return new RequiresFeatureInterceptor(featureGate, objectMapper, observationRegistry);
    }

    /**
     * Registers the interceptor for every MVC handler; it only acts on @RequiresFeature ones.
     */
    @Bean
    public WebMvcConfigurer requiresFeatureWebMvcConfigurer(RequiresFeatureInterceptor interceptor) {
        // Spring MVC applies every WebMvcConfigurer bean, so this adds to the host's own
        // configurers rather than replacing them.
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // No path patterns are given, so the interceptor runs before every handler.
                registry.addInterceptor(interceptor);
            }
        };
    }
}
