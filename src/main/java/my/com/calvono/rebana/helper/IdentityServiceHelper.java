package my.com.calvono.rebana.helper;

import java.util.List;
import java.util.Set;

import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalRoleEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalType;
import my.com.calvono.rebana.identity.domain.model.RoleType;
import my.com.calvono.rebana.identity.domain.model.StaffEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.integration.CngAutoLoginToken;
import my.com.calvono.rebana.security.business.service.SecurityService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Helper class to facilitate loading user, either via auto login or authenticate via authentication manager
 */

@Service
public class IdentityServiceHelper {

    /**
     * Logs usernames and group names at debug level only.
     */
    private final static Logger LOG = LoggerFactory.getLogger(IdentityServiceHelper.class);

    @Autowired
    private AuthenticationManager authenticationManager;

    @Autowired
    private IdentityService identityService;

    @Autowired
    private SecurityService securityService;

    /**
     * Login as a user without password. If you need to login with password, use changeUser method
     * @param username According to PrincipalEntity name
     */

    public void loginAs(String username) {
        /* Replace the security context with a fresh one holding an auto login token */
        LOG.debug("Login as {}", username);
        // Clearing first and installing a new context, rather than mutating the current one,
        // leaves no earlier authentication behind.
        SecurityContextHolder.clearContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        // No password is checked; the token carries only the username.
        context.setAuthentication(new CngAutoLoginToken(username));
        SecurityContextHolder.setContext(context);
    }

    /**
     * Logout, cleaning security context
     */
    public void logout() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Change user by requiring username and password. It used to authenticate then change user in security context
     * @param username According to PrincipalEntity name
     * @param password password of user
     */

    public void changeUser(String username, String password) {
        /* Change user principal */
        UsernamePasswordAuthenticationToken token = new UsernamePasswordAuthenticationToken(username, password);
        // Throws on failed authentication, in which case the current context is left unchanged.
        Authentication authed = authenticationManager.authenticate(token);
        // Unlike loginAs, this sets the authentication on the existing context instead of
        // replacing it.
        SecurityContextHolder.getContext().setAuthentication(authed);
    }

    /**
     * Get current user
     * @return current user
     * @see SecurityService#getCurrentUser()
     */
    public UserEntity getCurrentUser() {
        return securityService.getCurrentUser();
    }
    /**
     * Change user to the first user member of the specified group
     * @param groupName is GroupEntity name
     * @return the user changed to, or null if the group has no user member
     */

    public UserEntity changeUserByGroup(String groupName) {
        // Picks the first USER member in the order returned by findGroupMembers; other principal
        // types are skipped.
        LOG.debug("Loading user for {}", groupName);
        GroupEntity group = identityService.findGroupByName(groupName);
        List<PrincipalEntity> members = identityService.findGroupMembers(group);

        for(PrincipalEntity member : members) {
            if (member.getPrincipalType().equals(PrincipalType.USER)){
                String username = member.getName();
                LOG.debug("Changing user to {}", username);
                // Signs in without a password, as loginAs does.
                loginAs(username);
                // Cast relies on members of type USER being UserEntity instances.
                return (UserEntity) member;
            }
        }

        /* No user found */
        LOG.debug("{} has no assigned user", groupName);
        // Null is returned when the group has members but none is a user, and the security context
        // is untouched.
        return null;
    }


    /**
     * Get current staff
     * @return current staff
     */
    public StaffEntity getCurrentStaff() {
        /* Search staff based on login user */
        return identityService.findStaffByUser(getCurrentUser());
    }

    /**
     * True if any of the user's effective groups holds a role matching roleType; roles assigned
     * directly to the user are not checked here.
     */
    public boolean findUserRole(UserEntity user, RoleType roleType) {
        Set<GroupEntity> groups =identityService.findEffectiveGroups(user);
        for (GroupEntity group : groups) {
            for (PrincipalRoleEntity role : group.getRoles()) {
                // role.getRole() must not be null or this throws.
                if (role.getRole().equals(roleType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delegates straight to the identity service lookup by username.
     */
    public UserEntity findUser(String username) {
        return identityService.findUserByUsername(username);
    }
}
