/*
 * Converts identity domain entities into API value objects by copying fields one by one, and asks
 * IdentityService for what the entities don't hold: the staff record linked to a user and a
 * group's member count. Each single-entity method returns null for null input. Each list method
 * maps elements in order, so null elements become null entries. Enum fields are translated by
 * ordinal position. The methods build on each other: user conversion nests a StaffVo, principal
 * conversion hands users to user conversion, and group-member conversion reuses principal
 * conversion.
 */
package my.com.calvono.rebana.identity.api.controller;

import java.util.List;
import java.util.stream.Collectors;

import my.com.calvono.rebana.identity.api.vo.ActorTypeVe;
import my.com.calvono.rebana.identity.api.vo.AuthenticatedUserVo;
import my.com.calvono.rebana.identity.api.vo.GroupMemberVo;
import my.com.calvono.rebana.identity.api.vo.GroupVo;
import my.com.calvono.rebana.identity.api.vo.PrincipalTypeVe;
import my.com.calvono.rebana.identity.api.vo.PrincipalVo;
import my.com.calvono.rebana.identity.api.vo.StaffVo;
import my.com.calvono.rebana.identity.api.vo.UserVo;
import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.identity.domain.model.GroupEntity;
import my.com.calvono.rebana.identity.domain.model.GroupMemberEntity;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.identity.domain.model.StaffEntity;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.springframework.stereotype.Component;

@Component("identityTransformer")
public class IdentityTransformer {

    /**
     * Set once through the constructor; every staff lookup and member count goes through it, one
     * call per converted entity that needs it.
     */
    private final IdentityService identityService;

    public IdentityTransformer(IdentityService identityService) {
        this.identityService = identityService;
    }

    /**
     * Copies the account fields, then sets the linked staff record as the actor only when
     * findStaffByUser returns one; a user without staff has no actor.
     */
    public UserVo toUserVo(UserEntity e) {
        if (e == null) {
            return null;
        }

        UserVo vo = new UserVo();

        vo.setId(e.getId());
        vo.setName(e.getName());
        vo.setRealName(e.getRealName());
        vo.setEmail(e.getEmail());
        vo.setEnabled(e.isEnabled());
        vo.setLocked(e.isLocked());

        // Maps by ordinal, so the entity enum's constant order must match USER, GROUP: ordinal 1
        // becomes GROUP, and ordinal 2 or more throws ArrayIndexOutOfBoundsException.
        if (e.getPrincipalType() != null) {
            vo.setPrincipalType(PrincipalTypeVe.get(e.getPrincipalType().ordinal()));
        }

        // Metadata is optional; without it both dates stay unset.
        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }

        StaffEntity staff = identityService.findStaffByUser(e);
        if (staff != null) {
            vo.setActor(toStaffVo(staff));
        }

