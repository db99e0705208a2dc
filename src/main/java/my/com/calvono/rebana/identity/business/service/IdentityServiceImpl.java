/*
 * Implements the identity service as a Spring bean, and each of its public methods runs inside a
 * transaction. A multi-step call such as createGroupWithRole therefore does all its work in one
 * transaction. Most methods delegate straight to the principal, user, group or staff DAO. Every
 * save, update, remove and role change first asks SecurityService for the current user and hands
 * that user to the DAO along with the entity. Group membership rows are queried, counted and
 * deleted with JPQL over CngGroupMember through the injected EntityManager, and addGroupMember
 * persists them there too. Nested-membership resolution comes from GroupDao.findEffectiveAsNative,
 * which findSids, the effective-group finders and the loop check in addGroupMember all share.
 */
package my.com.calvono.rebana.identity.business.service;

import jakarta.persistence.EntityManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import my.com.calvono.rebana.identity.domain.dao.GroupDao;
import my.com.calvono.rebana.identity.domain.dao.PrincipalDao;
import my.com.calvono.rebana.identity.domain.dao.RecursiveGroupException;
import my.com.calvono.rebana.identity.domain.dao.StaffDao;
import my.com.calvono.rebana.identity.domain.dao.UserDao;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.GroupMemberEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalRoleEntity;
import my.com.calvono.rebana.identity.domain.model.RoleType;
import my.com.calvono.rebana.identity.domain.model.StaffEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service("rebanaIdentityService")
public class IdentityServiceImpl implements IdentityService {
    /**
     * Names the group that getRootGroup returns. Changing this value points that method at a
     * different group and leaves all membership data untouched.
     */
    private static final String GROUP_ROOT = "GRP_ADMN";
    private static final Logger LOG = LoggerFactory.getLogger(IdentityServiceImpl.class);

    private final EntityManager entityManager;
    private final SecurityService securityService;
    private final PrincipalDao principalDao;
    private final UserDao userDao;
    private final GroupDao groupDao;
    private final StaffDao staffDao;

    /**
     * All collaborators are injected once here and kept in final fields, so the bean holds no
     * per-call state.
     */
    @Autowired
    public IdentityServiceImpl(EntityManager entityManager,
                               SecurityService securityService,
                               PrincipalDao principalDao,
                               UserDao userDao,
                               GroupDao groupDao,
                               StaffDao staffDao) {
        this.entityManager = entityManager;
        this.securityService = securityService;
        this.principalDao = principalDao;
        this.userDao = userDao;
        this.groupDao = groupDao;
        this.staffDao = staffDao;
    }


    @Override
    public PrincipalEntity findPrincipalById(Long id) {
        return principalDao.findById(id);
    }

    @Override
    public PrincipalEntity findPrincipalByName(String name) {
        return principalDao.findByName(name);
    }

    @Override
    public List<PrincipalEntity> findPrincipals(String filter, Integer first, Integer max) {
        return principalDao.find(filter, first, max);
    }

    @Override
    public List<PrincipalRoleEntity> findUserRoles(UserEntity user) {
        // This call resolves to the PrincipalDao overload of find that takes a user. It is a
        // different method from the filter-and-paging find that findPrincipals uses.
        return principalDao.find(user);
    }

    @Override
    public List<PrincipalRoleEntity> findRoles(PrincipalEntity principal) {
        return principalDao.findRoles(principal);
    }

    @Override
    public List<RoleType> findRolesForUser(UserEntity user) {
        return principalDao.findRoleForUser(user);
    }

    /**
     * Builds the set of identity names for a principal: its effective group names plus its own
     * name. Example: if group G1 is a user alice's only effective group, the result is {"G1",
     * "alice"}.
     */
    @Override
    public Set<String> findSids(PrincipalEntity principal) {
        Set<GroupEntity> groups = null;
        Set<String> principals = new HashSet<>();
        // Any exception from the group lookup is logged and swallowed, which leaves groups null.
        // The caller still receives a set that holds at least the principal's own name.
        try {
            groups = groupDao.findEffectiveAsNative(principal);
        }catch (Exception e){
            LOG.error("Error loading principals", e);
        }finally {
            if (null != groups) {
                for (GroupEntity group : groups) {
                    principals.add(group.getName());
                }
            }
            // Sits in finally so the principal's name is added whether or not the lookup failed. A
            // null principal throws NullPointerException at this line.
            principals.add(principal.getName());
        }

        return principals;
    }

    @Override
    public Integer countPrincipal(String filter) {
        return principalDao.count(filter);
    }

    @Override
    public Boolean hasUserRoles(PrincipalEntity principal) {
        return principalDao.hasRole(principal);
    }

    @Override
    public void addPrincipalRole(PrincipalEntity principal, PrincipalRoleEntity role) {
        UserEntity currentUser = securityService.getCurrentUser();
        principalDao.addRole(principal, role, currentUser);
    }

