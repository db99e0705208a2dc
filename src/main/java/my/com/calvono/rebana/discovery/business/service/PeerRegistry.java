package my.com.calvono.rebana.discovery.business.service;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.discovery.api.vo.PeerDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.PeerVO;

/**
 * Thread-safe registry of known peers, keyed by app name.
 *
 * The first descriptor accepted for a peer pins its public key. After that,
 * a descriptor for the same app name is rejected when its public key differs
 * from the pinned one, and refused as stale when it is older than the current
 * entry.
 */
public class PeerRegistry {

    private final RebanaProperties properties;

    public enum RegisterOutcome {
        /** First descriptor — accepted and pinned. */
        REGISTERED,
        /** Descriptor refreshed from the SAME pinned public key. */
        UPDATED,
        /** Rejected: descriptor public key does not match the pinned key. */
        REJECTED_KEY_MISMATCH,
        /** Rejected: descriptor timestamp is older than the current entry. */
        REJECTED_STALE,
        /** Discarded: descriptor refers to our own app name. */
        IGNORED_SELF,
        /** Rejected: descriptor has no app name. */
        REJECTED_INVALID
    }

    public enum PeerState { UP, SUSPECT }

    /** app-name → peer entry. */
    private final Map<String, Entry> peers = new ConcurrentHashMap<>();

    public PeerRegistry(RebanaProperties properties) {
        this.properties = properties;
    }

    /**
     * First descriptor per app-name wins; a descriptor claiming the same
     * app-name with a DIFFERENT public key is rejected. Descriptors from the
     * same key refresh the entry unless they are older.
     */
    public RegisterOutcome register(PeerDescriptorVO descriptor) {
        String app = descriptor.getApp();
        if (app == null || app.isBlank()) return RegisterOutcome.REJECTED_INVALID;

        // Drop anything that claims to be us
        if (app.equals(properties.getDiscovery().getAppId())) {
            return RegisterOutcome.IGNORED_SELF;
        }

        // compute runs the remapping function atomically per key, so the outcome is passed out
        // through this holder rather than a local variable.
        AtomicReference<RegisterOutcome> outcome = new AtomicReference<>();
        peers.compute(app, (key, existing) -> {
            if (existing != null) {
                String existingKey = existing.descriptor.getPublicKey();
                String newKey = descriptor.getPublicKey();
                // A pinned entry with a null key accepts any new key; a non-null pinned key
                // rejects a null new key.
                boolean keyMismatch = existingKey != null && !existingKey.equals(newKey);
                if (keyMismatch) {
                    // same app-name claimed by a key other than the pinned one
                    outcome.set(RegisterOutcome.REJECTED_KEY_MISMATCH);
                    return existing;
                }
                // Equal timestamps are accepted as UPDATED, so a repeated announce refreshes
                // lastSeen.
                if (descriptor.getTs() < existing.descriptor.getTs()) {
                    outcome.set(RegisterOutcome.REJECTED_STALE);
                    return existing;
                }
            }
            // A fresh Entry replaces the old one, resetting state to UP and lastSeen to now.
            Entry e = new Entry();
            e.descriptor = descriptor;
            e.state = PeerState.UP;
            e.lastSeen = System.currentTimeMillis();
            outcome.set(existing == null ? RegisterOutcome.REGISTERED : RegisterOutcome.UPDATED);
            return e;
        });
        return outcome.get();
    }

    /** Record a live signal from a peer without touching its descriptor. */
    public void markSeen(String app) {
        // Unknown apps are ignored, so a live signal never creates an entry without a descriptor.
        Entry e = peers.get(app);
        if (e != null) {
            e.lastSeen = System.currentTimeMillis();
            e.state = PeerState.UP;
        }
    }

    /** Forget a peer. */
    public void remove(String app) {
        peers.remove(app);
    }

    public Optional<PeerVO> find(String app) {
        Entry e = peers.get(app);
        return e == null ? Optional.empty() : Optional.of(toVo(app, e));
    }

    public Collection<PeerVO> all() {
        return peers.entrySet().stream()
                .map(en -> toVo(en.getKey(), en.getValue()))
                .sorted(Comparator.comparing(PeerVO::getApp))
                .toList();
    }

    /** Resolve a peer endpoint to a fully-qualified URL, or empty if absent. */
    public Optional<ResolvedEndpoint> endpoint(String app, String endpointId) {
        Entry e = peers.get(app);
        // Endpoint ids are matched in list order; the first match wins if ids repeat.
        if (e == null || e.descriptor.getEndpoints() == null) return Optional.empty();
        return e.descriptor.getEndpoints().stream()
                .filter(ep -> ep.getId().equals(endpointId))
                .findFirst()
                .map(ep -> new ResolvedEndpoint(e.descriptor.getBaseUrl() + ep.getPath(), ep.getMethod()));
    }

    /**
     * Age out state & evict by TTL. A peer is UP when learned; SUSPECT after
     * 3× the announce interval of silence; evicted after peerTtlSeconds.
     */
    public void sweep() {
        RebanaProperties.Discovery cfg = properties.getDiscovery();
        long now = System.currentTimeMillis();
        // With a 10 second announce interval, a peer turns SUSPECT after 30000 ms of silence.
        long suspectAfter = cfg.getAnnounceIntervalSeconds() * 3L * 1000L;
        // If peerTtlSeconds is below three announce intervals, peers are evicted before ever
        // showing SUSPECT.
        long evictAfter = cfg.getPeerTtlSeconds() * 1000L;

        // The ConcurrentHashMap iterator is weakly consistent, so it tolerates concurrent register
        // calls during the sweep; an entry is evicted only while it is still the one read, so
        // one that register put in its place meanwhile stays.
        var it = peers.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Entry e = en.getValue();
            long age = now - e.lastSeen;
            if (age > evictAfter) {
                peers.remove(en.getKey(), e);
            } else if (age > suspectAfter) {
                // SUSPECT is only cleared by markSeen or a new accepted descriptor, never by the
                // sweep itself.
                e.state = PeerState.SUSPECT;
            }
        }
    }

    // -- mapping & state --

    private PeerVO toVo(String app, Entry e) {
        PeerVO vo = new PeerVO();
        vo.setApp(app);
        vo.setInstance(e.descriptor.getInstance());
        vo.setVersion(e.descriptor.getVersion());
        vo.setBaseUrl(e.descriptor.getBaseUrl());
        vo.setPublicKey(e.descriptor.getPublicKey());
        vo.setEndpoints(e.descriptor.getEndpoints() == null ? List.of() : e.descriptor.getEndpoints());
        vo.setTags(e.descriptor.getTags() == null ? List.of() : e.descriptor.getTags());
        vo.setState(e.state.name());
        vo.setLastSeen(e.lastSeen);
        return vo;
    }

    /**
     * Fields are volatile because markSeen and sweep write them outside compute.
     */
    private static class Entry {
        volatile PeerDescriptorVO descriptor;
        volatile PeerState state;
        volatile long lastSeen;
    }
}
