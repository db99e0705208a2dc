/*
 * Issues and checks HMAC-signed JSON Web Tokens whose key and lifetime come from the application's
 * security properties. Both generateToken variants put the subject, issue time and expiry into the
 * token, and the Authentication variant also adds an "authorities" list of authority strings.
 * Every sign or parse call rebuilds the key from the configured secret through getSecretKey, so a
 * changed property is picked up on the next call. isTokenValid combines extractUsername and
 * isTokenExpired, each of which parses and verifies the token on its own, and turns any failure
 * into false.
 */
package my.com.calvono.rebana.security.api;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.SecretKey;

import my.com.calvono.rebana.config.RebanaProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

@Component
public class JwtUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JwtUtil.class);

    private final RebanaProperties properties;

    @Autowired
    public JwtUtil(RebanaProperties properties) {
        this.properties = properties;
    }

    /**
     * Turns the secret's UTF-8 bytes into an HMAC key; jjwt rejects secrets shorter than 32 bytes,
     * and signWith then picks HS256, HS384 or HS512 from the key length.
     */
    private SecretKey getSecretKey() {
        String secret = properties.getSecurity().getJwtSecret();
        LOG.debug("[JwtUtil] Secret key length={}", secret == null ? "null" : secret.length());
        return Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    public String generateToken(String username) {
        long exp = properties.getSecurity().getJwtExpirationSeconds();
        LOG.debug("[JwtUtil] generateToken(username) — username='{}', exp={}s", username, exp);
        // The lifetime is configured in seconds and scaled to milliseconds for the expiry date, so
        // 3600 gives an expiry one hour after now.
        return Jwts.builder()
            .subject(username)
            .issuedAt(new Date())
            .expiration(new Date(System.currentTimeMillis() + exp * 1000))
            .signWith(getSecretKey())
            .compact();
    }

    public String generateToken(Authentication authentication) {
        // A single Instant is used for both issue time and expiry, so their gap is exactly the
        // configured number of seconds.
        Instant now = Instant.now();
        long exp = properties.getSecurity().getJwtExpirationSeconds();
        List<String> authorities = authentication.getAuthorities().stream()
            .map(GrantedAuthority::getAuthority)
            .collect(Collectors.toList());
        LOG.debug("[JwtUtil] generateToken(Authentication) — subject='{}', authorities={}, exp={}s",
            authentication.getName(), authorities, exp);
        return Jwts.builder()
            .subject(authentication.getName())
            .claim("authorities", authorities)
            .issuedAt(Date.from(now))
            .expiration(Date.from(now.plusSeconds(exp)))
            .signWith(getSecretKey())
            .compact();
    }

    public String extractUsername(String token) {
        try {
            String username = Jwts.parser()
                .verifyWith(getSecretKey())
                .build()
                .parseSignedClaims(token)
                .getPayload()
                .getSubject();
            LOG.debug("[JwtUtil] extractUsername — username='{}'", username);
            return username;
        } catch (Exception e) {
            LOG.warn("[JwtUtil] extractUsername failed: {}", e.getMessage());
            // Rethrown after logging so the caller still sees the jjwt exception; expired, badly
            // signed and malformed tokens all end here.
            throw e;
        }
    }

    public boolean isTokenValid(String token, String username) {
        try {
            String extracted = extractUsername(token);
            // Parsing an expired token throws in jjwt, so such a token reaches the catch below and
            // yields false rather than expired=true.
            boolean expired = isTokenExpired(token);
            boolean valid = extracted.equals(username) && !expired;
            LOG.debug("[JwtUtil] isTokenValid — username='{}', extracted='{}', expired={}, valid={}",
                username, extracted, expired, valid);
            return valid;
        } catch (Exception e) {
            LOG.warn("[JwtUtil] isTokenValid threw exception for username='{}': {}", username, e.getMessage());
            return false;
        }
    }

    private boolean isTokenExpired(String token) {
        Date expiration = Jwts.parser()
            .verifyWith(getSecretKey())
            .build()
            .parseSignedClaims(token)
            .getPayload()
            .getExpiration();
        boolean expired = expiration.before(new Date());
        LOG.debug("[JwtUtil] Token expiration={}, expired={}", expiration, expired);
        return expired;
    }

    public long getExpiresInSeconds() {
        return properties.getSecurity().getJwtExpirationSeconds();
    }
}
