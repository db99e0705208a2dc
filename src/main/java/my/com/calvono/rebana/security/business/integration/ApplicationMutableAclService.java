package my.com.calvono.rebana.security.business.integration;

import javax.sql.DataSource;

import org.springframework.security.acls.jdbc.JdbcMutableAclService;
import org.springframework.security.acls.jdbc.LookupStrategy;
import org.springframework.security.acls.model.AclCache;

/**
 * JDBC ACL service for PostgreSQL. The default identity queries ("call identity()") are HSQLDB
 * only; here the new acl_class and acl_sid ids are read back from their serial sequences.
 * createAcl and updateAcl must be called inside a transaction.
 */
public class ApplicationMutableAclService extends JdbcMutableAclService {

    public ApplicationMutableAclService(DataSource dataSource, LookupStrategy lookupStrategy, AclCache aclCache) {
        super(dataSource, lookupStrategy, aclCache);
        // PostgreSQL's currval only answers in the session that just drew from the sequence. The
        // insert and this query must therefore share one connection, which the transaction
        // provides.
        setClassIdentityQuery("select currval(pg_get_serial_sequence('acl_class', 'id'))");
        setSidIdentityQuery("select currval(pg_get_serial_sequence('acl_sid', 'id'))");
    }
}
