package my.com.calvono.rebana.identity.domain.dao;

import jakarta.persistence.Query;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import my.com.calvono.rebana.core.domain.GenericDao;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("groupDao")
public class GroupDao extends GenericDao<Long, GroupEntity> {
    private static final Logger LOG = LoggerFactory.getLogger(GroupDao.class);

    public GroupDao() {
        super(GroupEntity.class);
    }


    public List<GroupEntity> findAll() {
        Query query = entityManager.createQuery("select g from CngGroup g order by g.name");
        return query.getResultList();
    }

    public List<GroupEntity> find(String filter, Integer offset, Integer limit) {
        // Case-insensitive substring match on the name.
        Query query = entityManager.createQuery("select g from CngGroup g where upper(g.name) like upper(:filter) order by g.name");
        query.setParameter("filter", "%" + filter + "%");
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    public GroupEntity findByName(String name) {
        Query query = entityManager.createQuery("select g from CngGroup g where g.name = :name");
        query.setParameter("name", name);
        List resultList = query.getResultList();
        // Returns null rather than throwing when no group has this name.
        return resultList.isEmpty() ? null : (GroupEntity) resultList.get(0);
    }


    public List<GroupEntity> findImmediate(PrincipalEntity principal) {
        Query query = entityManager.createQuery("select gm.group from CngGroupMember gm where gm.principal = :principal");
        query.setParameter("principal", principal);
        return query.getResultList();
    }

    /**
     * Find immediate groups of a principal by pagination.
     *
     * @param principal the principal
     * @param offset    the offset value for the query
     * @param limit     the limit value for the query
     * @return the list of groups
     */
    public List<GroupEntity> findImmediate(PrincipalEntity principal, Integer offset, Integer limit) {
        // Direct memberships only: groups that contain this principal through another group are
        // not returned. Ordered by name, so successive pages neither repeat nor skip a group.
        Query query = entityManager.createQuery("select gm.group from CngGroupMember gm where gm.principal = :principal order by gm.group.name");
        query.setParameter("principal", principal);
        // offset and limit are unboxed to int here, so neither may be null.
        query.setFirstResult(offset);
        query.setMaxResults(limit);
        return query.getResultList();
    }

    /**
     * Find the effective groups that a principal belong to. This method is implemented using pure java technique
     * rather than JPQL.
     */
    public Set<GroupEntity> findEffectiveAsNative(PrincipalEntity principal) {
        // Groups are collected into a set, so a group reached through more than one path appears
        // once.
        Set<GroupEntity> result = new HashSet<GroupEntity>();
        // Ids already entered. This stops the recursion on a cycle of groups containing each
        // other, which would otherwise never end.
        Set<Long> visited = new HashSet<Long>();

        // DFS - pre order to collect the groups.
        collectGroups(principal, result, visited);
        return result;
    }

    /**
     * Collect the groups using a pre-order DFS from the very top groups that associated with given principal.
     *
     * @param principal the principal to search for groups
     * @param result    the collection container for the groups
     * @param visited   the collection container to avoid processing duplicate node
     */
    private void collectGroups(PrincipalEntity principal, Set<GroupEntity> result, Set<Long> visited) {
        // One query per group entered; recursion depth equals the nesting depth of groups.
        List<GroupEntity> immediateGroups = findImmediate(principal);
        for (GroupEntity group : immediateGroups) {
            if (!visited.contains(group.getId())) {
                // Marked before recursing, so a path that leads back to this group stops at the
                // check above.
                visited.add(group.getId());
                result.add(group);

                // result.add(group) comes before the recursive call, so the traversal is pre-order
                collectGroups(group, result, visited);
            }
        }
    }

    public boolean isExists(String name) {
        Query query = entityManager.createQuery("select count(g) from CngGroup g where g.name = :name");
        query.setParameter("name", name);

        return 0 < ((Long) query.getSingleResult()).intValue();
    }

    @Override
    public Integer count() {
        Query query = entityManager.createQuery("select count(g) from CngGroup g");
        // The Long count is narrowed to int, so a count above Integer.MAX_VALUE would wrap.
        return ((Long) query.getSingleResult()).intValue();
    }

    public List<GroupEntity> findAvailableForUser(UserEntity user) {
        // Excludes only groups the user is a direct member of; groups reached through nesting
        // still appear.
        Query query = entityManager.createQuery("select g from CngGroup g where g.id not in (select gm.group.id from CngGroupMember gm where gm.principal = :user)");
        query.setParameter("user", user);
        return query.getResultList();
    }

    public List<PrincipalEntity> findAvailableMembers(GroupEntity group) {
        // CngPrincipal covers users and groups, so groups are offered as candidates too.
        Query query = entityManager.createQuery("select p from CngPrincipal p where p.id not in (select gm.principal.id from CngGroupMember gm where gm.group = :group)");
        query.setParameter("group", group);
        return query.getResultList();
    }

    public Integer countMembers(GroupEntity group) {
        // Counts direct members only, not members of nested groups.
        Query query = entityManager.createQuery("select count(gm) from CngGroupMember gm where gm.group = :group");
        query.setParameter("group", group);
        return ((Long) query.getSingleResult()).intValue();
    }
}
