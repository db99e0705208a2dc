package my.com.calvono.rebana.discovery.business.service;

import lombok.Getter;
import lombok.Setter;

/** LAN multicast beacon message. */
@Getter
@Setter
public class BeaconMessage {

    private String app;
    private String instance;
    private String baseUrl;
    private String hash;

    /** {@code true} signals graceful shutdown to peers listening on the multicast group. */
    private boolean goodbye;

    private long ts;
    private String nonce;
    private String sig;
}