        return vo;
    }

    /**
     * A null list throws NullPointerException.
     */
    public List<UserVo> toUserVos(List<UserEntity> entities) {
        return entities.stream().map(this::toUserVo).collect(Collectors.toList());
    }

    public PrincipalVo toPrincipalVo(PrincipalEntity e) {
        if (e == null) {
            return null;
        }

        // Users take the full user mapping, so the result is a UserVo with staff data. Any other
        // principal, a GroupEntity included, gets only id, name, type and dates, with no member
        // count.
        if (e instanceof UserEntity) {
            return toUserVo((UserEntity) e);
        }

        PrincipalVo vo = new PrincipalVo();

        vo.setId(e.getId());
        vo.setName(e.getName());

        if (e.getPrincipalType() != null) {
            vo.setPrincipalType(PrincipalTypeVe.get(e.getPrincipalType().ordinal()));
        }

        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }

        return vo;
    }

    public List<PrincipalVo> toPrincipalVos(List<PrincipalEntity> entities) {
        return entities.stream().map(this::toPrincipalVo).collect(Collectors.toList());
    }

    public GroupVo toGroupVo(GroupEntity e) {
        if (e == null) {
            return null;
        }

        GroupVo vo = new GroupVo();

        vo.setId(e.getId());
        vo.setName(e.getName());

        if (e.getPrincipalType() != null) {
            vo.setPrincipalType(PrincipalTypeVe.get(e.getPrincipalType().ordinal()));
        }

        // The count comes from the service, not from the entity, so converting a list of groups
        // makes one count call per group.
        vo.setMemberCount(identityService.countGroupMember(e));


        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }

        return vo;
    }

    public List<GroupVo> toGroupVos(List<GroupEntity> entities) {
        return entities.stream().map(this::toGroupVo).collect(Collectors.toList());
    }

    public GroupMemberVo toGroupMemberVo(GroupMemberEntity e) {
        if (e == null) {
            return null;
        }

        GroupMemberVo vo = new GroupMemberVo();
        vo.setId(e.getId());

        PrincipalEntity principal = e.getPrincipal();
        // For a user principal this already runs a staff lookup inside toUserVo; the lookup below
        // runs it again to fill the flat position fields.
        vo.setPrincipal(toPrincipalVo(principal));

        // Only user members get realName and position; a member that is itself a group leaves them
        // null.
        if (principal instanceof UserEntity) {
            UserEntity user = (UserEntity) principal;
            vo.setRealName(user.getRealName());

            StaffEntity staff = identityService.findStaffByUser(user);
            if (staff != null) {
                vo.setPositionCode(staff.getPositionCode());
                vo.setPositionName(staff.getPositionName());
            }

        }

        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }

        return vo;
    }

    public List<GroupMemberVo> toGroupMemberVos(List<GroupMemberEntity> entities) {
        return entities.stream().map(this::toGroupMemberVo).collect(Collectors.toList());
    }

    public StaffVo toStaffVo(StaffEntity e) {
        if (e == null) {
            return null;
        }

        StaffVo vo = new StaffVo();
        vo.setId(e.getId());
        vo.setName(e.getName());
        vo.setIdentityNo(e.getIdentityNo());
        vo.setEmail(e.getEmail());
        vo.setMobile(e.getMobile());

        // Same ordinal rule as principal types: the entity's constant order must match STAFF,
        // CUSTOMER.
        if (e.getActorType() != null) {
            vo.setActorType(ActorTypeVe.get(e.getActorType().ordinal()));

        }

        vo.setNricNo(e.getNricNo());
        vo.setPositionCode(e.getPositionCode());
        vo.setPositionName(e.getPositionName());
        vo.setPositionGrade(e.getPositionGrade());
        vo.setNickname(e.getNickname());
        vo.setPhone(e.getPhone());
        vo.setAddress1(e.getAddress1());
        vo.setPostcode(e.getPostcode());
        // Staff without a linked user leave username null.
        if (e.getUser() != null) {
            vo.setUsername(e.getUser().getName());
        }

        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }

        return vo;
    }

    public List<StaffVo> toStaffVos(List<StaffEntity> entities) {
        return entities.stream().map(this::toStaffVo).collect(Collectors.toList());
    }

    /**
     * Builds the signed-in user's view: username comes from the entity's name. When a staff record
     * exists, its position is copied both flat and inside the nested StaffVo.
     */
    public AuthenticatedUserVo toAuthenticatedUserVo(UserEntity e) {
        if (e == null) {
            return null;
        }

        AuthenticatedUserVo vo = new AuthenticatedUserVo();
        vo.setUsername(e.getName());
        vo.setRealName(e.getRealName());
        vo.setEmail(e.getEmail());

        StaffEntity staff = identityService.findStaffByUser(e);
        if (staff != null) {
            vo.setPositionCode(staff.getPositionCode());
            vo.setPositionName(staff.getPositionName());

            vo.setStaff(toStaffVo(staff));
        }

        return vo;
    }

}
