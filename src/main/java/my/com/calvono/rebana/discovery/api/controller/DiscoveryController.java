/*
 * Serves the three public discovery endpoints under /public/discovery. A handshake is refused with
 * 400 when the descriptor or its app is missing, and with 401 unless the signature, timestamp
 * freshness and nonce checks all pass; only then does DiscoveryService handle it. The peer list
 * comes from PeerRegistry and needs signed headers, checked the same way over a separate canonical
 * string, only when exposePeers is off. The local descriptor is returned as DescriptorFactory
 * holds it.
 */
package my.com.calvono.rebana.discovery.api.controller;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.discovery.api.vo.HandshakeRequestVO;
import my.com.calvono.rebana.discovery.api.vo.HandshakeResponseVO;
import my.com.calvono.rebana.discovery.api.vo.PeerDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.PeerVO;
import my.com.calvono.rebana.discovery.business.service.DescriptorFactory;
import my.com.calvono.rebana.discovery.business.service.DiscoveryService;
import my.com.calvono.rebana.discovery.business.service.DiscoverySigner;
import my.com.calvono.rebana.discovery.business.service.PeerRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Public discovery port: {@code /handshake}, {@code /peers} and {@code /descriptor}.
 */
@RestController
@RequestMapping("/public/discovery")
public class DiscoveryController {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryController.class);

    private final RebanaProperties properties;
    private final DiscoveryService discoveryService;
    private final PeerRegistry registry;
    private final DescriptorFactory descriptorFactory;
    /**
     * Shared by the handshake and peers checks: verifies signatures, judges timestamp freshness
     * and records nonces.
     */
    private final DiscoverySigner signer;

    public DiscoveryController(
        RebanaProperties properties,
        DiscoveryService discoveryService,
        PeerRegistry registry,
        DescriptorFactory descriptorFactory,
        DiscoverySigner signer) {
        this.properties = properties;
        this.discoveryService = discoveryService;
        this.registry = registry;
        this.descriptorFactory = descriptorFactory;
        this.signer = signer;
    }

    @PostMapping("/handshake")
    public HandshakeResponseVO handshake(@RequestBody HandshakeRequestVO request) {
        PeerDescriptorVO remote = request.getDescriptor();
        if (remote == null || remote.getApp() == null) {
            throw new ResponseStatusException(
                HttpStatus.BAD_REQUEST, "Missing descriptor");
        }

        // Discovery-level auth: verify the request's own signature, freshness and nonce
        // over the supplied descriptor before trusting any of its content.
        String hash = descriptorFactory.hash(remote);
        // The hash is recomputed here from the received descriptor, not taken from the caller, so
        // a descriptor changed after signing no longer matches the signed string; app, instance,
        // ts and nonce are bound in as well.
        String canonical = DiscoverySigner.canonicalHandshake(
            hash, remote.getApp(), remote.getInstance(), request.getTs(), request.getNonce());
        // Short-circuit order means a nonce is recorded only after the signature and timestamp
        // pass, so a forged or stale request does not use up a nonce, while a replay of a valid
        // request fails at the third check.
        if (!signer.verify(canonical, request.getSig())
            || !signer.isFresh(request.getTs())
            || !signer.checkAndRecordNonce(request.getNonce())) {
            // The app name is logged as claimed; at this point nothing about it has been verified.
            LOG.warn("[Discovery] Rejected handshake from claimed app '{}' — signature/freshness/replay check failed",
                remote.getApp());
            throw new ResponseStatusException(
                HttpStatus.UNAUTHORIZED, "Invalid discovery signature");
        }
        // Reached only after all three checks pass, which is the precondition DiscoveryService
        // relies on.
        return discoveryService.handleInboundHandshake(request);
    }

    /**
     * Returns the current peer set. When {@code exposePeers} is {@code false},
     * requires a successful signature verification on the request — presence of headers is not
     * enough.
     */
    @GetMapping("/peers")
    public Collection<PeerVO> peers(HttpServletRequest request) {
        // With exposePeers on, the list is returned to any caller without headers.
        if (!properties.getDiscovery().isExposePeers()) {
            requireSignedRequest(request);
        }
        return registry.all();
    }

    /** The local peer's own descriptor. Not signature-gated. */
    @GetMapping("/descriptor")
    public PeerDescriptorVO descriptor() {
        return descriptorFactory.current();
    }

    /**
     * Throws 401 and returns nothing on success; any missing header among the three fails before
     * any parsing.
     */
    private void requireSignedRequest(HttpServletRequest request) {
        String tsHeader = request.getHeader(DiscoverySigner.HEADER_TS);
        String nonce = request.getHeader(DiscoverySigner.HEADER_NONCE);
        String sig = request.getHeader(DiscoverySigner.HEADER_SIG);
        if (tsHeader == null || nonce == null || sig == null) {
            throw new ResponseStatusException(
                HttpStatus.UNAUTHORIZED, "Missing discovery signature headers");
        }
        long ts;
        try {
            // A non-numeric timestamp becomes a 401 here instead of letting NumberFormatException
            // escape the handler.
            ts = Long.parseLong(tsHeader);
        } catch (NumberFormatException e) {
            throw new ResponseStatusException(
                HttpStatus.UNAUTHORIZED, "Invalid discovery timestamp");
        }
        // GET /peers has no body, so only the timestamp and nonce are signed.
        String canonical = DiscoverySigner.canonicalPeers(ts, nonce);
        // Same order as the handshake check: the nonce is recorded only once the signature and
        // freshness pass.
        if (!signer.verify(canonical, sig) || !signer.isFresh(ts) || !signer.checkAndRecordNonce(nonce)) {
            throw new ResponseStatusException(
                HttpStatus.UNAUTHORIZED, "Invalid or replayed discovery signature");
        }
    }
}
