/*
 * Makes the two outbound HTTP calls of discovery. One is a POST handshake that sends the local
 * descriptor signed by DiscoverySigner and returns the remote descriptor only after its signature,
 * timestamp and nonce check out. The other is a GET that pulls a peer's list, with signature
 * headers. Each call builds a fresh timestamp and random nonce, and each turns a
 * RestClientException into an empty result, so gossip callers get no transport errors. The fetched
 * peer list is returned as received, and its entries are not verified here.
 */
package my.com.calvono.rebana.discovery.business.service;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import my.com.calvono.rebana.discovery.api.vo.HandshakeRequestVO;
import my.com.calvono.rebana.discovery.api.vo.HandshakeResponseVO;
import my.com.calvono.rebana.discovery.api.vo.PeerDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.PeerVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Outbound side of the discovery mesh: it *calls* other members.
 *
 * <p>Both calls sign their request. The handshake also verifies the signature,
 * freshness and a one-shot nonce on the response, using the same
 * {@link DiscoverySigner} rules.</p>
 */
public class HandshakeClient {

    private static final Logger LOG = LoggerFactory.getLogger(HandshakeClient.class);

    /**
     * Both paths are appended directly to the caller's base URL string.
     */
    private static final String HANDSHAKE_PATH = "/public/discovery/handshake";
    private static final String PEERS_PATH = "/public/discovery/peers";

    private final RestTemplate restTemplate;
    private final DescriptorFactory descriptorFactory;
    private final DiscoverySigner signer;

    public HandshakeClient(RestTemplate restTemplate,
                           DescriptorFactory descriptorFactory,
                           DiscoverySigner signer) {
        this.restTemplate = restTemplate;
        this.descriptorFactory = descriptorFactory;
        this.signer = signer;
    }

    /**
     * Sends a signed handshake to {@code baseUrl} and returns the verified peer
     * descriptor, or empty when the peer is unreachable, answers with an empty
     * body, or its response fails verification.
     */
    public Optional<PeerDescriptorVO> handshake(String baseUrl) {
        try {
            // Only RestClientException is caught below, so a failure while building or signing the
            // request propagates to the caller.
            HandshakeRequestVO request = buildRequest();
            ResponseEntity<HandshakeResponseVO> response = restTemplate.postForEntity(
                    baseUrl + HANDSHAKE_PATH, request, HandshakeResponseVO.class);

            HandshakeResponseVO body = response.getBody();
            // A missing body or descriptor counts as "no peer", not as an error.
            if (body == null || body.getDescriptor() == null) {
                LOG.warn("[Discovery] Handshake with {} returned an empty body", baseUrl);
                return Optional.empty();
            }
            PeerDescriptorVO remote = body.getDescriptor();
            // The hash is recomputed from the received descriptor, so the signature binds the
            // descriptor's actual contents rather than a hash the peer merely claims.
            String hash = descriptorFactory.hash(remote);
            String canonical = DiscoverySigner.canonicalHandshake(
                    hash, remote.getApp(), remote.getInstance(), body.getTs(), body.getNonce());
            // Short-circuiting records the nonce only after the signature and freshness pass, so
            // forged or stale responses never enter the replay cache. A genuine response replayed
            // within the skew window passes the first two checks, but putIfAbsent finds its nonce
            // and it is rejected.
            if (!signer.verify(canonical, body.getSig())
                    || !signer.isFresh(body.getTs())
                    || !signer.checkAndRecordNonce(body.getNonce())) {
                LOG.warn("[Discovery] Handshake response from {} failed verification", baseUrl);
                return Optional.empty();
            }
            return Optional.of(remote);
        } catch (RestClientException ex) {
            LOG.warn("[Discovery] Handshake with {} failed: {}", baseUrl, ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Pulls a peer's currently-known descriptors (gossip). Returns an empty list
     * on a transport failure or an empty body — gossip is best-effort.
     */
    public List<PeerVO> fetchPeers(String baseUrl) {
        try {
            // The signature covers only "peers", the ts and the nonce. The three headers carry the
            // ts, nonce and signature for the receiving side to rebuild and check.
            long ts = System.currentTimeMillis();
            String nonce = DiscoverySigner.randomNonce();
            String sig = signer.sign(DiscoverySigner.canonicalPeers(ts, nonce));

            HttpHeaders headers = new HttpHeaders();
            headers.set(DiscoverySigner.HEADER_TS, String.valueOf(ts));
            headers.set(DiscoverySigner.HEADER_NONCE, nonce);
            headers.set(DiscoverySigner.HEADER_SIG, sig);

            ResponseEntity<PeerVO[]> response = restTemplate.exchange(
                    baseUrl + PEERS_PATH, HttpMethod.GET, new HttpEntity<>(headers), PeerVO[].class);
            PeerVO[] body = response.getBody();
            // A null body becomes an immutable empty list; otherwise the list is a fixed-size view
            // backed by the received array.
            return body == null ? List.of() : Arrays.asList(body);
        } catch (RestClientException ex) {
            LOG.warn("[Discovery] Gossip fetch from {} failed: {}", baseUrl, ex.getMessage());
            return List.of();
        }
    }

    /**
     * The canonical string uses currentHash, while the receiver hashes the descriptor it gets, so
     * current() and currentHash() must describe the same descriptor. Each request gets a new nonce
     * because the receiving controller records nonces as one-shot.
     */
    private HandshakeRequestVO buildRequest() {
        PeerDescriptorVO local = descriptorFactory.current();
        long ts = System.currentTimeMillis();
        String nonce = DiscoverySigner.randomNonce();
        String canonical = DiscoverySigner.canonicalHandshake(
                descriptorFactory.currentHash(), local.getApp(), local.getInstance(), ts, nonce);

        HandshakeRequestVO request = new HandshakeRequestVO();
        request.setDescriptor(local);
        request.setTs(ts);
        request.setNonce(nonce);
        request.setSig(signer.sign(canonical));
        return request;
    }
}
