/*
 * Loads a user by name through IdentityService and turns the user's roles into Spring Security
 * authorities for a SimpleUserDetails. loadUserByUsername fails with UsernameNotFoundException
 * both when no user matches and when the lookup itself throws, while errors while reading roles
 * are logged and rethrown unchanged. The class-level @Transactional keeps the user lookup and both
 * role queries of one call in a single transaction when the bean is proxied.
 */
package my.com.calvono.rebana.security.business.integration;

import java.util.ArrayList;
import java.util.List;

import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.PrincipalRoleEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

/**
 * A simple user detail service that loads user detail through the identity service
 */
@Transactional
public class SimpleUserDetailService implements UserDetailsService {

    private static final Logger LOG = LoggerFactory.getLogger(SimpleUserDetailService.class);

    public static final String ROLE_USER = "ROLE_USER";

    @Autowired
    private IdentityService identityService;

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {

        LOG.debug("[UserDetails] loadUserByUsername called — username='{}'", username);

        UserEntity user = null;
        try {
            user = identityService.findUserByUsername(username);
        } catch (Exception e) {
            LOG.error("[UserDetails] DB error loading user '{}': {}", username, e.getMessage(), e);
            throw new UsernameNotFoundException("DB error loading user: " + username, e);
        }

        if (user == null) {
            LOG.warn("[UserDetails] User not found — username='{}'", username);
            throw new UsernameNotFoundException("No such user");
        }

        LOG.debug("[UserDetails] User found — id={}, username='{}', email='{}'",
            user.getId(), user.getUsername(), user.getEmail());

        List<GrantedAuthority> authorityList = loadGrantedAuthoritiesFor(user);
        LOG.debug("[UserDetails] Authorities for '{}': {}", username, authorityList);

        // The entity and the finished authority list go to SimpleUserDetails, whose password and
        // authorities the token endpoint reads.
        return new SimpleUserDetails(user, authorityList);
    }

    /**
     * For the given user, load the list of roles (authorities), which are granted to that user.
     */
    private List<GrantedAuthority> loadGrantedAuthoritiesFor(final UserEntity user) {
        List<GrantedAuthority> grantedAuthorities = new ArrayList<>();

        boolean hasRoles = false;
        try {
            // Roles are fetched only when hasUserRoles reports some, so a user without roles costs
            // one query instead of two.
            hasRoles = identityService.hasUserRoles(user);
            LOG.debug("[UserDetails] hasUserRoles={} for username='{}'", hasRoles, user.getUsername());
        } catch (Exception e) {
            LOG.error("[UserDetails] Error checking roles for '{}': {}", user.getUsername(), e.getMessage(), e);
            throw e;
        }

        if (hasRoles) {
            try {
                List<PrincipalRoleEntity> roles = identityService.findUserRoles(user);
                LOG.debug("[UserDetails] Found {} role(s) for '{}'", roles.size(), user.getUsername());
                for (PrincipalRoleEntity role: roles) {
                    LOG.debug("[UserDetails] Adding authority: {}", role.getRole().name());
                    // Each authority is the role's name() value as it is, with no prefix added.
                    grantedAuthorities.add(new SimpleGrantedAuthority(role.getRole().name()));
                }
            } catch (Exception e) {
                LOG.error("[UserDetails] Error loading roles for '{}': {}", user.getUsername(), e.getMessage(), e);
                throw e;
            }
        }

        // Every user is having ROLE_USER inherently.
        grantedAuthorities.add(new SimpleGrantedAuthority(ROLE_USER));

        return grantedAuthorities;
    }

}
