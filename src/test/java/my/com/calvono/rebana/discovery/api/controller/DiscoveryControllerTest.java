/*
 * Exercises the public discovery endpoints of the example host, running in SEEDS mode with a
 * shared secret. The helpers rebuild the signing scheme on the client side: DiscoverySigner
 * supplies the canonical strings, DescriptorFactory supplies the descriptor hash, and hmac() signs
 * them with HmacSHA256 under the same secret as rebana.discovery.secret, encoded as hex. The tests
 * check the descriptor's contents. They show that a handshake registers its caller only when it is
 * fresh, well formed and correctly signed, and that the peers list answers only signed headers.
 */
package my.com.calvono.rebana.discovery.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import my.com.calvono.rebana.discovery.api.vo.EndpointDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.HandshakeRequestVO;
import my.com.calvono.rebana.discovery.api.vo.HandshakeResponseVO;
import my.com.calvono.rebana.discovery.api.vo.PeerDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.PeerVO;
import my.com.calvono.rebana.discovery.business.service.DescriptorFactory;
import my.com.calvono.rebana.discovery.business.service.DiscoverySigner;
import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.TestPropertySource;

/**
 * Same properties as WhatsAppWebhookControllerTest, so the two share one application.
 */
@TestPropertySource(properties = {
        "rebana.discovery.enabled=true",
        "rebana.discovery.app-id=discovery-host",
        "rebana.discovery.base-url=http://127.0.0.1:1",
        "rebana.discovery.mode=SEEDS",
        "rebana.discovery.secret=discovery-test-secret",
        "rebana.notification.whatsapp.enabled=true",
        "rebana.notification.whatsapp.app-secret=webhook-app-secret",
        "rebana.notification.whatsapp.verify-token=webhook-verify-token"})
class DiscoveryControllerTest extends ExampleHostTest {

    private static final String HANDSHAKE = "/public/discovery/handshake";
    private static final String PEERS = "/public/discovery/peers";

    @Autowired
    private DescriptorFactory descriptorFactory;

    @Test
    void descriptorNamesTheHostAndWhatItsContributorsAdvertise() {
        PeerDescriptorVO d = rest.getForObject("/public/discovery/descriptor", PeerDescriptorVO.class);
        assertEquals("discovery-host", d.getApp());
        assertEquals("http://127.0.0.1:1", d.getBaseUrl());
        assertNotNull(d.getInstance());
        assertNotNull(d.getVersion());
        // The first advertised endpoint path and the single "example" tag come from the example
        // host, not from the properties above.
        assertEquals("/api/version", d.getEndpoints().get(0).getPath());
        assertEquals(List.of("example"), d.getTags());
        // The hash recomputed over the descriptor as received equals the server's current hash, so
        // the hash depends only on fields that survive the JSON round trip.
        assertEquals(descriptorFactory.currentHash(), descriptorFactory.hash(d));
    }

    @Test
    void handshakeRegistersOnlyAFreshSignedCaller() {
        PeerDescriptorVO caller = caller(unique("peer-"));
        HandshakeRequestVO request = signed(caller, System.currentTimeMillis());
        var ok = rest.postForEntity(HANDSHAKE, request, HandshakeResponseVO.class);
        assertEquals(200, ok.getStatusCode().value());
        HandshakeResponseVO reply = ok.getBody();
        assertEquals("discovery-host", reply.getDescriptor().getApp());
        // The host signs its reply the same way a caller signs: a canonical string over its own
        // descriptor hash, app id, instance, ts and nonce, HMAC'd with the shared secret.
        assertEquals(hmac(DiscoverySigner.canonicalHandshake(descriptorFactory.hash(reply.getDescriptor()),
                "discovery-host", reply.getDescriptor().getInstance(), reply.getTs(), reply.getNonce())), reply.getSig());
        // Registration is observed through the signed peers endpoint.
        assertTrue(peers().contains(caller.getApp()));

        // Sending the identical request again, with the same nonce and timestamp and a valid
        // signature, is refused with 401.
        assertEquals(401, status(request));
        PeerDescriptorVO other = caller(unique("peer-"));
        HandshakeRequestVO forged = signed(other, System.currentTimeMillis());
        // This is a valid HMAC under the right key, but of a different string, so it does not
        // match the request's canonical form.
        forged.setSig(hmac("another canonical string"));
        assertEquals(401, status(forged));
        // A timestamp 600,000 ms (ten minutes) old is refused even though it is correctly signed.
        assertEquals(401, status(signed(other, System.currentTimeMillis() - 600_000)));
        // Malformed requests, here an empty one and below a descriptor with a null app id, are
        // answered 400 rather than 401.
        assertEquals(400, status(new HandshakeRequestVO()));
        assertEquals(400, status(signed(caller(null), System.currentTimeMillis())));
        // None of the refused requests registered the other peer.
        assertFalse(peers().contains(other.getApp()));
    }

