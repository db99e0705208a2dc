package my.com.calvono.rebana.security.business.integration;

import org.springframework.security.acls.AclPermissionEvaluator;
import org.springframework.security.acls.model.AclService;

/**
 * Evaluates hasPermission() against the ACLs, with the application's SIDs (user, roles and
 * effective groups), object identities and permission names.
 */
public class ApplicationAclPermissionEvaluator extends AclPermissionEvaluator {

    public ApplicationAclPermissionEvaluator(AclService aclService, ApplicationSidRetrievalStrategy sidRetrievalStrategy) {
        super(aclService);
        // Without these setters the parent keeps its default strategies. Group SIDs and the
        // application's own permission names would then not resolve.
        setSidRetrievalStrategy(sidRetrievalStrategy);
        setObjectIdentityRetrievalStrategy(new ApplicationDomainRetrievalStrategy());
        setPermissionFactory(new ApplicationPermissionFactory());
    }
}
