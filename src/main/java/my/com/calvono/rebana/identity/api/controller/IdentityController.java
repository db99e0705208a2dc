/*
 * Serves the identity REST endpoints under /api/identity for principals, users, groups, group
 * members and staff. Each handler loads entities through `IdentityService`, copies request fields
 * onto them, saves them and maps the result to view objects with `IdentityTransformer`. The
 * current user comes from `SecurityService`. The class-level @Transactional makes each handler's
 * lookups and writes run in one transaction. Handlers that look up a named or numbered entity
 * answer 404 when it is absent, before anything is changed.
 */
package my.com.calvono.rebana.identity.api.controller;

import jakarta.transaction.Transactional;

import java.util.List;

import my.com.calvono.rebana.core.api.ApplicationConstants;
import my.com.calvono.rebana.core.api.vo.ApplicationSuccess;
import my.com.calvono.rebana.identity.api.vo.AuthenticatedUserVo;
import my.com.calvono.rebana.identity.api.vo.ChangePasswordVo;
import my.com.calvono.rebana.identity.api.vo.GroupMemberVo;
import my.com.calvono.rebana.identity.api.vo.GroupVo;
import my.com.calvono.rebana.identity.api.vo.PrincipalVo;
import my.com.calvono.rebana.identity.api.vo.StaffVo;
import my.com.calvono.rebana.identity.api.vo.UserVo;
import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.dao.RecursiveGroupException;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.StaffEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rebana REST API provides a set of endpoints to manage identity,
 * staffs, principals, users, and groups.
 */
@RestController
@Transactional
@RequestMapping("/api/identity")
public class IdentityController {

    private final IdentityService identityService;
    private final SecurityService securityService;

    private final IdentityTransformer identityTransformer;

    public IdentityController(IdentityService identityService, SecurityService securityService, IdentityTransformer identityTransformer) {
        this.identityService = identityService;
        this.securityService = securityService;
        this.identityTransformer = identityTransformer;
    }

    @GetMapping("/authenticated-user")
    public AuthenticatedUserVo getAuthenticatedUser() {
        // The user comes from `SecurityService` rather than from a path variable, so callers can
        // only read their own record here.
        UserEntity user = securityService.getCurrentUser();
        return identityTransformer.toAuthenticatedUserVo(user);
    }


    @PostMapping("/authenticated-user/change-password")
    public ApplicationSuccess changeAuthenticatedUserPassword(@RequestBody ChangePasswordVo vo) {
        UserEntity user = securityService.getCurrentUser();
        // Only the new password from the body is passed on; this method does not check the old
        // one.
        identityService.changePassword(user, vo.getPassword());
        return ApplicationSuccess.updated();
    }

    @GetMapping("/principals")
    public List<PrincipalVo> listPrincipals() {
        // The match-all "%" filter with offset 0 and an Integer.MAX_VALUE limit asks for every
        // principal in one list.
        return identityTransformer.toPrincipalVos(identityService.findPrincipals("%", 0, Integer.MAX_VALUE));
    }

