/*
 * Drives peer discovery for this member. Inbound handshakes are checked with the signer before
 * their descriptor is registered. Outbound, seed and gossip handshakes go through HandshakeClient,
 * and each descriptor they return ends in PeerRegistry.register, with the outcome logged.
 * considerPeer is the shared gate: it skips the local app, only marks a known peer seen when its
 * stored descriptor hashes to the advertised value, and otherwise runs a full handshake.
 * gossipTick picks a source, handshakes with it, then feeds each peer that source lists back
 * through considerPeer.
 */
package my.com.calvono.rebana.discovery.business.service;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.discovery.api.vo.HandshakeRequestVO;
import my.com.calvono.rebana.discovery.api.vo.HandshakeResponseVO;
import my.com.calvono.rebana.discovery.api.vo.PeerDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.PeerVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;

/**
 * Orchestration implementation of {@link DiscoveryService}.
 *
 * <p>Inbound handshakes, outbound handshakes, gossip and beacons all register
 * peers through the <b>same</b> {@link PeerRegistry}, so the
 * key-mismatch / stale / self rules cannot diverge by transport.</p>
 */
public class DiscoveryServiceImpl implements DiscoveryService {

    private static final Logger LOG = LoggerFactory.getLogger(DiscoveryServiceImpl.class);

    private final RebanaProperties properties;
    private final DescriptorFactory descriptorFactory;
    private final PeerRegistry registry;
    private final HandshakeClient handshakeClient;
    private final DiscoverySigner signer;
    /** Falls back to a noop registry when none is available. */
    private final ObservationRegistry observationRegistry;

    public DiscoveryServiceImpl(RebanaProperties properties,
                                DescriptorFactory descriptorFactory,
                                PeerRegistry registry,
                                HandshakeClient handshakeClient,
                                DiscoverySigner signer,
                                ObjectProvider<ObservationRegistry> observationRegistry) {
        this.properties = properties;
        this.descriptorFactory = descriptorFactory;
        this.registry = registry;
        this.handshakeClient = handshakeClient;
        this.signer = signer;
        // With no ObservationRegistry bean the NOOP registry is used, so every Observation below
        // still runs its body but records nothing, and no null checks are needed.
        this.observationRegistry = observationRegistry.getIfAvailable(() -> ObservationRegistry.NOOP);
    }

    @Override
    public HandshakeResponseVO handleInboundHandshake(HandshakeRequestVO request) {
        PeerDescriptorVO remote = request.getDescriptor();
        // Both branches return the same signed local descriptor, so the caller gets the same reply
        // either way. On failure the remote descriptor is simply never registered, and remote may
        // be null here, hence the guarded log argument.
        if (!verifyInbound(request)) {
            LOG.warn("[Discovery] Inbound handshake from '{}' failed verification",
                    remote == null ? null : remote.getApp());
            return buildSignedResponse();
        }
        Observation.createNotStarted("rebana.discovery.handshake", observationRegistry)
                .lowCardinalityKeyValue("direction", "inbound")
                .observe(() -> {
                    // remote is non-null here because verifyInbound returns false for a missing
                    // descriptor. Registration and logging run inside observe, so the
                    // observation's timing covers the registry call.
                    PeerRegistry.RegisterOutcome outcome = registry.register(remote);
                    logOutcome(remote.getApp(), outcome);
                });
        return buildSignedResponse();
    }

    @Override
    public void considerPeer(String app, String baseUrl, String hash) {
        // A null app or this member's own app id returns early, so a beacon or gossip entry naming
        // this member never makes it handshake with itself.
        if (app == null || app.equals(properties.getDiscovery().getAppId())) {
            return;
        }
        Optional<PeerVO> known = registry.find(app);
        // Example: for a registered peer "orders" whose stored copy hashes to the advertised hash,
        // only its seen time is refreshed. A different hash, or an unknown app, falls through to a
        // handshake at baseUrl to fetch the current descriptor.
        if (known.isPresent() && descriptorFactory.hash(known.get()).equals(hash)) {
            registry.markSeen(app);
            return;
        }
        handshakeWith(baseUrl);
    }

    @Override
    public void handshakeWith(String baseUrl) {
        Observation.createNotStarted("rebana.discovery.handshake", observationRegistry)
                .lowCardinalityKeyValue("direction", "outbound")
                .observe(() -> {
                    // handshake returns empty on transport failure, an empty body or failed
                    // verification, so only verified descriptors reach register.
                    Optional<PeerDescriptorVO> remote = handshakeClient.handshake(baseUrl);
                    remote.ifPresentOrElse(
                            d -> logOutcome(d.getApp(), registry.register(d)),
                            () -> LOG.warn("[Discovery] Handshake with {} yielded no peer", baseUrl));
                });
    }

