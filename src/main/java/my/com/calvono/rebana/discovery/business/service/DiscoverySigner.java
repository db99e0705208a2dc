package my.com.calvono.rebana.discovery.business.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.helper.Utils;

/**
 * Signing, verification, freshness and anti-replay for discovery messages
 * (handshake + beacon).
 *
 * <p>Signatures are a pure HMAC-SHA256 over a <b>canonical string</b> with a
 * fixed field order, using the shared discovery secret. Each signed container
 * carries a timestamp (freshness window) and a nonce (within-window replay
 * cache); the nonce cache is in-memory and evicted via {@link #sweepNonces()}.</p>
 *
 * <p>HMAC-with-shared-secret answers "is this from the mesh?", not "is this
 * specific member?" and not "has this message been seen before outside the
 * replay window?".</p>
 */
public class DiscoverySigner {

    /** Header carrying the signed-message Unix-millis timestamp. */
    public static final String HEADER_TS = "X-Rebana-Discovery-Ts";
    /** Header carrying the per-message random nonce. */
    public static final String HEADER_NONCE = "X-Rebana-Discovery-Nonce";
    /** Header carrying the HMAC signature of the canonical string. */
    public static final String HEADER_SIG = "X-Rebana-Discovery-Sig";

    private final RebanaProperties properties;

    /** Nonces we have accepted, mapped to their expiry (ms). Evicted via {@link #sweepNonces()}. */
    private final Map<String, Long> seenNonces = new ConcurrentHashMap<>();

    public DiscoverySigner(RebanaProperties properties) {
        this.properties = properties;
    }

    /** A fresh random nonce for one outbound message. */
    public static String randomNonce() {
        return UUID.randomUUID().toString();
    }

    // --- canonical strings (the exact bytes that get signed) ----------------

    public static String canonicalBeacon(String app, String instance, String baseUrl,
                                         String hash, boolean goodbye, long ts, String nonce) {
        // Field order is part of the wire contract: both sides must build this string identically
        // or every signature fails. A "|" inside a field is not escaped.
        return "beacon|" + app + "|" + instance + "|" + baseUrl + "|" + hash + "|" + goodbye + "|" + ts + "|" + nonce;
    }

    public static String canonicalHandshake(String descriptorHash, String app, String instance,
                                            long ts, String nonce) {
        // The "handshake|" prefix keeps a handshake signature from being valid as a beacon or
        // peers signature, and the reverse.
        return "handshake|" + descriptorHash + "|" + app + "|" + instance + "|" + ts + "|" + nonce;
    }

    public static String canonicalPeers(long ts, String nonce) {
        // A peers request signs only time and nonce; its path and body are not covered.
        return "peers|" + ts + "|" + nonce;
    }

    // --- sign / verify ------------------------------------------------------

    public String sign(String canonical) {
        return Utils.generateHmacSHA256(canonical, secret());
    }

    /** Constant-time signature check so a forged MAC can't be probed byte-by-byte via timing. */
    public boolean verify(String canonical, String sig) {
        // A null or blank signature is rejected before signing, so constantTimeEquals never sees
        // null.
        if (sig == null || sig.isBlank()) {
            return false;
        }
        // Only the length comparison may return early, which leaks the length but not the content.
        return constantTimeEquals(sign(canonical), sig);
    }

    // --- freshness + anti-replay -------------------------------------------

    /** True when {@code tsMillis} is within the configured clock-skew window of now. */
    public boolean isFresh(long tsMillis) {
        // Example: a skew of 30 s gives a window of 30 000 ms on either side, so timestamps up to
        // 30 s in the future are accepted too.
        long skewMs = properties.getDiscovery().getClockSkewSeconds() * 1000L;
        return Math.abs(System.currentTimeMillis() - tsMillis) <= skewMs;
    }

    /**
     * Records a nonce, returning {@code true} only the first time it is seen
     * within the replay window. Anything already in the cache is a replay.
     */
    public boolean checkAndRecordNonce(String nonce) {
        if (nonce == null || nonce.isBlank()) {
            return false;
        }
        // A nonce is kept for twice the skew, covering the whole span in which isFresh accepts its
        // timestamp, e.g. 60 000 ms for a 30 s skew; after eviction the timestamp check rejects a
        // replay.
        long expiry = System.currentTimeMillis() + properties.getDiscovery().getClockSkewSeconds() * 2000L;
        // putIfAbsent is atomic, so two threads receiving the same nonce cannot both succeed.
        return seenNonces.putIfAbsent(nonce, expiry) == null;
    }

    /** Drops expired nonces so the cache stays bounded. */
    public void sweepNonces() {
        long now = System.currentTimeMillis();
        // Without regular calls to this method the cache grows with every accepted message.
        seenNonces.entrySet().removeIf(e -> e.getValue() < now);
    }

    /** The shared HMAC secret: {@code discovery.secret}, else the JWT secret. */
    private String secret() {
        String configured = properties.getDiscovery().getSecret();
        // A blank discovery secret falls back to the JWT secret, so both settings must match
        // across all members.
        return (configured == null || configured.isBlank()) ? properties.getSecurity().getJwtSecret() : configured;
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a.length() != b.length()) {
            return false;
        }
        int res = 0;
        for (int i = 0; i < a.length(); i++) {
            // XOR-OR over every char keeps run time independent of where the first difference is.
            res |= a.charAt(i) ^ b.charAt(i);
        }
        return res == 0;
    }
}
