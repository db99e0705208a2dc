/*
 * Authentication token that is marked authenticated as soon as it is built, holding a principal
 * and, optionally, credentials and authorities.
 */
package my.com.calvono.rebana.security.business.integration;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

@SuppressWarnings("serial")
public class CngAutoLoginToken extends AbstractAuthenticationToken {

    private final Object principal;
    private Object credentials;

    public CngAutoLoginToken(final Object principal) {
        // Passing null gives the token an empty authority list; credentials stay null.
        super(null);
        this.principal = principal;
        this.setAuthenticated(true);
    }

    public CngAutoLoginToken(final Object principal, final Object credentials, final Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.credentials = credentials;
        // super.setAuthenticated is called here, so a subclass overriding setAuthenticated cannot
        // block this step.
        super.setAuthenticated(true);
    }

    public Object getCredentials() {
        return this.credentials;
    }

    @Override
    public Object getPrincipal() {
        return this.principal;
    }
}
