package my.com.calvono.rebana.security.business.service;

import my.com.calvono.rebana.identity.domain.model.UserEntity;

/**
 * Callers must handle null; the writes in SystemServiceImpl pass it on to GenericDao as the actor.
 */
public interface SecurityService {

    /**
     * The user of the current request, or null when nobody is authenticated.
     */
    UserEntity getCurrentUser();
}
