package my.com.calvono.rebana.example;

import java.util.List;

import my.com.calvono.rebana.discovery.api.vo.EndpointDescriptorVO;
import my.com.calvono.rebana.discovery.spi.DiscoveryDescriptorContributor;

import org.springframework.stereotype.Component;

/**
 * The host's business endpoints and tags, advertised to its peers when discovery is on.
 */
@Component
public class ExampleDiscoveryContributor implements DiscoveryDescriptorContributor {

    @Override
    public List<EndpointDescriptorVO> endpoints() {
        // This GET endpoint is the only one peers are told about.
        return List.of(EndpointDescriptorVO.of("version", "GET", "/api/version", "Version of the running host"));
    }

    @Override
    public List<String> tags() {
        // The one tag advertised alongside the endpoints.
        return List.of("example");
    }
}
