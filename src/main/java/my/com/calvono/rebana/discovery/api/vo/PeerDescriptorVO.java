package my.com.calvono.rebana.discovery.api.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node's self-description: identity, address, advertised endpoints and tags.
 */
@Getter
@Setter
public class PeerDescriptorVO {

    /** Stable application id of the node. */
    private String app;

    /** Instance id of the running node. */
    private String instance;

    /** Version of the running application. */
    private String version;

    /** Absolute URL where this node's APIs are reachable. */
    private String baseUrl;

    /** Public key of the node. */
    private String publicKey;

    /**
     * Defaults to empty so the hash treats an unset list as no endpoints; the hash sorts them by
     * id.
     */
    private List<EndpointDescriptorVO> endpoints = new ArrayList<>();

    /** Free-form tags. */
    private List<String> tags = new ArrayList<>();

    /** Epoch millis when this descriptor was generated. */
    private long ts;
}