    @Override
    public void deletePrincipalRole(PrincipalEntity principal, PrincipalRoleEntity role) {
        UserEntity currentUser = securityService.getCurrentUser();
        principalDao.deleteRole(principal, role, currentUser);
    }

    @Override
    public UserEntity findUserByEmail(String email) {
        return userDao.findByEmail(email);
    }

    @Override
    public UserEntity findUserByUsername(String username) {
        return userDao.findByUsername(username);
    }

    @Override
    public UserEntity findUserById(Long id) {
        return userDao.findById(id);
    }

    @Override
    public List<UserEntity> findUsers(Integer first, Integer max) {
        return userDao.find(first, max);
    }

    @Override
    public List<UserEntity> findUsers(String filter, Integer first, Integer max) {
        return userDao.find(filter, first, max);
    }

    @Override
    public Integer countUser() {
        return userDao.count();
    }

    @Override
    public Integer countUser(String filter) {
        return userDao.count(filter);
    }

    @Override
    public boolean isUserExists(String username) {
        return userDao.isExists(username);
    }

    @Override
    public void saveUser(UserEntity user) {
        UserEntity currentUser = securityService.getCurrentUser();
        userDao.save(user, currentUser);
    }

    @Override
    public void updateUser(UserEntity user) {
        UserEntity currentUser = securityService.getCurrentUser();
        userDao.update(user, currentUser);
    }

    @Override
    public void removeUser(UserEntity user) {
        UserEntity currentUser = securityService.getCurrentUser();
        userDao.remove(user, currentUser);
    }

    @Override
    public void changePassword(UserEntity user, String newPassword) {
        // The new value is written onto the caller's entity exactly as given, then persisted
        // through the same update path as updateUser. The caller's instance therefore carries the
        // new password even if the update throws.
        user.setPassword(newPassword);
        UserEntity currentUser = securityService.getCurrentUser();
        userDao.update(user, currentUser);
    }

    @Override
    public GroupEntity getRootGroup() {
        // A missing group comes back as the DAO's not-found result, which findOrCreateGroupByName
        // treats as null. No error is raised here for a missing group.
        return groupDao.findByName(GROUP_ROOT);
    }

    @Override
    public GroupEntity findGroupByName(String name) {
        return groupDao.findByName(name);
    }

    @Override
    public GroupEntity findOrCreateGroupByName(String name) {
        GroupEntity group = groupDao.findByName(name);
        // A null result means no group has this name. The new group gets only its name, is saved
        // with the current user, and the same instance is returned.
        if (group == null) {
            group = new GroupEntity();
            group.setName(name);
            UserEntity currentUser = securityService.getCurrentUser();
            groupDao.save(group, currentUser);
        }

        return group;
    }

    @Override
    public GroupEntity findGroupById(Long id) {
        return groupDao.findById(id);
    }

    @Override
    public List<GroupEntity> findGroups(Integer first, Integer max) {
        return groupDao.find(first, max);
    }

    @Override
    public List<GroupEntity> findGroups(String filter, Integer first, Integer max) {
        return groupDao.find(filter, first, max);
    }

    @Override
    public List<GroupEntity> findImmediateGroups(PrincipalEntity principal) {
        return groupDao.findImmediate(principal);
    }

    @Override
    public List<GroupEntity> findImmediateGroups(PrincipalEntity principal, Integer first, Integer max) {
        return groupDao.findImmediate(principal, first, max);
    }

    @Override
    public Set<GroupEntity> findEffectiveGroups(PrincipalEntity principal) {
        // Returns the DAO's set as it is. findSids, findEffectiveGroupsAsString and the loop check
        // in addGroupMember all rely on this same call.
        return groupDao.findEffectiveAsNative(principal);
    }

    @Override
    public Set<String> findEffectiveGroupsAsString(PrincipalEntity principal) {
        // Reduces the effective groups to their names, and groups that share a name appear once
        // because the result is a set. Unlike findSids, a failing lookup propagates here, and the
        // principal's own name is not added.
        Set<GroupEntity> groups = groupDao.findEffectiveAsNative(principal);
        Set<String> result = new HashSet<>();
        for (GroupEntity group : groups){
            result.add(group.getName());
        }
        return result;
    }

    @Override
    public List<GroupEntity> findAvailableUserGroups(UserEntity user) {
        return groupDao.findAvailableForUser(user);
    }

    @Override
    public List<PrincipalEntity> findAvailableGroupMembers(GroupEntity group) {
        return groupDao.findAvailableMembers(group);
    }

    @Override
    public List<GroupMemberEntity> findGroupMembersAsGroupMember(GroupEntity group) {
        // Returns the membership rows themselves, so callers can read both sides of each link.
        // findGroupMembers returns only the principal side.
        return entityManager.createQuery("select gm from CngGroupMember gm where gm.group = :group", GroupMemberEntity.class)
                .setParameter("group", group).getResultList();
    }

    @Override
    public List<PrincipalEntity> findGroupMembers(GroupEntity group) {
        return entityManager.createQuery("select gm.principal from CngGroupMember gm where gm.group = :group", PrincipalEntity.class)
                .setParameter("group", group).getResultList();
    }

