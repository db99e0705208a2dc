/*
 * Serves a password-grant token endpoint that checks a client with HTTP Basic credentials against
 * a client table, then the user's name and password, and answers with a signed bearer token. token
 * rejects other grant types and wraps doToken in a Micrometer observation, which times the call
 * and records any thrown error. doToken runs its checks in a fixed order: Basic header, client
 * lookup and secret match, user lookup, password match, and only then token creation through
 * JwtUtil. Each failure ends the request with a ResponseStatusException carrying 400, 401, 403 or
 * 500.
 */
package my.com.calvono.rebana.security.api;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import jakarta.persistence.EntityManager;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/oauth/token")
public class OAuthTokenController {

    private static final Logger LOG = LoggerFactory.getLogger(OAuthTokenController.class);

    private final UserDetailsService userDetailsService;
    private final PasswordEncoder passwordEncoder;
    private final JwtUtil jwtUtil;
    private final EntityManager entityManager;
    private final ObservationRegistry observationRegistry;

    public OAuthTokenController(UserDetailsService userDetailsService,
                                PasswordEncoder passwordEncoder,
                                JwtUtil jwtUtil,
                                EntityManager entityManager,
                                ObjectProvider<ObservationRegistry> observationRegistry) {
        this.userDetailsService = userDetailsService;
        this.passwordEncoder = passwordEncoder;
        this.jwtUtil = jwtUtil;
        this.entityManager = entityManager;
        // With no ObservationRegistry bean the no-op registry is used, so observations cost
        // nothing and the endpoint still works.
        this.observationRegistry = observationRegistry.getIfAvailable(() -> ObservationRegistry.NOOP);
    }

    @PostMapping
    public Map<String, Object> token(@RequestParam String username,
                                     @RequestParam String password,
                                     @RequestParam(name = "grant_type") String grantType,
                                     HttpServletRequest request) {
        // Only the password grant is served, so no other value becomes a tag of the observation.
        if (!"password".equals(grantType)) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Unsupported grant_type");
        }
        // The observation name and grant_type tag go to whatever handlers the registry has;
        // observe records any exception thrown by doToken and then rethrows it.
        return Observation.createNotStarted("rebana.auth.token", observationRegistry)
            .lowCardinalityKeyValue("grant_type", grantType)
            .observe(() -> doToken(username, password, grantType, request));
    }

    private Map<String, Object> doToken(String username, String password, String grantType, HttpServletRequest request) {
        LOG.info("[TOKEN] Token request — username='{}', grant_type='{}'", username, grantType);

        // The header checks come before any database access, so a request without Basic
        // credentials costs no query.
        String authHeader = request.getHeader("Authorization");
        if (authHeader == null || !authHeader.startsWith("Basic ")) {
            LOG.warn("[TOKEN] Missing or invalid Basic auth header — authHeader={}",
                authHeader == null ? "null" : "present but not Basic");
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Missing Basic auth");
        }

        String[] creds;
        try {
            // substring(6) drops the "Basic " prefix; the limit of 2 splits only at the first
            // colon, so "app:s:e" gives client id "app" and secret "s:e".
            creds = new String(Base64.getDecoder().decode(authHeader.substring(6))).split(":", 2);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which is answered
            // like a missing header.
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid Basic auth");
        }
        // Decoded text without any colon gives a one-element array.
        if (creds.length != 2) {
            LOG.warn("[TOKEN] Basic auth header decoded but no colon found");
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid Basic auth");
        }
        String clientId = creds[0];
        String clientSecret = creds[1];
        LOG.debug("[TOKEN] Basic auth decoded — clientId='{}'", clientId);

        // The stored secret is matched with the PasswordEncoder, so it may be kept as a hash.
        List<?> secrets;
        try {
            // A bound parameter carries the client id into the native query; only the first
            // returned row is compared below.
            secrets = entityManager.createNativeQuery(
                    "SELECT client_secret FROM OAUTH_CLIENT_DETAILS WHERE client_id = :id")
                .setParameter("id", clientId)
                .getResultList();
            LOG.debug("[TOKEN] Client lookup result count={}", secrets.size());
        } catch (Exception e) {
            LOG.error("[TOKEN] DB error querying OAUTH_CLIENT_DETAILS for clientId='{}': {}", clientId, e.getMessage(), e);
            throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR, "Client lookup failed");
        }

        // An unknown client and a wrong secret share the 403 answer, which differs from the 401
        // used for user failures.
        if (secrets.isEmpty() || !passwordEncoder.matches(clientSecret, (String) secrets.get(0))) {
            LOG.warn("[TOKEN] Client not found or secret mismatch — clientId='{}'", clientId);
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Invalid client credentials");
        }
        LOG.debug("[TOKEN] Client '{}' authenticated", clientId);

        UserDetails userDetails;
        try {
            userDetails = userDetailsService.loadUserByUsername(username);
            LOG.debug("[TOKEN] Loaded user='{}', authorities={}", userDetails.getUsername(), userDetails.getAuthorities());
        } catch (Exception e) {
            LOG.warn("[TOKEN] User not found — username='{}': {}", username, e.getMessage());
            // The same answer as a wrong password, so the response does not tell which names exist.
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Bad credentials");
        }

        // The stored user password is compared through the same encoder, so it must be kept in
        // that encoder's format.
        boolean passwordMatch = passwordEncoder.matches(password, userDetails.getPassword());
        LOG.debug("[TOKEN] Password match={} for username='{}'", passwordMatch, username);

        if (!passwordMatch) {
            LOG.warn("[TOKEN] Bad credentials for username='{}'", username);
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Bad credentials");
        }

        // The three-argument constructor builds an already authenticated token; credentials are
        // null so the password goes no further, and getName returns the user name from the
        // UserDetails principal.
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(
            userDetails,
            null,
            userDetails.getAuthorities());

        String token = jwtUtil.generateToken(authentication);
        LOG.info("[TOKEN] JWT generated for username='{}', expires_in={}s", username, jwtUtil.getExpiresInSeconds());

        Map<String, Object> response = new HashMap<>();
        response.put("access_token", token);
        response.put("token_type", "Bearer");
        // expires_in repeats the configured lifetime in seconds, the same value JwtUtil used for
        // the token's expiry.
        response.put("expires_in", jwtUtil.getExpiresInSeconds());
        return response;
    }
}
