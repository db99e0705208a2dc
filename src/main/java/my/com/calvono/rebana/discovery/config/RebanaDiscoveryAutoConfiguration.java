/*
 * Registers the discovery beans in the Spring context, each as a singleton whose constructor
 * arguments Spring fills from the other bean methods' parameters. Creation order follows those
 * parameters: factory, signer and registry come first, then the handshake client, the discovery
 * service, the beacon service and last the scheduler. RestTemplate and ObjectMapper are not
 * declared here and must already exist in the context.
 */
package my.com.calvono.rebana.discovery.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.observation.ObservationRegistry;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.discovery.api.controller.DiscoveryController;
import my.com.calvono.rebana.discovery.business.service.DescriptorFactory;
import my.com.calvono.rebana.discovery.business.service.DiscoveryScheduler;
import my.com.calvono.rebana.discovery.business.service.DiscoveryService;
import my.com.calvono.rebana.discovery.business.service.DiscoveryServiceImpl;
import my.com.calvono.rebana.discovery.business.service.DiscoverySigner;
import my.com.calvono.rebana.discovery.business.service.HandshakeClient;
import my.com.calvono.rebana.discovery.business.service.MulticastBeaconService;
import my.com.calvono.rebana.discovery.business.service.PeerRegistry;
import my.com.calvono.rebana.discovery.spi.DiscoveryDescriptorContributor;
import my.com.calvono.rebana.version.business.service.VersionService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.web.client.RestTemplate;

/**
 * Auto-configuration for discovery. Active only when
 * rebana.discovery.enabled=true. Wires DescriptorFactory, DiscoverySigner,
 * PeerRegistry, HandshakeClient, DiscoveryService, MulticastBeaconService
 * and DiscoveryScheduler.
 */
@AutoConfiguration
@ConditionalOnProperty(prefix = "rebana.discovery", name = "enabled", havingValue = "true")
@EnableConfigurationProperties(RebanaProperties.class)
@Import(DiscoveryController.class)
public class RebanaDiscoveryAutoConfiguration {

    /**
     * Contributors come through ObjectProvider, so an app may define zero, one or several
     * DiscoveryDescriptorContributor beans without failing startup.
     */
    @Bean
    public DescriptorFactory descriptorFactory(RebanaProperties properties,
                                               VersionService versionService,
                                               ObjectProvider<DiscoveryDescriptorContributor> contributors) {
        return new DescriptorFactory(properties, versionService, contributors);
    }

    /**
     * One signer instance is shared by handshakeClient, discoveryService, multicastBeaconService
     * and discoveryScheduler, because each receives this bean through its parameter.
     */
    @Bean
    public DiscoverySigner discoverySigner(RebanaProperties properties) {
        return new DiscoverySigner(properties);
    }

    /**
     * PeerRegistry keeps this properties reference and reads the own app id, the announce interval
     * and the peer TTL from it on each register or sweep call, not once at construction. The
     * single registry instance goes to both discoveryService and discoveryScheduler, so they work
     * on the same peer map.
     */
    @Bean
    public PeerRegistry peerRegistry(RebanaProperties properties) {
        return new PeerRegistry(properties);
    }

    /**
     * Needs a RestTemplate bean from the surrounding context; without one the context fails to
     * start whenever discovery is enabled.
     */
    @Bean
    public HandshakeClient handshakeClient(RestTemplate restTemplate,
                                           DescriptorFactory descriptorFactory,
                                           DiscoverySigner signer) {
        return new HandshakeClient(restTemplate, descriptorFactory, signer);
    }

    /**
     * Exposed under the DiscoveryService interface, so the beacon service and any other consumer
     * depend on that type rather than on DiscoveryServiceImpl. ObservationRegistry comes through
     * ObjectProvider, so this bean is still created when no observation registry exists.
     */
    @Bean
    public DiscoveryService discoveryService(RebanaProperties properties,
                                             DescriptorFactory descriptorFactory,
                                             PeerRegistry registry,
                                             HandshakeClient handshakeClient,
                                             DiscoverySigner signer,
                                             ObjectProvider<ObservationRegistry> observationRegistry) {
        return new DiscoveryServiceImpl(properties, descriptorFactory, registry, handshakeClient, signer, observationRegistry);
    }

    /**
     * Depends on discoveryService and on a context ObjectMapper, so it is built only after the
     * discovery service.
     */
    @Bean
    public MulticastBeaconService multicastBeaconService(RebanaProperties properties,
                                                         DescriptorFactory descriptorFactory,
                                                         DiscoverySigner signer,
                                                         DiscoveryService discoveryService,
                                                         ObjectMapper objectMapper,
                                                         ObjectProvider<ObservationRegistry> observationRegistry) {
        return new MulticastBeaconService(properties, descriptorFactory, signer, discoveryService, objectMapper, observationRegistry);
    }

    /**
     * The scheduler receives the registry and the signer directly, to run their sweeps on its
     * schedule alongside announcing.
     */
    @Bean
    public DiscoveryScheduler discoveryScheduler(RebanaProperties properties,
                                                 DiscoveryService discoveryService,
                                                 MulticastBeaconService beaconService,
                                                 PeerRegistry registry,
                                                 DiscoverySigner signer) {
        // Built last, since it needs the service, the beacon service, the registry and the signer.
        return new DiscoveryScheduler(properties, discoveryService, beaconService, registry, signer);
    }
}
