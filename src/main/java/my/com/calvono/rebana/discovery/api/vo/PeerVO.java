package my.com.calvono.rebana.discovery.api.vo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A peer as known by the local node: its descriptor plus operational metadata.
 */
@Getter
@Setter
public class PeerVO {

    private String app;
    private String instance;
    private String version;
    private String baseUrl;
    private String publicKey;
    private List<EndpointDescriptorVO> endpoints;
    private List<String> tags;

    /** Operational state of the peer. */
    private String state;

    /** Last time the peer was seen. */
    private long lastSeen;
}
