/*
 * Lets Spring Security ACL build permissions from masks or names using the public
 * ApplicationPermission constants, so a stored mask such as 4 resolves to UPDATE.
 */
package my.com.calvono.rebana.security.business.integration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.acls.domain.DefaultPermissionFactory;

public class ApplicationPermissionFactory extends DefaultPermissionFactory {

	private static final Logger log = LoggerFactory.getLogger(ApplicationPermissionFactory.class);

    public ApplicationPermissionFactory() {
        super(ApplicationPermission.class);
        registerPublicPermissions(ApplicationPermission.class);
    }
}
