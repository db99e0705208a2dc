/*
 * Authenticates a request from a JWT when the security context is still empty. The token comes
 * from a Bearer Authorization header or, failing that, an access_token query parameter. JwtUtil
 * reads a username from it, UserDetailsService loads that user, and JwtUtil then checks the token
 * against the loaded name. Only when all three succeed is a UsernamePasswordAuthenticationToken
 * put into the context. Exceptions from those calls are logged and swallowed, so a bad token
 * leaves the request unauthenticated rather than rejected here, and /oauth/token is passed on
 * untouched.
 */
package my.com.calvono.rebana.config.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import my.com.calvono.rebana.security.api.JwtUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(JwtAuthenticationFilter.class);

    /**
     * Both collaborators are called only inside try blocks below, so an exception from either
     * cannot stop the request from reaching the rest of the chain.
     */
    private final JwtUtil jwtUtil;
    private final UserDetailsService userDetailsService;

    public JwtAuthenticationFilter(JwtUtil jwtUtil, UserDetailsService userDetailsService) {
        this.jwtUtil = jwtUtil;
        this.userDetailsService = userDetailsService;
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain
    ) throws ServletException, IOException {

        var authHeader = request.getHeader("Authorization");
        String token = null;

        // getServletPath excludes the context path, and the match below is exact, so /oauth/token/
        // or /oauth/token/x still go through token handling.
        var path = request.getServletPath();
        LOG.debug("[JWT] Request: {} {}", request.getMethod(), path);

        // Skip /oauth/token endpoint
        if ("/oauth/token".equals(path)) {
            LOG.debug("[JWT] Skipping filter for /oauth/token");
            filterChain.doFilter(request, response);
            return;
        }

        // The prefix is case-sensitive with one space, and substring(7) drops exactly those seven
        // characters: "Bearer abc.def" yields "abc.def". A header in any other form falls through
        // to the query parameter.
        if (authHeader != null && authHeader.startsWith("Bearer ")) {
            token = authHeader.substring(7);
            LOG.debug("[JWT] Bearer token found in Authorization header");
        } else {
            // Also accept token as query parameter
            var accessTokenParam = request.getParameter("access_token");
            // The header wins when both are present, and a blank parameter counts as no token.
            if (accessTokenParam != null && !accessTokenParam.isBlank()) {
                token = accessTokenParam;
                LOG.debug("[JWT] Token found in access_token query param");
            } else {
                LOG.debug("[JWT] No token found — authHeader={}", authHeader == null ? "null" : "present but not Bearer");
            }
        }

        if (token != null) {
            String username = null;
            try {
                // Any exception here leaves username null, which skips everything below.
                username = jwtUtil.extractUsername(token);
                LOG.debug("[JWT] Extracted username='{}' from token", username);
            } catch (Exception e) {
                LOG.warn("[JWT] Failed to extract username from token: {}", e.getMessage());
            }

            // An authentication already set by an earlier filter is kept, never replaced.
            if (username != null && SecurityContextHolder.getContext().getAuthentication() == null) {
                LOG.debug("[JWT] No existing auth in context — loading UserDetails for '{}'", username);

                UserDetails userDetails = null;
                try {
                    userDetails = userDetailsService.loadUserByUsername(username);
                    // The enabled and locked flags are only logged, with locked shown as the
                    // inverse of isAccountNonLocked; this filter does not act on them.
                    LOG.debug("[JWT] Loaded UserDetails: username='{}', authorities={}, enabled={}, locked={}",
                            userDetails.getUsername(),
                            userDetails.getAuthorities(),
                            userDetails.isEnabled(),
                            !userDetails.isAccountNonLocked());
                } catch (Exception e) {
                    LOG.warn("[JWT] loadUserByUsername failed for '{}': {}", username, e.getMessage());
                }

                if (userDetails != null) {
                    var valid = false;
                    try {
                        // Validation uses the name the loaded UserDetails reports, not the
                        // extracted string; a false result or an exception leaves the context
                        // empty.
                        valid = jwtUtil.isTokenValid(token, userDetails.getUsername());
                        LOG.debug("[JWT] Token valid={} for username='{}'", valid, userDetails.getUsername());
                    } catch (Exception e) {
                        LOG.warn("[JWT] Token validation threw exception for '{}': {}", username, e.getMessage());
                    }

                    if (valid) {
                        // The three-argument constructor marks the token as authenticated;
                        // credentials are null, so no secret is held in the context.
                        var authToken = new UsernamePasswordAuthenticationToken(
                                userDetails,
                                null,
                                userDetails.getAuthorities()
                        );
                        // Attaches the request's remote address and session id as
                        // WebAuthenticationDetails.
                        authToken.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                        SecurityContextHolder.getContext().setAuthentication(authToken);
                        LOG.debug("[JWT] SecurityContext updated — user='{}' authorities={}", username, userDetails.getAuthorities());
                    } else {
                        LOG.warn("[JWT] Token invalid or expired for username='{}'", username);
                    }
                }
            } else if (username != null) {
                LOG.debug("[JWT] Auth already in context for '{}' — skipping", SecurityContextHolder.getContext().getAuthentication().getName());
            }
        }

        // Reached on every path except the /oauth/token early return, whether or not
        // authentication was set.
        filterChain.doFilter(request, response);
    }
}
