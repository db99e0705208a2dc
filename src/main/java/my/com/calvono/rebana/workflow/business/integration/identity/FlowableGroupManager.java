/*
 * Reads Flowable groups from IdentityService and builds each Group on the fly from a Rebana group
 * name, with a fixed type. Query methods collect candidate names, either the effective groups of
 * the queried members or every group. They then filter the names in memory with matches, sort them
 * and page them. Every write method throws the exception from FlowableUserManager.readOnly.
 */
package my.com.calvono.rebana.workflow.business.integration.identity;

import static my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserManager.equal;
import static my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserManager.like;
import static my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserManager.likeIgnoreCase;
import static my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserManager.page;
import static my.com.calvono.rebana.workflow.business.integration.identity.FlowableUserManager.readOnly;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.flowable.idm.api.Group;
import org.flowable.idm.api.GroupQuery;
import org.flowable.idm.engine.IdmEngineConfiguration;
import org.flowable.idm.engine.impl.GroupQueryImpl;
import org.flowable.idm.engine.impl.cfg.StandaloneIdmEngineConfiguration;
import org.flowable.idm.engine.impl.persistence.entity.GroupEntityImpl;
import org.flowable.idm.engine.impl.persistence.entity.GroupEntityManagerImpl;

/**
 * Flowable's group entity manager, answered from Rebana groups instead of ACT_ID_GROUP. The group
 * id and name are the Rebana group name. Task candidate-group lookups query groups by member, so
 * Rebana membership, nested groups included, decides which group tasks a user sees.
 */
public class FlowableGroupManager extends GroupEntityManagerImpl {

    /**
     * Flowable's type for groups that tasks are assigned to.
     */
    private static final String GROUP_TYPE = "assignment";

    private final IdentityService identityService;

    /**
     * Flowable's constructor reads the engine key from a configuration, so a placeholder is passed;
     * WorkflowConfig sets the engine's own configuration through setEngineConfiguration.
     */
    public FlowableGroupManager(IdentityService identityService) {
        // The null argument is the group data manager; the methods here read from IdentityService
        // instead.
        super(new StandaloneIdmEngineConfiguration(), null);
        this.identityService = identityService;
    }

    public void setEngineConfiguration(IdmEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    // ── Read ──────────────────────────────────────────────────────────────────

    @Override
    public List<Group> findGroupsByUser(String userId) {
        // Sorting by name gives a stable order; an unknown user gets an empty list.
        return groupNamesOf(userId).stream().sorted().<Group>map(this::toGroup).toList();
    }

    @Override
    public List<Group> findGroupByQueryCriteria(GroupQueryImpl query) {
        // page receives names that are already filtered and sorted, so any offset counts only
        // matching groups, in name order.
        return page(query, groupNames(query).filter(n -> matches(query, n)).sorted().<Group>map(this::toGroup));
    }

    @Override
    public long findGroupCountByQueryCriteria(GroupQueryImpl query) {
        // Uses the same candidates and filter as findGroupByQueryCriteria, but without sorting or
        // paging, so it returns the unpaged total.
        return groupNames(query).filter(n -> matches(query, n)).count();
    }

    @Override
    public GroupQuery createNewGroupQuery() {
        return new GroupQueryImpl(getCommandExecutor());
    }

    @Override
    public List<Group> findGroupsByPrivilegeId(String privilegeId) {
        // Always empty: no group built here carries privileges.
        return List.of();
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    @Override
    public Group createNewGroup(String groupId) {
        // Groups are kept in Rebana, so creating, inserting, updating and deleting through
        // Flowable each fail.
        throw readOnly();
    }

    @Override
    public void insert(org.flowable.idm.engine.impl.persistence.entity.GroupEntity entity, boolean fireCreateEvent) {
        throw readOnly();
    }

    @Override
    public org.flowable.idm.engine.impl.persistence.entity.GroupEntity update(
            org.flowable.idm.engine.impl.persistence.entity.GroupEntity entity, boolean fireUpdateEvent) {
        throw readOnly();
    }

    @Override
    public void delete(String groupId) {
        throw readOnly();
    }

    @Override
    public void delete(org.flowable.idm.engine.impl.persistence.entity.GroupEntity entity, boolean fireDeleteEvent) {
        throw readOnly();
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * The groups of the queried members when a member is given (how candidate-group task queries
     * resolve a user's groups), otherwise every group; matches applies the other criteria.
     */
    private Stream<String> groupNames(GroupQueryImpl query) {
        if (query.getUserId() != null || query.getUserIds() != null) {
            // The single userId and the userIds list are merged. If users a and b are both in
            // SALES, distinct keeps one SALES.
            return Stream.concat(Stream.ofNullable(query.getUserId()),
                            query.getUserIds() == null ? Stream.empty() : query.getUserIds().stream())
                    .flatMap(userId -> groupNamesOf(userId).stream())
                    .distinct();
        }
        // With no member given, every group is loaded in one page from 0 to Integer.MAX_VALUE, and
        // all criteria are then checked in memory.
        return identityService.findGroups(0, Integer.MAX_VALUE).stream().map(GroupEntity::getName);
    }

    private Set<String> groupNamesOf(String userId) {
        UserEntity user = identityService.findUserByUsername(userId);
        // An unknown username gives an empty set rather than null, so callers can stream the
        // result directly.
        return user == null ? Set.of() : identityService.findEffectiveGroupsAsString(user);
    }

    private static boolean matches(GroupQueryImpl query, String name) {
        // The ids check passes when the query gives no id list. The type check compares the
        // query's type with the fixed assignment type that every built group carries.
        return equal(query.getId(), name)
                && (query.getIds() == null || query.getIds().contains(name))
                && equal(query.getName(), name)
                && like(query.getNameLike(), name)
                && likeIgnoreCase(query.getNameLikeIgnoreCase(), name)
                && equal(query.getType(), GROUP_TYPE);
    }

    /**
     * Builds a new GroupEntityImpl on each call, not loaded from or saved to the database.
     */
    private GroupEntityImpl toGroup(String name) {
        GroupEntityImpl result = new GroupEntityImpl();
        result.setId(name);
        result.setName(name);
        result.setType(GROUP_TYPE);
        return result;
    }
}
