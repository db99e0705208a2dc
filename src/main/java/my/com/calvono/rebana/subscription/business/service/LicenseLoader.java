/*
 * Turns the configured license file into a License on each load call in four steps: read and trim
 * the compact JWT, build an EC public key from a PEM resource, verify the signature and parse the
 * claims with jjwt, then map the claims to fields. Failures at each step are rethrown as
 * SubscriptionException naming the path or key location. Nothing is cached between calls, so every
 * reload rereads both the license file and the key.
 */
package my.com.calvono.rebana.subscription.business.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import my.com.calvono.rebana.config.RebanaProperties;
import my.com.calvono.rebana.subscription.domain.License;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

/** Loads and verifies the signed license file. Fails fast on a missing or invalid license. The JWT
 *  is verified offline against the configured EC public key. Expired-but-authentic licenses still
 *  load; their status is derived from the expiry. Purely crypto-anchored — no dependence on
 *  iss/aud claims. */
public class LicenseLoader {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseLoader.class);

    private final RebanaProperties properties;

    public LicenseLoader(RebanaProperties properties) {
        this.properties = properties;
    }

    /** Reads, verifies and maps the license file into a {@link License}. */
    public License load() {
        RebanaProperties.Subscription config = properties.getSubscription();
        // The file is read before the key, so a missing license is reported even when the key
        // location is also wrong.
        String compact = readLicenseFile(config.getLicenseFile());
        PublicKey publicKey = loadPublicKey(config.getPublicKey());
        Claims claims = parseClaims(compact, publicKey);
        return toLicense(claims);
    }

    private String readLicenseFile(String path) {
        try {
            // Trimming removes surrounding whitespace such as a trailing newline, so a file
            // holding only whitespace counts as empty.
            String content = Files.readString(Path.of(path), StandardCharsets.UTF_8).trim();
            if (content.isEmpty()) {
                throw new SubscriptionException("License file is empty: " + path);
            }
            return content;
        } catch (NoSuchFileException e) {
            throw new SubscriptionException("License file not found: " + path, e);
        } catch (IOException e) {
            throw new SubscriptionException("Unable to read license file: " + path, e);
        }
    }

    private PublicKey loadPublicKey(String location) {
        // DefaultResourceLoader handles classpath: prefixes and URLs, and resolves a plain path
        // without a scheme against the classpath, so a key on disk needs a file: prefix.
        Resource resource = new DefaultResourceLoader().getResource(location);
        try (InputStream in = resource.getInputStream()) {
            String pem = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Strips the BEGIN and END armor lines and every whitespace character, leaving only
            // the base64 body; any label text inside the armor lines is accepted.
            String base64 = pem.replaceAll("-----BEGIN (.*)-----", "")
                    .replaceAll("-----END (.*)-----", "")
                    .replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(base64);
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo, as in a PUBLIC KEY PEM;
            // other encodings fail in generatePublic and are wrapped below.
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            // Catching Exception covers I/O errors, invalid base64 from the decoder, and key
            // factory or key spec failures alike.
            throw new SubscriptionException("Unable to load license public key: " + location, e);
        }
    }

    private Claims parseClaims(String compact, PublicKey publicKey) {
        try {
            // verifyWith makes jjwt reject tokens whose signature does not match this key.
            return Jwts.parser()
                    .verifyWith(publicKey)
                    .build()
                    .parseSignedClaims(compact)
                    .getPayload();
        } catch (ExpiredJwtException e) {
            // An authentically-signed license past its exp still loads; the signature is checked
            // before the expiry, so the claims carried by the exception are usable.
            LOG.debug("License signature valid but expired at load time: {}", e.getMessage());
            return e.getClaims();
        } catch (JwtException | IllegalArgumentException e) {
            // Signature mismatches, malformed tokens and the other jjwt rejections all end up
            // here.
            throw new SubscriptionException("License file failed verification: " + e.getMessage(), e);
        }
    }

    private License toLicense(Claims claims) {
        Date expiration = claims.getExpiration();
        // exp is required even though expired tokens load, because the gate derives VALID, GRACE
        // or EXPIRED from it.
        if (expiration == null) {
            throw new SubscriptionException("License is missing required 'exp' claim");
        }
        Date issuedAt = claims.getIssuedAt();

        @SuppressWarnings("unchecked")
        List<Object> rawFeatures = claims.get("features", List.class);
        // Each entry is converted with String.valueOf, so a numeric entry 3 becomes "3";
        // duplicates collapse into one, and a missing claim gives an empty set.
        Set<String> features = rawFeatures == null ? Set.of()
                : rawFeatures.stream().map(String::valueOf).collect(Collectors.toUnmodifiableSet());

        // Optional usage caps (`limits` claim). A license without them yields an empty map,
        // i.e. every limit unset.
        @SuppressWarnings("unchecked")
        Map<Object, Object> rawLimits = claims.get("limits", Map.class);
        // Keys become strings and values must be JSON numbers, so {"users": 50} maps to users=50
        // and 2.5 truncates to 2; a non-numeric value throws ClassCastException and a null value
        // throws NullPointerException out of load.
        Map<String, Long> limits = rawLimits == null ? Map.of()
                : rawLimits.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                e -> String.valueOf(e.getKey()),
                e -> ((Number) e.getValue()).longValue()));

        // The subject becomes the licensee and jti the id; name and plan may be null, and issuedAt
        // stays null when iat is absent.
        return new License(
                claims.getSubject(),
                claims.get("name", String.class),
                claims.get("plan", String.class),
                features,
                claims.getId(),
                issuedAt == null ? null : issuedAt.toInstant(),
                expiration.toInstant(),
                limits
        );
    }
}
