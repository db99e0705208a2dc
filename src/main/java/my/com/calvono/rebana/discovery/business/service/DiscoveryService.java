package my.com.calvono.rebana.discovery.business.service;

import my.com.calvono.rebana.discovery.api.vo.HandshakeRequestVO;
import my.com.calvono.rebana.discovery.api.vo.HandshakeResponseVO;

/**
 * Orchestrates the discovery lifecycle on the local node:
 * handshake bootstrap (seeds), incremental gossip, peer registration, and
 * graceful goodbye.
 */
public interface DiscoveryService {

    /**
     * Builds a {@link my.com.calvono.rebana.discovery.api.vo.HandshakeResponseVO} for
     * the inbound request. Verification of the caller's signature is the
     * <em>controller's</em> responsibility and happens before this method.
     */
    HandshakeResponseVO handleInboundHandshake(HandshakeRequestVO request);

    /**
     * Adds or updates a peer known to exist but not yet handshaken: a handshake with
     * {@code baseUrl} unless {@code hash} matches the descriptor already held for {@code app}.
     */
    void considerPeer(String app, String baseUrl, String hash);

    /** Performs a handshake with the node at {@code baseUrl}. */
    void handshakeWith(String baseUrl);

    /** Handshakes with every configured seed. */
    void handshakeSeeds();

    /** One periodic gossip round. */
    void gossipTick();

    /** Drops a peer at the beacon's request (graceful {@code goodbye:true}). */
    void handleBeaconGoodbye(String app);
}
