/*
 * Carries the responder's descriptor with the timestamp, nonce and signature returned to a
 * handshake caller.
 */
package my.com.calvono.rebana.discovery.api.vo;

import lombok.Getter;
import lombok.Setter;

/** Handshake reply: responder's descriptor + signature. */
@Getter
@Setter
public class HandshakeResponseVO {
    private PeerDescriptorVO descriptor;
    private long ts;
    private String nonce;
    private String sig;
}
