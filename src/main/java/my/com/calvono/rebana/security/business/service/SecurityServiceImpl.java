package my.com.calvono.rebana.security.business.service;

import my.com.calvono.rebana.identity.domain.dao.UserDao;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Resolves the current user through UserDao, not IdentityService: IdentityServiceImpl takes this
 * service in its constructor, so depending on it here would be a constructor cycle.
 */
@Service
public class SecurityServiceImpl implements SecurityService {
    private final UserDao userDao;

    public SecurityServiceImpl(UserDao userDao) {
        this.userDao = userDao;
    }

    /**
     * Queries the database on every call. The result is also null when no user row has the
     * authenticated name.
     */
    @Override
    public UserEntity getCurrentUser() {
        // The context is bound to the current thread.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous callers still carry an Authentication, so this type check is what makes them
        // return null.
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }

        // getName() gives the username whether the principal is a UserDetails (JWT filter, token
        // endpoint) or a plain String (CngAutoLoginToken). The user is looked up again so callers
        // get an entity of their own persistence context.
        return userDao.findByUsername(authentication.getName());
    }
}
