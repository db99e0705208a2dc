/*
 * Adapts a UserEntity and a list of authorities built elsewhere to Spring Security's UserDetails.
 * Name, password and the two account flags are read from the entity on every call. Account and
 * credential expiry are not overridden, so the interface defaults apply.
 */
package my.com.calvono.rebana.security.business.integration;

import java.util.Collection;
import java.util.List;

import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * UserDetails backed by a UserEntity. The authorities are loaded by SimpleUserDetailService; the
 * account flags come from the user's ENABLED and LOCKED columns.
 */
@SuppressWarnings("serial")
public class SimpleUserDetails implements UserDetails {

    private final UserEntity user;
    private final List<GrantedAuthority> authorities;

    public SimpleUserDetails(UserEntity user, List<GrantedAuthority> authorities) {
        this.user = user;
        // Stored as given, not copied, so getAuthorities hands back the caller's own list.
        this.authorities = authorities;
    }

    public UserEntity getUser() {
        return user;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return authorities;
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getName();
    }

    @Override
    public boolean isEnabled() {
        return user.isEnabled();
    }

    @Override
    public boolean isAccountNonLocked() {
        // Inverted: a user whose locked flag is true reports false here, which Spring treats as a
        // locked account.
        return !user.isLocked();
    }
}
