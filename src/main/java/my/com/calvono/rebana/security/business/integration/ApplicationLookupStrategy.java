package my.com.calvono.rebana.security.business.integration;

import javax.sql.DataSource;

import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.jdbc.BasicLookupStrategy;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.PermissionGrantingStrategy;

/**
 * Reads ACLs from the default acl_* tables. ACE masks are decoded with the application's permission
 * factory, so bits 4 to 6 come back as Cancel, Print and Administration instead of BasePermission
 * values.
 */
public class ApplicationLookupStrategy extends BasicLookupStrategy {

    public ApplicationLookupStrategy(DataSource dataSource, AclCache aclCache,
                                     AclAuthorizationStrategy aclAuthorizationStrategy,
                                     PermissionGrantingStrategy grantingStrategy) {
        super(dataSource, aclCache, aclAuthorizationStrategy, grantingStrategy);
        // The same factory as ApplicationAclPermissionEvaluator. This keeps masks read from
        // acl_entry and permissions named in expressions decoded alike.
        setPermissionFactory(new ApplicationPermissionFactory());
    }
}
