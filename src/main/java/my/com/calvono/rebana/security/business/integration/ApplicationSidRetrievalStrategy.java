package my.com.calvono.rebana.security.business.integration;

import java.util.ArrayList;
import java.util.List;

import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.domain.SidRetrievalStrategyImpl;
import org.springframework.security.acls.model.Sid;
import org.springframework.security.core.Authentication;

/**
 * The SIDs of a caller: a PrincipalSid for the user and a GrantedAuthoritySid for each authority
 * (as the default strategy gives), plus a PrincipalSid for each of the user's effective groups.
 * Groups are principals, like users, so ACL entries for a group use a principal SID
 * (acl_sid.principal = true) holding the group name.
 */
public class ApplicationSidRetrievalStrategy extends SidRetrievalStrategyImpl {

    /**
     * Field injected, since the bean is built with the no-arg constructor.
     */
    @Autowired
    private IdentityService identityService;

    public ApplicationSidRetrievalStrategy() {
        super();
    }

    @Override
    public List<Sid> getSids(Authentication authentication) {
        // Copied into a list this method owns before anything is added. The user SID comes first,
        // then the authorities, then the groups.
        List<Sid> sids = new ArrayList<>(super.getSids(authentication));

        // An anonymous caller has no user row, so it gets no group SIDs.
        UserEntity user = identityService.findUserByUsername(authentication.getName());
        if (user != null) {
            // findSids also returns the user's own name, which is already the first SID.
            for (String name : identityService.findSids(user)) {
                // PrincipalSid equality compares the name, so the contains check drops the user's
                // own name and any repeated group.
                Sid sid = new PrincipalSid(name);
                if (!sids.contains(sid)) {
                    sids.add(sid);
                }
            }
        }
        return sids;
    }
}