    @GetMapping("/principals/{name}")
    public ResponseEntity<PrincipalVo> getPrincipal(@PathVariable String name) {
        PrincipalEntity principal = identityService.findPrincipalByName(name);
        if (principal == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(identityTransformer.toPrincipalVo(principal));
    }

    @GetMapping("/users")
    public List<UserVo> listUsers(@RequestParam(required = false) String filter, @RequestParam(required = false) Integer page) {
        // With neither parameter given, the unfiltered overload returns every user without paging.
        if (filter == null && page == null) {
            // Return all users when no parameters provided
            return identityTransformer.toUserVos(identityService.findUsers(0, Integer.MAX_VALUE));
        }

        // Once either parameter is present, paging applies. For example, page=2 with no filter
        // becomes filter "%" and offset 2 × LIMIT, with at most LIMIT rows.
        int pageNum = page != null ? page : 0;
        String filterVal = filter != null ? filter : "%";
        return identityTransformer.toUserVos(identityService.findUsers(filterVal, pageNum * ApplicationConstants.LIMIT, ApplicationConstants.LIMIT));
    }

    @GetMapping("/users/{username}")
    public ResponseEntity<UserVo> getUser(@PathVariable String username) {
        UserEntity user = identityService.findUserByUsername(username);
        if (user == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(identityTransformer.toUserVo(user));
    }

    @GetMapping("/users/{username}/check")
    public Boolean checkUser(@PathVariable String username) {
        // Returns the boolean as the body and never 404, so callers can probe a name before
        // creating a user.
        return identityService.isUserExists(username);
    }

    @GetMapping("/users/{username}/groups")
    public ResponseEntity<List<GroupVo>> getUserGroups(@PathVariable String username){
        UserEntity user = identityService.findUserByUsername(username);
        if(user == null) {
            return ResponseEntity.notFound().build();
        }

        // The groups come from `findImmediateGroups` for the looked-up user.
        return ResponseEntity.ok(identityTransformer.toGroupVos(identityService.findImmediateGroups(user)));
    }

    @GetMapping("/users/{username}/available-groups")
    public ResponseEntity<List<GroupVo>> getUserAvailableGroups(@PathVariable String username){
        UserEntity user = identityService.findUserByUsername(username);
        if(user == null) {
            return ResponseEntity.notFound().build();
        }

        // The groups come from `findAvailableUserGroups` for the same user.
        return ResponseEntity.ok(identityTransformer.toGroupVos(identityService.findAvailableUserGroups(user)));
    }

    @PostMapping("/users")
    public UserVo createUser(@RequestBody UserVo vo) {
        // Only name, real name, e-mail and password are copied from the request. Other entity
        // fields keep their defaults.
        UserEntity user = new UserEntity();
        user.setName(vo.getName());
        user.setRealName(vo.getRealName());
        user.setEmail(vo.getEmail());
        user.setPassword(vo.getPassword());

        identityService.saveUser(user);
        // The entity that was just saved is transformed, so any values `saveUser` sets on it
        // appear in the response.
        return identityTransformer.toUserVo(user);
    }

    @PutMapping("/users/{username}")
    public ResponseEntity<UserVo> updateUser(@PathVariable String username, @RequestBody UserVo vo) {
        UserEntity user = identityService.findUserByUsername(username);
        if (user == null) {
            return ResponseEntity.notFound().build();
        }

        // Only the real name and e-mail change. The username from the path and the password stay
        // as stored.
        user.setRealName(vo.getRealName());
        user.setEmail(vo.getEmail());

        identityService.updateUser(user);
        return ResponseEntity.ok(identityTransformer.toUserVo(user));
    }

    @PutMapping("/users/{username}/access/{action}")
    public ResponseEntity<ApplicationSuccess> updateUserAccess(@PathVariable String username, @PathVariable String action) {
        UserEntity user = identityService.findUserByUsername(username);
        if (user == null) {
            return ResponseEntity.notFound().build();
        }

        // Matching is case-insensitive, so "LOCK" and "lock" both lock the user. Enabled and
        // locked are separate flags, and each action sets only one of them.
        switch (action.toLowerCase()) {
            case "enable" -> user.setEnabled(true);
            case "disable" -> user.setEnabled(false);
            case "lock" -> user.setLocked(true);
            case "unlock" -> user.setLocked(false);
            default -> {
                // An unknown action returns 400 before `updateUser`, so nothing is saved.
                return ResponseEntity.badRequest().build();
            }
        }

        identityService.updateUser(user);
        return ResponseEntity.ok(ApplicationSuccess.updated());
    }

    @PostMapping("/users/{username}/change-password")
    public ResponseEntity<ApplicationSuccess> changeUserPassword(@PathVariable String username, @RequestBody ChangePasswordVo vo) {
        UserEntity user = identityService.findUserByUsername(username);
        if (user == null) {
            return ResponseEntity.notFound().build();
        }

        // This route takes the target user from the path, unlike the authenticated-user route
        // above.
        identityService.changePassword(user, vo.getPassword());
        return ResponseEntity.ok(ApplicationSuccess.updated());
    }

    @DeleteMapping("/users/{username}")
    public ResponseEntity<Void> deleteUser(@PathVariable String username) {
        UserEntity user = identityService.findUserByUsername(username);
        if (user == null) {
            return ResponseEntity.notFound().build();
        }

        identityService.removeUser(user);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/groups")
    public List<GroupVo> listGroups(@RequestParam(required = false) String filter, @RequestParam(required = false) Integer page) {
        // The filter matches names as it does for users; the page picks the slice of 20.
        int pageNum = page != null ? page : 0;
        String filterVal = filter != null ? filter : "%";
        return identityTransformer.toGroupVos(identityService.findGroups(filterVal, pageNum * ApplicationConstants.LIMIT, ApplicationConstants.LIMIT));
    }

    @GetMapping("/groups/{id}")
    public ResponseEntity<GroupVo> getGroup(@PathVariable Long id) {
        GroupEntity group = identityService.findGroupById(id);
        if (group == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(identityTransformer.toGroupVo(group));
    }

    @PostMapping("/groups")
    public GroupVo createGroup(@RequestBody GroupVo vo) {
        GroupEntity group = new GroupEntity();
        // The name is upper-cased on create, so "admins" is stored as "ADMINS".
        group.setName(vo.getName().toUpperCase());
        identityService.saveGroup(group);
        return identityTransformer.toGroupVo(group);
    }

    @PutMapping("/groups/{id}")
    public ResponseEntity<GroupVo> updateGroup(@PathVariable Long id, @RequestBody GroupVo vo) {
        GroupEntity group = identityService.findGroupById(id);
        if (group == null) {
            return ResponseEntity.notFound().build();
        }

        // On update the name is stored exactly as sent, without upper-casing.
        group.setName(vo.getName());

        identityService.updateGroup(group);
        return ResponseEntity.ok(identityTransformer.toGroupVo(group));
    }

    @DeleteMapping("/groups/{id}")
    public ResponseEntity<Void> deleteGroup(@PathVariable Long id) {
        GroupEntity group = identityService.findGroupById(id);
        if (group == null) {
            return ResponseEntity.notFound().build();
        }

        identityService.removeGroup(group);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/groups/{id}/group-members")
    public ResponseEntity<List<GroupMemberVo>> listGroupMembers(@PathVariable Long id) {
        GroupEntity group = identityService.findGroupById(id);
        if (group == null) {
            return ResponseEntity.notFound().build();
        }

        // Members are mapped with `toGroupMemberVos` instead of as principals.
        return ResponseEntity.ok(identityTransformer.toGroupMemberVos(identityService.findGroupMembersAsGroupMember(group)));
    }

    @PostMapping("/groups/{id}/group-members")
    public ResponseEntity<?> addGroupMember(@PathVariable Long id, @RequestBody PrincipalVo vo) {
        GroupEntity group = identityService.findGroupById(id);
        if (group == null) {
            return ResponseEntity.notFound().build();
        }

        // The member is looked up by the id in the request body. A missing group and a missing
        // principal both give the same bare 404.
        PrincipalEntity principal = identityService.findPrincipalById(vo.getId());
        if (principal == null) {
            return ResponseEntity.notFound().build();
        }

        try {
            identityService.addGroupMember(group, principal);
        } catch (RecursiveGroupException e) {
            // A recursive membership returns 400 with the exception message as a String body. This
            // is why the return type is ResponseEntity<?> and not one fixed body type.
            return ResponseEntity.badRequest().body(e.getMessage());
        }
        return ResponseEntity.ok(ApplicationSuccess.added());
    }

    @DeleteMapping("/groups/{id}/group-members/{memberId}")
    public ResponseEntity<Void> deleteGroupMember(@PathVariable Long id, @PathVariable Long memberId) {
        GroupEntity group = identityService.findGroupById(id);
        if (group == null) {
            return ResponseEntity.notFound().build();
        }

        PrincipalEntity principal = identityService.findPrincipalById(memberId);
        if (principal == null) {
            return ResponseEntity.notFound().build();
        }

        // Both ids must resolve first, so a bad group id or member id returns 404 instead of
        // reaching the service.
        identityService.deleteGroupMember(group, principal);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/staffs")
    public List<StaffVo> listStaffs() {
        return identityTransformer.toStaffVos(identityService.findStaffs());
    }

    @GetMapping("/staffs/{id}")
    public ResponseEntity<StaffVo> getStaff(@PathVariable Long id) {
        StaffEntity staff = identityService.findStaffById(id);
        if (staff == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(identityTransformer.toStaffVo(staff));
    }

    @PostMapping("/staffs")
    public ResponseEntity<StaffVo> createStaff(@RequestBody StaffVo vo) {
        // A staff record must link to an existing user, named by username in the body. The 404 is
        // returned before any staff entity is built.
        UserEntity user = identityService.findUserByUsername(vo.getUsername());
        if (user == null) {
            return ResponseEntity.notFound().build();
        }

        // Fields are copied one by one, so a request field not listed here is not stored.
        StaffEntity staff = new StaffEntity();
        staff.setName(vo.getName());
        staff.setIdentityNo(vo.getIdentityNo());
        staff.setEmail(vo.getEmail());
        staff.setMobile(vo.getMobile());
        staff.setNricNo(vo.getNricNo());
        staff.setPositionCode(vo.getPositionCode());
        staff.setPositionName(vo.getPositionName());
        staff.setPositionGrade(vo.getPositionGrade());
        staff.setNickname(vo.getNickname());
        staff.setPhone(vo.getPhone());
        staff.setAddress1(vo.getAddress1());
        staff.setPostcode(vo.getPostcode());
        staff.setUser(user);

        identityService.saveStaff(staff);
        return ResponseEntity.ok(identityTransformer.toStaffVo(staff));
    }

    @PutMapping("/staffs/{id}")
    public ResponseEntity<StaffVo> updateStaff(@PathVariable Long id, @RequestBody StaffVo vo) {
        StaffEntity staff = identityService.findStaffById(id);
        if (staff == null) {
            return ResponseEntity.notFound().build();
        }
        // Both the staff id and the username in the body must resolve, otherwise 404.
        UserEntity user = identityService.findUserByUsername(vo.getUsername());
        if (user == null) {
            return ResponseEntity.notFound().build();
        }

        // Every listed field is overwritten from the body, so a field left out of the request is
        // set to null instead of being kept.
        staff.setName(vo.getName());
        staff.setIdentityNo(vo.getIdentityNo());
        staff.setEmail(vo.getEmail());
        staff.setMobile(vo.getMobile());
        staff.setNricNo(vo.getNricNo());
        staff.setPositionCode(vo.getPositionCode());
        staff.setPositionName(vo.getPositionName());
        staff.setPositionGrade(vo.getPositionGrade());
        staff.setNickname(vo.getNickname());
        staff.setPhone(vo.getPhone());
        staff.setAddress1(vo.getAddress1());
        staff.setPostcode(vo.getPostcode());
        // The link to the user is replaced too, so an update can move the staff record to another
        // user.
        staff.setUser(user);

        identityService.updateStaff(staff);
        return ResponseEntity.ok(identityTransformer.toStaffVo(staff));
    }

    @DeleteMapping("/staffs/{id}")
    public ResponseEntity<Void> deleteStaff(@PathVariable Long id) {
        StaffEntity staff = identityService.findStaffById(id);
        if (staff == null) {
            return ResponseEntity.notFound().build();
        }

        // The staff entity found by id is passed to `removeStaff`, and an empty 204 follows.
        identityService.removeStaff(staff);
        return ResponseEntity.noContent().build();
    }
}
