package my.com.calvono.rebana.discovery.spi;

import java.util.List;

import my.com.calvono.rebana.discovery.api.vo.EndpointDescriptorVO;

/**
 * Extension point for an app to advertise its business endpoints through
 * discovery. Implementations are picked up as Spring beans.
 */
public interface DiscoveryDescriptorContributor {

    /** Business endpoints to advertise for this app. */
    List<EndpointDescriptorVO> endpoints();

    /** Optional business tags. */
    default List<String> tags() {
        // An empty list by default, so contributors that only advertise endpoints need not
        // override this.
        return List.of();
    }
}
