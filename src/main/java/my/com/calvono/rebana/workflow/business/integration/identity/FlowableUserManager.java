/*
 * Serves Flowable's user lookups from the Rebana IdentityService. findById,
 * findUserByQueryCriteria and findUserCountByQueryCriteria narrow the candidates with users, then
 * apply every query criterion in memory with matches. toUser copies each surviving user into a
 * Flowable UserEntityImpl. Listing pages the filtered stream with page, while counting counts the
 * same filtered stream without paging, so a count gives the total behind any page. Every write
 * method throws the FlowableException built by readOnly, and the package-visible static helpers
 * equal, like, likeIgnoreCase and page hold the matching and paging rules.
 */
package my.com.calvono.rebana.workflow.business.integration.identity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.db.ListQueryParameterObject;
import org.flowable.idm.api.PasswordEncoder;
import org.flowable.idm.api.PasswordSalt;
import org.flowable.idm.api.Picture;
import org.flowable.idm.api.User;
import org.flowable.idm.api.UserQuery;
import org.flowable.idm.engine.IdmEngineConfiguration;
import org.flowable.idm.engine.impl.UserQueryImpl;
import org.flowable.idm.engine.impl.cfg.StandaloneIdmEngineConfiguration;
import org.flowable.idm.engine.impl.persistence.entity.UserEntityImpl;
import org.flowable.idm.engine.impl.persistence.entity.UserEntityManagerImpl;
import org.springframework.util.PatternMatchUtils;

/**
 * Flowable's user entity manager, answered from Rebana users instead of ACT_ID_USER. The Flowable
 * user id is the Rebana principal name, which is also what FlowRouterService returns as a
 * candidate; first and display name are the real name. Rebana owns identity, so writes fail.
 */
public class FlowableUserManager extends UserEntityManagerImpl {

    /**
     * Source of all user and group data; besides the inherited engine configuration, this is the
     * only state the manager holds.
     */
    private final IdentityService identityService;

    /**
     * Flowable's constructor reads the engine key from a configuration, so a placeholder is passed;
     * WorkflowConfig sets the engine's own configuration through setEngineConfiguration.
     */
    public FlowableUserManager(IdentityService identityService) {
        // The overridden reads and writes below never use the data manager passed here as null;
        // they go to identityService instead.
        super(new StandaloneIdmEngineConfiguration(), null);
        this.identityService = identityService;
    }

