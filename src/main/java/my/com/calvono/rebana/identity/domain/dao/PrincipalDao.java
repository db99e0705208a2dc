package my.com.calvono.rebana.identity.domain.dao;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.core.domain.MetaState;
import my.com.calvono.rebana.core.domain.Metadata;
import my.com.calvono.rebana.helper.JpaResultHelper;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalRoleEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalType;
import my.com.calvono.rebana.identity.domain.model.RoleType;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("principalDao")
public class PrincipalDao extends GenericDao<Long, PrincipalEntity> {
    private static final Logger LOG = LoggerFactory.getLogger(PrincipalDao.class);

    public PrincipalDao() {
        super(PrincipalEntity.class);
    }

    /**
     * Find principal by principal name
     *
     * @param name the principal name
     * @return the principal
     */
    public PrincipalEntity findByName(String name) {
        // Case-insensitive match. Null when nothing matches, so callers can answer 404;
        // NonUniqueResultException when several do.
        Query query = entityManager.createQuery("select p from CngPrincipal p where upper(p.name) = upper(:name) ");
        query.setParameter("name", name);
        return (PrincipalEntity) JpaResultHelper.getSingleResultOrNull(query);
    }

    /**
     * Find all registered principals. Users and groups are queried
     * separately and combined into one list.
     *
     * @return the list of principals
     */
    public List<PrincipalEntity> findAllPrincipals() {
        // Users come first, then groups. Each part is sorted by name, but the combined list is not
        // sorted as a whole.
        List<PrincipalEntity> results = new ArrayList<PrincipalEntity>();

        // query all user
        Query query = entityManager.createQuery("select p from CngUser p order by p.name");
        results.addAll(query.getResultList());

        // query all group
        Query queryGroup = entityManager.createQuery("select p from CngGroup p order by p.name ");
        results.addAll(queryGroup.getResultList());

        return results;
    }

    /**
     * Find all principals that contains the filter keyword.
     *
     * @param filter the filter keyword.
     * @return the principal entities
     */
    public List<PrincipalEntity> find(String filter) {
        Query query = entityManager.createQuery("select p from CngPrincipal p where p.name like :filter order by p.name");
        // Case-sensitive substring match. A null filter becomes the text "%null%", and % or _
        // inside the filter act as wildcards.
        query.setParameter("filter", "%" + filter + "%");
        return query.getResultList();
    }

    /**
     * Find all principals of the given type that contains the filter keyword.
     *
     * @param filter the filter keyword.
     * @param type   the principal type
     * @return the principal entities
     */
    public List<PrincipalEntity> find(String filter, PrincipalType type) {
        // The same substring rule as above, restricted to one principal type.
        Query query = entityManager.createQuery("select p from CngPrincipal p where p.name like :filter and p.principalType = :principalType order by p.name");
        query.setParameter("filter", "%" + filter + "%");
        query.setParameter("principalType", type);
        return query.getResultList();
    }

    public List<PrincipalEntity> find(String filter, Integer offset, Integer limit) {
        // Case-insensitive. Users match on name or real name, groups on name only; principals that
        // are neither a user nor a group never match.
        Query query = entityManager.createQuery("select p from CngPrincipal p where p.id in (select u.id from CngUser u where (upper(u.name) like upper(:filter)"
                + "or upper(u.realName) like upper(:filter))) or p.id in (select g.id from CngGroup g  where upper(g.name) like upper(:filter)) order by p.name");
        query.setParameter("filter", "%" + filter + "%");
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    /**
     * Roles assigned directly to this principal only.
     */
    public List<PrincipalRoleEntity> find(PrincipalEntity principal) {
        TypedQuery<PrincipalRoleEntity> query = entityManager.createQuery("select p from CngPrincipalRole p where p.principal = :principal", PrincipalRoleEntity.class);
        query.setParameter("principal", principal);
        return query.getResultList();
    }

    public List<PrincipalRoleEntity> findRoles(PrincipalEntity principal) {
        // Roles held by the groups the principal directly belongs to. Roles on the principal
        // itself and on enclosing groups are not included.
        TypedQuery<PrincipalRoleEntity> query = entityManager.createQuery("select p from CngPrincipalRole p " +
                "inner join CngGroup g on p.principal = g inner join CngGroupMember m on m.group = g " +
                "where m.principal = :principal", PrincipalRoleEntity.class);
        query.setParameter("principal", principal);

        return query.getResultList();
    }

    /**
     * Find effective roles for a user. Effective roles are the roles owned by
     * the groups which the user belong to.
     *
     * @param user the user
     * @return the distinct roles of the user's groups
     */
    public List<RoleType> findRoleForUser(UserEntity user) {
        Query query = entityManager.createQuery(
                "select distinct r.role from CngPrincipalRole r, CngGroupMember gm where r.principal.id = gm.group.id and gm.principal.id = :userId");
        query.setParameter("userId", user.getId());
        return query.getResultList();
    }

    public void addRole(PrincipalEntity principal, PrincipalRoleEntity role, UserEntity user) {
        // The role's principal is the owning side of the relationship, so this is what is written
        // to the database. The principal's in-memory roles set is not updated here.
        role.setPrincipal(principal);

        Metadata metadata = new Metadata();
        metadata.setCreatedDate(new Timestamp(System.currentTimeMillis()));
        // The creator recorded is the acting user, not the principal receiving the role.
        metadata.setCreatorId(user.getId());
        metadata.setState(MetaState.ACTIVE);
        role.setMetadata(metadata);

        entityManager.persist(role);
    }

    public void deleteRole(PrincipalEntity principal, PrincipalRoleEntity role, UserEntity user) {
        // remove needs a managed instance; a detached role makes it throw
        // IllegalArgumentException.
        entityManager.remove(role);
    }

    public Integer count(String filter) {
        // Matches on name only and is case-sensitive.
        Query query = entityManager.createQuery("select count(u) from CngPrincipal u where u.name like :filter ");
        query.setParameter("filter", "%" + filter + "%");
        return ((Long) query.getSingleResult()).intValue();
    }

    public Boolean hasRole(PrincipalEntity principal) {
        Query query = entityManager.createQuery("select count(p) from CngPrincipalRole p " +
                "inner join CngGroup g on p.principal = g inner join CngGroupMember m on m.group = g " +
                "where m.principal = :principal");
        query.setParameter("principal", principal);
        // True when any group the principal directly belongs to holds at least one role. Roles on
        // the principal itself do not count.
        return 0 < ((Long) query.getSingleResult()).intValue();
    }
}
