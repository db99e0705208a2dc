package my.com.calvono.rebana.discovery.api.vo;

import lombok.Getter;
import lombok.Setter;

/** Inbound handshake: caller's descriptor + signature binding it to this request. */
@Getter
@Setter
public class HandshakeRequestVO {

    /**
     * Must be present with a non-null app, or the handshake is rejected with 400.
     */
    private PeerDescriptorVO descriptor;

    /** Epoch millis when the caller signed; checked for freshness. */
    private long ts;

    /**
     * Single-use value; a nonce that was already recorded makes the handshake fail with 401.
     */
    private String nonce;

    /** Signature over the canonical handshake (descriptor hash, app, instance, ts, nonce). */
    private String sig;
}