    @Override
    public List<PrincipalEntity> findGroupMembers(GroupEntity group, Integer first, Integer max) {
        // first is the zero-based offset and max is the row limit, and both unbox to int, so a
        // null for either throws NullPointerException. Example: first 20 with max 10 returns the
        // third page of ten members.
        return entityManager.createQuery("select gm.principal from CngGroupMember gm where gm.group = :group", PrincipalEntity.class)
                .setParameter("group", group).setFirstResult(first).setMaxResults(max).getResultList();
    }

    @Override
    public Integer countGroup() {
        return groupDao.count();
    }

    @Override
    public Integer countGroupMember(GroupEntity group) {
        return groupDao.countMembers(group);
    }

    @Override
    public boolean isGroupExists(String name) {
        return groupDao.isExists(name);
    }

    @Override
    public boolean hasMembership(GroupEntity group, PrincipalEntity principal) {
        // Counts only rows that link this exact group and this exact principal, so membership
        // gained through a nested group is not seen. Any count above zero gives true.
        Long count = entityManager.createQuery("select count(gm)" +
                        " from CngGroupMember gm" +
                        " where gm.group = :group and gm.principal = :principal", Long.class)
                .setParameter("group", group)
                .setParameter("principal", principal).getSingleResult();
        return count > 0;
    }

    @Override
    public GroupEntity createGroupWithRole(String groupName, RoleType... roles) {
        // An existing group with this name is reused, so calling this again for the same name adds
        // the roles again instead of failing on the group. Each role gets a fresh
        // PrincipalRoleEntity that holds only its role type. With no roles passed, only the
        // find-or-create step runs.
        GroupEntity group = findOrCreateGroupByName(groupName);
        UserEntity currentUser = securityService.getCurrentUser();
        for (RoleType role : roles) {
            PrincipalRoleEntity principalRole = new PrincipalRoleEntity();
            principalRole.setRole(role);
            principalDao.addRole(group, principalRole, currentUser);
        }

        return group;
    }

    @Override
    public void saveGroup(GroupEntity group) {
        UserEntity currentUser = securityService.getCurrentUser();
        groupDao.save(group, currentUser);
    }

    @Override
    public void updateGroup(GroupEntity group) {
        UserEntity currentUser = securityService.getCurrentUser();
        groupDao.update(group, currentUser);
    }

    @Override
    public void removeGroup(GroupEntity group) {
        UserEntity currentUser = securityService.getCurrentUser();
        groupDao.remove(group, currentUser);
    }

    @Override
    public void addGroupMember(GroupEntity group, PrincipalEntity principal) throws RecursiveGroupException {
        // Only a group can close a loop, so principals that are not groups skip the check
        // entirely.
        if (principal instanceof GroupEntity) {
            // If the target group already belongs, directly or through nesting, to the principal
            // being added, adding it would close a loop. Example: A in B, then adding B to A finds
            // B among A's effective groups. A group added to itself is the shortest such loop.
            if (group.equals(principal) || findEffectiveGroups(group).contains(principal))
                throw new RecursiveGroupException("Recursive group membership detected");
        }

        // The link is stored as a new membership entity and persisted directly through the
        // EntityManager, not through GroupDao.
        GroupMemberEntity member = new GroupMemberEntity();
        member.setGroup(group);
        member.setPrincipal(principal);
        securityService.getCurrentUser();
        entityManager.persist(member);
    }

    @Override
    public void deleteGroupMember(GroupEntity group, PrincipalEntity principal) {
        // This bulk JPQL delete removes every row that links this pair, and a pair with no row is
        // not an error. Because it is a bulk statement, it does not update membership entities
        // already loaded in the current persistence context.
        entityManager.createQuery("delete from CngGroupMember gm where gm.group = :group and gm.principal = :principal")
                .setParameter("group", group)
                .setParameter("principal", principal).executeUpdate();
    }

    @Override
    public StaffEntity findStaffById(Long id) {
        return staffDao.findById(id);
    }

    @Override
    public StaffEntity findStaffByCode(String code) {
        return staffDao.findByCode(code);
    }

    @Override
    public StaffEntity findStaffByUser(UserEntity user) {
        return staffDao.findByUser(user);
    }

    @Override
    public List<StaffEntity> findStaffs() {
        return staffDao.find();
    }

    @Override
    public void saveStaff(StaffEntity staff) {
        // Staff records are read and written only through StaffDao. On writes, this class adds
        // nothing beyond supplying the current user.
        UserEntity currentUser = securityService.getCurrentUser();
        staffDao.save(staff, currentUser);
    }

    @Override
    public void updateStaff(StaffEntity staff) {
        UserEntity currentUser = securityService.getCurrentUser();
        staffDao.update(staff, currentUser);
    }

    @Override
    public void removeStaff(StaffEntity staff) {
        UserEntity currentUser = securityService.getCurrentUser();
        staffDao.remove(staff, currentUser);
    }
}