    /**
     * Must be called before the engine uses this manager, because inherited accessors such as
     * getCommandExecutor read this field and would otherwise see the configuration built in the
     * constructor.
     */
    public void setEngineConfiguration(IdmEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    // ── Read ──────────────────────────────────────────────────────────────────

    @Override
    public org.flowable.idm.engine.impl.persistence.entity.UserEntity findById(String userId) {
        // The Flowable user id is looked up as a Rebana username, and an unknown name gives null
        // rather than an exception.
        UserEntity user = identityService.findUserByUsername(userId);
        return user == null ? null : toUser(user);
    }

    @Override
    public List<User> findUserByQueryCriteria(UserQueryImpl query) {
        // Filters first, then pages: with listPage(10, 5) the stream skips the first 10 matching
        // users and keeps at most the next 5.
        return page(query, users(query).stream().filter(u -> matches(query, u)).<User>map(this::toUser));
    }

    @Override
    public long findUserCountByQueryCriteria(UserQueryImpl query) {
        // Counts the same filtered set as the list method but ignores first and max results.
        return users(query).stream().filter(u -> matches(query, u)).count();
    }

    @Override
    public UserQuery createNewUserQuery() {
        // Each call returns a new query object, so criteria set on one query never leak into
        // another.
        return new FlowableUserQuery(getCommandExecutor());
    }

    /**
     * Rebana checks passwords with its own encoder; Flowable never authenticates a user.
     */
    @Override
    public Boolean checkPassword(String userId, String password, PasswordEncoder passwordEncoder,
                                 PasswordSalt passwordSalt) {
        // Every user and password pair gives false, so any password check made through Flowable
        // fails.
        return false;
    }

    @Override
    public List<User> findUsersByPrivilegeId(String privilegeId) {
        // Privileges are not mapped to Rebana, so each privilege id yields an empty immutable
        // list.
        return List.of();
    }

    // ── Write ─────────────────────────────────────────────────────────────────

    @Override
    public User createNewUser(String userId) {
        // Each write method throws instead of returning, so no Flowable call can create, change or
        // remove a Rebana user.
        throw readOnly();
    }

    @Override
    public void updateUser(User user) {
        throw readOnly();
    }

    @Override
    public void setUserPicture(User user, Picture picture) {
        throw readOnly();
    }

    @Override
    public void insert(org.flowable.idm.engine.impl.persistence.entity.UserEntity entity, boolean fireCreateEvent) {
        throw readOnly();
    }

    @Override
    public org.flowable.idm.engine.impl.persistence.entity.UserEntity update(
            org.flowable.idm.engine.impl.persistence.entity.UserEntity entity, boolean fireUpdateEvent) {
        throw readOnly();
    }

    @Override
    public void delete(String userId) {
        throw readOnly();
    }

    @Override
    public void delete(org.flowable.idm.engine.impl.persistence.entity.UserEntity entity, boolean fireDeleteEvent) {
        throw readOnly();
    }

    // ── Helpers shared with FlowableGroupManager ──────────────────────────────

    static FlowableException readOnly() {
        // Returned rather than thrown, so callers write throw readOnly() and methods with a return
        // type still compile.
        return new FlowableException("Rebana identity is read-only");
    }

    static boolean equal(String criterion, String value) {
        // An unset criterion is null and passes any value; a set criterion needs exact equality,
        // so it never matches a null value.
        return criterion == null || criterion.equals(value);
    }

    /**
     * SQL LIKE as Flowable's queries use it, with % as the wildcard.
     */
    static boolean like(String pattern, String value) {
        // Example: pattern %ann% becomes *ann*, which matches Joanna; a null value fails any set
        // pattern.
        return pattern == null || value != null && PatternMatchUtils.simpleMatch(pattern.replace('%', '*'), value);
    }

    static boolean likeIgnoreCase(String pattern, String value) {
        // Both sides are lower-cased with the default locale before matching, so %ANN% matches
        // Joanna.
        return pattern == null || like(pattern.toLowerCase(), value == null ? null : value.toLowerCase());
    }

    /**
     * list() leaves first and max results at -1; listPage() sets them.
     */
    static <T> List<T> page(ListQueryParameterObject query, Stream<T> results) {
        // A negative first result becomes 0 and a negative max result means no limit; first 20 and
        // max 10 keep the 21st to 30th items.
        return results.skip(Math.max(query.getFirstResult(), 0))
                .limit(query.getMaxResults() < 0 ? Long.MAX_VALUE : query.getMaxResults())
                .toList();
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Narrows by the user id or the groups when given; matches applies every criterion.
     */
    private Collection<UserEntity> users(UserQueryImpl query) {
        // An id criterion becomes one direct lookup, and matches still checks every other
        // criterion against that single user.
        if (query.getId() != null) {
            UserEntity user = identityService.findUserByUsername(query.getId());
            return user == null ? List.of() : List.of(user);
        }
        // Group criteria take the union of the members of the single group id and of every name in
        // the group id list.
        if (query.getGroupId() != null || query.getGroupIds() != null) {
            // Keyed by username in insertion order, so a user reached through several groups
            // appears once, where first found.
            Map<String, UserEntity> members = new LinkedHashMap<>();
            Stream.concat(Stream.ofNullable(query.getGroupId()),
                            query.getGroupIds() == null ? Stream.empty() : query.getGroupIds().stream())
                    .forEach(groupId -> collectMembers(identityService.findGroupByName(groupId), members));
            return members.values();
        }
        // With no id or group criterion, every user from offset 0 up to Integer.MAX_VALUE is
        // loaded and filtered in memory.
        return identityService.findUsers(0, Integer.MAX_VALUE);
    }

    /**
     * Nested groups count, as they do for the user's effective groups in FlowableGroupManager.
     */
    private void collectMembers(GroupEntity group, Map<String, UserEntity> members) {
        // A null group, as from a name findGroupByName does not resolve, adds no members.
        if (group == null) return;
        for (PrincipalEntity principal : identityService.findGroupMembers(group)) {
            if (principal instanceof UserEntity user) {
                // putIfAbsent keeps the first entry for a username, so a later group never
                // replaces it.
                members.putIfAbsent(user.getName(), user);
            } else if (principal instanceof GroupEntity nested) {
                collectMembers(nested, members);
            }
        }
    }

    /**
     * Rebana users have no last name and no tenant, so criteria on those match nobody.
     */
    private static boolean matches(UserQueryImpl query, UserEntity user) {
        // The real name answers first, display and full name criteria alike, just as toUser fills
        // first and display name from it.
        String realName = user.getRealName();
        return equal(query.getId(), user.getName())
                && (query.getIds() == null || query.getIds().contains(user.getName()))
                && (query.getIdIgnoreCase() == null || query.getIdIgnoreCase().equalsIgnoreCase(user.getName()))
                && equal(query.getFirstName(), realName)
                && like(query.getFirstNameLike(), realName)
                && likeIgnoreCase(query.getFirstNameLikeIgnoreCase(), realName)
                && equal(query.getDisplayName(), realName)
                && like(query.getDisplayNameLike(), realName)
                && likeIgnoreCase(query.getDisplayNameLikeIgnoreCase(), realName)
                && like(query.getFullNameLike(), realName)
                && likeIgnoreCase(query.getFullNameLikeIgnoreCase(), realName)
                && equal(query.getLastName(), null)
                && like(query.getLastNameLike(), null)
                && likeIgnoreCase(query.getLastNameLikeIgnoreCase(), null)
                && equal(query.getEmail(), user.getEmail())
                && like(query.getEmailLike(), user.getEmail())
                && query.getTenantId() == null;
    }

    /**
     * Builds a new Flowable user on each call; last name, password and tenant stay unset.
     */
    private UserEntityImpl toUser(UserEntity user) {
        UserEntityImpl result = new UserEntityImpl();
        result.setId(user.getName());
        result.setFirstName(user.getRealName());
        result.setDisplayName(user.getRealName());
        result.setEmail(user.getEmail());
        return result;
    }
}
