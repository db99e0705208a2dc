/*
 * Builds the local node's descriptor once at startup from configuration, the version service and
 * the descriptor contributors, and caches it together with its hash. A single canonical hash
 * routine serves both PeerDescriptorVO and PeerVO, so a received descriptor and a stored peer with
 * the same fields hash the same. init must run before current or currentHash, which return null
 * until then. The hash leaves out ts, endpoint descriptions and docRefs, so changing only those
 * does not change it.
 */
package my.com.calvono.rebana.discovery.business.service;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.discovery.api.vo.EndpointDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.PeerDescriptorVO;
import my.com.calvono.rebana.discovery.api.vo.PeerVO;
import my.com.calvono.rebana.discovery.spi.DiscoveryDescriptorContributor;
import my.com.calvono.rebana.helper.Utils;
import my.com.calvono.rebana.version.business.service.VersionService;

import org.springframework.beans.factory.ObjectProvider;

/**
 * Builds the local {@link PeerDescriptorVO} and computes the canonical descriptor hash used
 * by signatures and beacons. Hash is SHA-256 over a deterministic ordered
 * concatenation of identity-bearing fields.
 */
public class DescriptorFactory {

    private final RebanaProperties properties;
    private final VersionService versionService;
    private final List<DiscoveryDescriptorContributor> contributors;
    /**
     * Set together with hash in init and not changed afterwards.
     */
    private PeerDescriptorVO descriptor;
    private String hash;

    public DescriptorFactory(
        RebanaProperties properties,
        VersionService versionService,
        ObjectProvider<DiscoveryDescriptorContributor> contributors) {
        this.properties = properties;
        this.versionService = versionService;
        // Contributors are resolved once, in Spring's ordered-stream order, which is also the
        // order their endpoints appear in.
        this.contributors = contributors.orderedStream().toList();
    }

    @PostConstruct
    public void init() {
        final RebanaProperties.Discovery cfg = properties.getDiscovery();
        // Startup fails here when app-id is null or blank, before any descriptor is built.
        if (cfg.getAppId() == null || cfg.getAppId().isBlank()) {
            throw new IllegalStateException(
                "rebana.discovery.app-id is required when rebana.discovery.enabled=true");
        }
        if (cfg.getBaseUrl() == null || cfg.getBaseUrl().isBlank()) {
            throw new IllegalStateException(
                "rebana.discovery.base-url is required when rebana.discovery.enabled=true");
        }

        final PeerDescriptorVO d = new PeerDescriptorVO();
        d.setApp(cfg.getAppId());
        // A new random instance id on each start, so a restart with the same configuration yields
        // a different hash.
        d.setInstance(UUID.randomUUID().toString());
        d.setVersion(versionService.getVersion().getDisplayVersion());
        d.setBaseUrl(cfg.getBaseUrl());
        // Endpoints from all contributors are concatenated with duplicates kept, unlike tags
        // below.
        d.setEndpoints(contributors.stream()
            .flatMap(c -> c.endpoints().stream())
            .toList());
        // A tag given by several contributors appears once, at its first position.
        d.setTags(contributors.stream()
            .flatMap(c -> c.tags().stream())
            .distinct()
            .toList());
        // Generation time is stored but not hashed, so it does not affect currentHash.
        d.setTs(System.currentTimeMillis());

        this.descriptor = d;
        // Hashed only after every field is set, so the cached hash matches the cached descriptor.
        this.hash = hash(d);
    }

    public PeerDescriptorVO current() {
        return descriptor;
    }

    public String currentHash() {
        return hash;
    }

    /** Computes the canonical hash of the given descriptor (regardless of whether it is local). */
    public String hash(PeerDescriptorVO d) {
        // d must be non-null; a null d throws NullPointerException on the first getter.
        return hash(d.getApp(), d.getInstance(), d.getVersion(), d.getBaseUrl(),
            d.getPublicKey(), d.getEndpoints(), d.getTags());
    }

    public String hash(PeerVO p) {
        return hash(p.getApp(), p.getInstance(), p.getVersion(), p.getBaseUrl(),
            p.getPublicKey(), p.getEndpoints(), p.getTags());
    }

    private String hash(String app, String instance, String version, String baseUrl, String publicKey,
                        List<EndpointDescriptorVO> endpoints, List<String> tags) {
        final StringBuilder canonical = new StringBuilder();
        canonical.append(nullToEmpty(app)).append('|')
            .append(nullToEmpty(instance)).append('|')
            .append(nullToEmpty(version)).append('|')
            .append(nullToEmpty(baseUrl)).append('|')
            .append(nullToEmpty(publicKey)).append('|');

        // sort endpoints by id so their order does not affect the hash
        final List<EndpointDescriptorVO> sortedEndpoints = new ArrayList<>(endpoints == null ? List.of() : endpoints);
        // Null entries are left out, and a null id sorts first.
        sortedEndpoints.removeIf(Objects::isNull);
        // nullsFirst keeps the sort from throwing when an endpoint has a null id.
        sortedEndpoints.sort(Comparator.comparing(EndpointDescriptorVO::getId,
            Comparator.nullsFirst(Comparator.naturalOrder())));
        for (EndpointDescriptorVO e : sortedEndpoints) {
            // Null endpoint fields are written as the text null by StringBuilder, whereas null
            // top-level fields above become empty.
            canonical.append(e.getId()).append(':').append(e.getMethod()).append(':').append(e.getPath()).append(';');
        }
        // The separator is written even with no endpoints, so the tag section always begins after
        // the sixth bar.
        canonical.append('|');

        final List<String> sortedTags = new ArrayList<>(tags == null ? List.of() : tags);
        // Tags are sorted in natural order, so their list order does not change the hash.
        Collections.sort(sortedTags);
        canonical.append(String.join(",", sortedTags));

        return sha256Hex(canonical.toString());
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String sha256Hex(String data) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The string is encoded as UTF-8 before digesting, and the digest bytes are turned
            // into text by Utils.bytesToHex.
            return Utils.bytesToHex(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this wraps a checked
            // exception that is not expected at runtime.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
