/*
 * Verifies ApplicationAclPermissionEvaluator against ACL entries: a VIEW grant to one user and a
 * PRINT grant to a sid named after a group, which a member of that group receives. The setup goes
 * through REST: three users, a "printers" group holding one of them, and a second group used as
 * the guarded object. The ACL is written in a transaction with admin set in the security context
 * and cleared afterwards. The evaluator is then checked with authentications built from
 * UserDetailsService.
 */
package my.com.calvono.rebana.security.business.integration;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.security.acls.domain.PrincipalSid;
import org.springframework.security.acls.model.MutableAcl;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@SuppressWarnings("rawtypes")
class ApplicationAclPermissionEvaluatorTest extends ExampleHostTest {

    @Autowired
    private MutableAclService aclService;

    @Autowired
    private ApplicationAclPermissionEvaluator permissionEvaluator;

    @Autowired
    private IdentityService identityService;

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void aclGrantsToTheUserAndThroughItsGroupsButNotToOthers() {
        HttpHeaders admin = admin();
        String reader = unique("reader");
        String member = unique("member");
        String stranger = unique("stranger");
        Number memberId = null;
        // Creates the three users and keeps only the member's id for the group membership below.
        for (String name : new String[] {reader, member, stranger}) {
            Number id = createUser(admin, name);
            memberId = name.equals(member) ? id : memberId;
        }
        Map printers = post(admin, "/api/identity/groups", Map.of("name", unique("printers")));
        post(admin, "/api/identity/groups/" + printers.get("id") + "/group-members", Map.of("id", memberId));
        // This second group serves only as the object the ACL guards.
        Number documentId = (Number) post(admin, "/api/identity/groups", Map.of("name", unique("document"))).get("id");

        TransactionTemplate transaction = new TransactionTemplate(transactionManager);
        // The guarded object: any MetaObject will do.
        GroupEntity document = transaction.execute(status -> identityService.findGroupById(documentId.longValue()));
        // createAcl and updateAcl run with admin in the security context. The context is cleared
        // in finally so the authentication does not stay on this thread.
        SecurityContextHolder.getContext().setAuthentication(as("admin"));
        try {
            transaction.executeWithoutResult(status -> {
                MutableAcl acl = aclService.createAcl(new ApplicationDomainRetrievalStrategy().getObjectIdentity(document));
                acl.insertAce(0, ApplicationPermission.VIEW, new PrincipalSid(reader), true);
                // The PRINT entry names the group with a PrincipalSid carrying the group's name.
                // The member can receive it only through membership in printers.
                acl.insertAce(1, ApplicationPermission.PRINT, new PrincipalSid((String) printers.get("name")), true);
                aclService.updateAcl(acl);
            });
        } finally {
            SecurityContextHolder.clearContext();
        }

        // Each grant gives only its own permission: the reader has VIEW but not PRINT, the member
        // has PRINT but not VIEW, and the stranger has neither.
        assertThat(permissionEvaluator.hasPermission(as(reader), document, "VIEW")).isTrue();
        assertThat(permissionEvaluator.hasPermission(as(reader), document, "PRINT")).isFalse();
        assertThat(permissionEvaluator.hasPermission(as(member), document, "PRINT")).isTrue();
        assertThat(permissionEvaluator.hasPermission(as(member), document, "VIEW")).isFalse();
        assertThat(permissionEvaluator.hasPermission(as(stranger), document, "VIEW")).isFalse();
    }

    private Authentication as(String username) {
        UserDetails user = userDetailsService.loadUserByUsername(username);
        // The authentication has no credentials and takes its authorities from the loaded user
        // details.
        return new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
    }

    private Map post(HttpHeaders headers, String path, Object body) {
        return call(headers, HttpMethod.POST, path, body).getBody();
    }
}