    @Test
    void peersAnswerOnlyASignedRequest() {
        // With no timestamp, nonce or signature headers, the request gets 401.
        assertEquals(401, rest.getForEntity(PEERS, String.class).getStatusCode().value());
        HttpHeaders forged = peersHeaders();
        // Only the signature is replaced; the timestamp and nonce stay valid, so the 401 comes
        // from the signature mismatch alone.
        forged.set(DiscoverySigner.HEADER_SIG, hmac("peers|0|x"));
        assertEquals(401, rest.exchange(PEERS, HttpMethod.GET, new HttpEntity<>(forged), String.class)
                .getStatusCode().value());
        assertEquals(200, rest.exchange(PEERS, HttpMethod.GET, new HttpEntity<>(peersHeaders()), String.class)
                .getStatusCode().value());
    }

    private List<String> peers() {
        // Each call signs fresh headers, so calling peers() several times in one test is never a
        // replay.
        PeerVO[] peers = rest.exchange(PEERS, HttpMethod.GET, new HttpEntity<>(peersHeaders()), PeerVO[].class).getBody();
        return Arrays.stream(peers).map(PeerVO::getApp).toList();
    }

    private HttpHeaders peersHeaders() {
        // The current time and a random nonce change on every call; the signature covers both
        // through canonicalPeers.
        long ts = System.currentTimeMillis();
        String nonce = UUID.randomUUID().toString();
        HttpHeaders headers = new HttpHeaders();
        headers.set(DiscoverySigner.HEADER_TS, String.valueOf(ts));
        headers.set(DiscoverySigner.HEADER_NONCE, nonce);
        headers.set(DiscoverySigner.HEADER_SIG, hmac(DiscoverySigner.canonicalPeers(ts, nonce)));
        return headers;
    }

    private int status(HandshakeRequestVO request) {
        return rest.postForEntity(HANDSHAKE, request, String.class).getStatusCode().value();
    }

    private HandshakeRequestVO signed(PeerDescriptorVO descriptor, long ts) {
        HandshakeRequestVO request = new HandshakeRequestVO();
        request.setDescriptor(descriptor);
        request.setTs(ts);
        request.setNonce(UUID.randomUUID().toString());
        // The signature covers the descriptor hash, app, instance, ts and nonce, so changing any
        // of them after this call invalidates the request.
        request.setSig(hmac(DiscoverySigner.canonicalHandshake(descriptorFactory.hash(descriptor),
                descriptor.getApp(), descriptor.getInstance(), ts, request.getNonce())));
        return request;
    }

    // Builds a caller with a random instance and one advertised endpoint; a null app produces the
    // malformed descriptor used for the 400 case.
    private static PeerDescriptorVO caller(String app) {
        PeerDescriptorVO d = new PeerDescriptorVO();
        d.setApp(app);
        d.setInstance(UUID.randomUUID().toString());
        d.setVersion("1.0.0");
        d.setBaseUrl("http://127.0.0.1:1");
        d.setEndpoints(List.of(EndpointDescriptorVO.of("orders", "GET", "/api/orders", "Orders")));
        d.setTs(System.currentTimeMillis());
        return d;
    }

    private static String hmac(String canonical) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key must equal rebana.discovery.secret above, or every signature built here
            // would be refused.
            mac.init(new SecretKeySpec("discovery-test-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Wraps the checked exceptions of Mac lookup and key setup so the helper can be used
            // inside lambdas and expressions.
            throw new IllegalStateException(e);
        }
    }
}