    @Override
    public void handshakeSeeds() {
        // Seeds are tried in configured order, one at a time, on the calling thread.
        for (String seed : properties.getDiscovery().getSeeds()) {
            try {
                handshakeWith(seed);
            } catch (Exception ex) {
                // A dead/unreachable seed must not stop the handshakes with the others.
                LOG.warn("[Discovery] Seed handshake failed for {}: {}", seed, ex.getMessage());
            }
        }
    }

    @Override
    public void gossipTick() {
        // Known peers are preferred as the source. Null means both the registry and the seed list
        // are empty, so the tick does nothing.
        String source = pickGossipSource();
        if (source == null) {
            return;
        }
        // A handshake first keeps a source that answers UP on both sides, and finds a seed again
        // once it is back; the list below only refreshes the entries it names.
        handshakeWith(source);
        String localApp = properties.getDiscovery().getAppId();
        // fetchPeers returns an empty list on failure, so a failed fetch just ends the tick after
        // the handshake.
        for (PeerVO remote : handshakeClient.fetchPeers(source)) {
            if (remote.getApp() == null || remote.getApp().equals(localApp)) {
                continue;
            }
            // The hash is computed locally from the listed entry, not taken from the source. An
            // entry is therefore only marked seen when its listed descriptor matches our stored
            // copy; otherwise this member handshakes with the listed baseUrl itself, so no
            // gossiped entry is registered without its own handshake.
            considerPeer(remote.getApp(), remote.getBaseUrl(), descriptorFactory.hash(remote));
        }
    }

    @Override
    public void handleBeaconGoodbye(String app) {
        // The beacon listener calls this only after the beacon's signature, freshness and nonce
        // checks pass; removal is by app name alone.
        registry.remove(app);
    }

    /** A random known peer if any, else a random configured seed; null when there is neither. */
    private String pickGossipSource() {
        // The copy gives an indexable list whatever collection all() returns. nextInt(size) then
        // picks uniformly, e.g. with 3 known peers an index from 0 to 2.
        List<PeerVO> known = new ArrayList<>(registry.all());
        if (!known.isEmpty()) {
            return known.get(ThreadLocalRandom.current().nextInt(known.size())).getBaseUrl();
        }
        List<String> seeds = properties.getDiscovery().getSeeds();
        if (seeds.isEmpty()) {
            return null;
        }
        return seeds.get(ThreadLocalRandom.current().nextInt(seeds.size()));
    }

    /**
     * Checks signature and freshness of an inbound handshake request. Its one-shot nonce was
     * recorded by the controller that received it, so checking it here again would refuse it.
     */
    private boolean verifyInbound(HandshakeRequestVO request) {
        PeerDescriptorVO remote = request.getDescriptor();
        if (remote == null) {
            return false;
        }
        // The string is rebuilt from the received descriptor's own hash, app and instance plus the
        // sent ts and nonce. It must match, field for field, what the sender signed in
        // HandshakeClient.buildRequest; any changed field changes the HMAC, and verify fails.
        String canonical = DiscoverySigner.canonicalHandshake(
                descriptorFactory.hash(remote), remote.getApp(), remote.getInstance(),
                request.getTs(), request.getNonce());
        // Both the signature and the timestamp must pass; isFresh accepts only timestamps within
        // the configured clock-skew window of now.
        return signer.verify(canonical, request.getSig())
                && signer.isFresh(request.getTs());
    }

    private HandshakeResponseVO buildSignedResponse() {
        // The response is signed over currentHash, while the receiving HandshakeClient hashes the
        // descriptor it receives, so the two hashes must agree for its check to pass. A new ts and
        // nonce per response let the client's freshness and one-shot nonce checks accept it once.
        PeerDescriptorVO local = descriptorFactory.current();
        long ts = System.currentTimeMillis();
        String nonce = DiscoverySigner.randomNonce();
        String canonical = DiscoverySigner.canonicalHandshake(
                descriptorFactory.currentHash(), local.getApp(), local.getInstance(), ts, nonce);
        HandshakeResponseVO response = new HandshakeResponseVO();
        response.setDescriptor(local);
        response.setTs(ts);
        response.setNonce(nonce);
        response.setSig(signer.sign(canonical));
        return response;
    }

    private void logOutcome(String app, PeerRegistry.RegisterOutcome outcome) {
        // Only a key mismatch is logged as a warning; stale, self and invalid outcomes go to
        // debug, and the default branch ignores any other outcome.
        switch (outcome) {
            case REGISTERED -> LOG.info("[Discovery] Registered new peer '{}'", app);
            case UPDATED -> LOG.info("[Discovery] Updated peer '{}'", app);
            case REJECTED_KEY_MISMATCH -> LOG.warn(
                    "[Discovery] Rejected '{}' — public key mismatch (possible impersonation or unrotated key)", app);
            case REJECTED_STALE -> LOG.debug("[Discovery] Ignored stale descriptor for '{}'", app);
            case IGNORED_SELF, REJECTED_INVALID -> LOG.debug(
                    "[Discovery] Ignored registration for '{}' ({})", app, outcome);
            default -> {
            }
        }
    }
}
