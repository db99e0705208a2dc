/*
 * Declares the identity operations over principals, users, groups, group membership, roles and
 * staff records. Groups are principals: a GroupEntity can be passed wherever a PrincipalEntity is
 * asked for, so groups can be members of other groups and can hold roles. The paged finders take a
 * first-row offset and a row limit, and the count methods size those pages. Of all the operations,
 * only addGroupMember declares RecursiveGroupException, which it raises for membership loops.
 */
package my.com.calvono.rebana.identity.business.service;

import java.util.List;
import java.util.Set;

import my.com.calvono.rebana.identity.domain.dao.RecursiveGroupException;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.GroupMemberEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalRoleEntity;
import my.com.calvono.rebana.identity.domain.model.RoleType;
import my.com.calvono.rebana.identity.domain.model.StaffEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

public interface IdentityService {
    PrincipalEntity findPrincipalById(Long id);

    PrincipalEntity findPrincipalByName(String name);

    List<PrincipalEntity> findPrincipals(String filter, Integer first, Integer max);

    List<PrincipalRoleEntity> findUserRoles(UserEntity user);

    List<PrincipalRoleEntity> findRoles(PrincipalEntity principal);

    List<RoleType> findRolesForUser(UserEntity user);

    /**
     * Returns the principal's own name together with the names of its effective groups. In the
     * implementation, a failed group lookup still yields the principal's name alone.
     */
    Set<String> findSids(PrincipalEntity principal);

    Integer countPrincipal(String filter);

    Boolean hasUserRoles(PrincipalEntity principal);

    void addPrincipalRole(PrincipalEntity principal, PrincipalRoleEntity role);

    void deletePrincipalRole(PrincipalEntity principal, PrincipalRoleEntity role);

    UserEntity findUserByEmail(String email);

    UserEntity findUserByUsername(String username);

    UserEntity findUserById(Long id);

    List<UserEntity> findUsers(Integer first, Integer max);

    List<UserEntity> findUsers(String filter, Integer first, Integer max);

    Integer countUser();

    Integer countUser(String filter);

    boolean isUserExists(String username);

    void saveUser(UserEntity user);

    void updateUser(UserEntity user);

    void removeUser(UserEntity user);

    void changePassword(UserEntity user, String newPassword);

    /**
     * Looks up the group stored under a fixed name held by the implementation.
     */
    GroupEntity getRootGroup();

    GroupEntity findGroupByName(String name);

    /**
     * Creates and saves a group only when no group has that name, so repeated calls with one name
     * return that same group.
     */
    GroupEntity findOrCreateGroupByName(String name);

    GroupEntity findGroupById(Long id);

    List<GroupEntity> findGroups(Integer first, Integer max);

    List<GroupEntity> findGroups(String filter, Integer first, Integer max);

    List<GroupEntity> findImmediateGroups(PrincipalEntity principal);

    List<GroupEntity> findImmediateGroups(PrincipalEntity principal, Integer first, Integer max);

    /**
     * The effective groups include those reached through nested membership. The immediate finders
     * return only direct groups.
     */
    Set<GroupEntity> findEffectiveGroups(PrincipalEntity principal);

    Set<String> findEffectiveGroupsAsString(PrincipalEntity principal);

    List<GroupEntity> findAvailableUserGroups(UserEntity user);

    List<PrincipalEntity> findAvailableGroupMembers(GroupEntity group);

    List<GroupMemberEntity> findGroupMembersAsGroupMember(GroupEntity group);

    List<PrincipalEntity> findGroupMembers(GroupEntity group);

    List<PrincipalEntity> findGroupMembers(GroupEntity group, Integer first, Integer max);

    Integer countGroup();

    Integer countGroupMember(GroupEntity group);

    boolean isGroupExists(String name);

    /**
     * Checks direct membership only. A principal that belongs only through a nested group gives
     * false.
     */
    boolean hasMembership(GroupEntity group, PrincipalEntity principal);

    /**
     * Reuses any existing group of that name and adds one new role record for each role type
     * given.
     */
    GroupEntity createGroupWithRole(String groupName, RoleType... roles);

    void saveGroup(GroupEntity group);

    void updateGroup(GroupEntity group);

    void removeGroup(GroupEntity group);

    /**
     * Throws when the principal is a group that would end up containing itself, directly or
     * through nesting.
     */
    void addGroupMember(GroupEntity group, PrincipalEntity principal) throws RecursiveGroupException;

    void deleteGroupMember(GroupEntity group, PrincipalEntity principal);

    StaffEntity findStaffById(Long id);

    StaffEntity findStaffByCode(String code);

    StaffEntity findStaffByUser(UserEntity user);

    List<StaffEntity> findStaffs();

    void saveStaff(StaffEntity staff);

    void updateStaff(StaffEntity staff);

    void removeStaff(StaffEntity staff);
}
