/*
 * Assembles Spring Security's ACL machinery: a Spring cache-backed ACL cache, a JDBC lookup
 * strategy, a mutable ACL service and a permission evaluator. One AclCache bean is shared by the
 * lookup strategy and the mutable service. The cache and the lookup strategy are built with the
 * same permission-granting and authorization strategies. The application SID retrieval strategy
 * feeds both the authorization strategy and the evaluator, so principals turn into SIDs the same
 * way in each.
 */
package my.com.calvono.rebana.config;

import javax.sql.DataSource;

import my.com.calvono.rebana.security.business.integration.ApplicationAclPermissionEvaluator;
import my.com.calvono.rebana.security.business.integration.ApplicationLookupStrategy;
import my.com.calvono.rebana.security.business.integration.ApplicationMutableAclService;
import my.com.calvono.rebana.security.business.integration.ApplicationSidRetrievalStrategy;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.acls.domain.AclAuthorizationStrategy;
import org.springframework.security.acls.domain.AclAuthorizationStrategyImpl;
import org.springframework.security.acls.domain.ConsoleAuditLogger;
import org.springframework.security.acls.domain.DefaultPermissionGrantingStrategy;
import org.springframework.security.acls.domain.SpringCacheBasedAclCache;
import org.springframework.security.acls.jdbc.LookupStrategy;
import org.springframework.security.acls.model.AclCache;
import org.springframework.security.acls.model.AclService;
import org.springframework.security.acls.model.MutableAclService;
import org.springframework.security.acls.model.PermissionGrantingStrategy;
import org.springframework.security.acls.model.SidRetrievalStrategy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.transaction.annotation.Transactional;

@Configuration
public class AclConfig {
    /**
     * Both names refer to one bean, so a lookup by either name gets the same cache instance.
     */
    @Bean(name = {"defaultAclCache", "aclCache"})
    protected AclCache defaultAclCache(CacheManager cacheManager) {
        Cache cache = cacheManager.getCache("aces");
        // Because the class is a proxied @Configuration, these direct method calls return the
        // container's singleton strategy beans rather than new objects.
        return new SpringCacheBasedAclCache(cache, permissionGrantingStrategy(), aclAuthorizationStrategy(sidRetrievalStrategy()));
    }

    @Bean
    @Transactional
    public MutableAclService mutableAclService(DataSource dataSource, LookupStrategy lookupStrategy, AclCache cache) {
        return new ApplicationMutableAclService(dataSource, lookupStrategy, cache);
    }

    @Bean
    @Transactional
    public ApplicationAclPermissionEvaluator permissionEvaluator(AclService aclService, ApplicationSidRetrievalStrategy sidRetrievalStrategy) {
        return new ApplicationAclPermissionEvaluator(aclService, sidRetrievalStrategy);
    }

    @Bean
    public LookupStrategy lookupStrategy(DataSource dataSource, AclCache aclCache,
                                         AclAuthorizationStrategy authorizationStrategy,
                                         PermissionGrantingStrategy permissionGrantingStrategy) {
        // Gets the same AclCache and strategy beans as the cache above, so the ACLs it loads are
        // built under identical rules.
        return new ApplicationLookupStrategy(dataSource, aclCache,
                authorizationStrategy, permissionGrantingStrategy);
    }

    @Bean
    public PermissionGrantingStrategy permissionGrantingStrategy() {
        // Granting decisions on ACEs marked for auditing are written to standard output by
        // ConsoleAuditLogger.
        return new DefaultPermissionGrantingStrategy(new ConsoleAuditLogger());
    }

    @Bean
    public AclAuthorizationStrategy aclAuthorizationStrategy(SidRetrievalStrategy sidRetrievalStrategy) {
        // AclAuthorizationStrategyImpl reads the three entries, in order, as the authorities for
        // changing ownership, auditing and general ACL details, so all three kinds of change
        // require ROLE_ADMINISTRATOR.
        AclAuthorizationStrategyImpl aclAuthorizationStrategy = new AclAuthorizationStrategyImpl(
                new GrantedAuthority[] {
                        new SimpleGrantedAuthority("ROLE_ADMINISTRATOR"),
                        new SimpleGrantedAuthority("ROLE_ADMINISTRATOR"),
                        new SimpleGrantedAuthority("ROLE_ADMINISTRATOR")
        });
        // Replaces the default SID strategy, so administrative checks resolve SIDs through the
        // application strategy.
        aclAuthorizationStrategy.setSidRetrievalStrategy(sidRetrievalStrategy);
        return aclAuthorizationStrategy;
    }

    @Bean
    public ApplicationSidRetrievalStrategy sidRetrievalStrategy(){
        return new ApplicationSidRetrievalStrategy();
    }
}
