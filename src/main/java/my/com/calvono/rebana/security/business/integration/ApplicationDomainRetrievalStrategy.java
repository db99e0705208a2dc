package my.com.calvono.rebana.security.business.integration;

import my.com.calvono.rebana.core.domain.MetaObject;

import org.springframework.security.acls.domain.ObjectIdentityImpl;
import org.springframework.security.acls.model.ObjectIdentity;
import org.springframework.security.acls.model.ObjectIdentityRetrievalStrategy;

/**
 * Builds the {@link ObjectIdentity} for a domain object from its class and the
 * identifier returned by the {@link MetaObject}'s <code>getId()</code> method.
 **/
public class ApplicationDomainRetrievalStrategy implements ObjectIdentityRetrievalStrategy {

	/**
	 * The domain object must be a MetaObject or a ClassCastException follows. The identity uses
	 * its runtime class, so a subclass gets its own identity.
	 */
	public ObjectIdentity getObjectIdentity(Object domainObject) {
		return new ObjectIdentityImpl(domainObject.getClass(), ((MetaObject) domainObject).getId());
	}

}
