/*
 * Converts domain entities for states, countries, districts, departments and positions into API
 * value objects, one mapper per type plus a list form that applies it to each element. Each mapper
 * copies id, code and description, adds type-specific fields, and copies created and modified
 * dates only when the entity has metadata. District mapping reuses the state mapper to nest its
 * state, and department mapping flattens the parent into an id and code. The controller calls
 * these on whatever the service returns.
 */
package my.com.calvono.rebana.common.api.controller;

import java.util.List;
import java.util.stream.Collectors;

import my.com.calvono.rebana.common.api.vo.CountryCodeVo;
import my.com.calvono.rebana.common.api.vo.DepartmentVo;
import my.com.calvono.rebana.common.api.vo.DistrictCodeVo;
import my.com.calvono.rebana.common.api.vo.PositionCodeVo;
import my.com.calvono.rebana.common.api.vo.StateCodeVo;
import my.com.calvono.rebana.common.domain.model.CountryCodeEntity;
import my.com.calvono.rebana.common.domain.model.DepartmentEntity;
import my.com.calvono.rebana.common.domain.model.DistrictCodeEntity;
import my.com.calvono.rebana.common.domain.model.PositionCodeEntity;
import my.com.calvono.rebana.common.domain.model.StateCodeEntity;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

/**
 * Registered only when no other bean named commonTransformer exists, so another bean with that
 * name replaces this one.
 */
@Component("commonTransformer")
@ConditionalOnMissingBean(name = "commonTransformer")
public class CommonTransformer {

    public StateCodeVo toStateCodeVo(final StateCodeEntity e) {
        // A null entity maps to null, so a null single lookup becomes a null response value
        // instead of an exception.
        if (e == null) return null;
        final StateCodeVo vo = new StateCodeVo();
        vo.setId(e.getId());
        vo.setCode(e.getCode());
        vo.setDescription(e.getDescription());
        // Without metadata the created and modified dates stay unset on the value object.
        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }
        return vo;
    }

    public List<StateCodeVo> toStateCodeVos(final List<StateCodeEntity> entities) {
        // Keeps the list's order; the list itself must not be null, and a null element becomes a
        // null element.
        return entities.stream().map(this::toStateCodeVo).collect(Collectors.toList());
    }

    public CountryCodeVo toCountryCodeVo(final CountryCodeEntity e) {
        if (e == null) return null;
        final CountryCodeVo vo = new CountryCodeVo();
        vo.setId(e.getId());
        vo.setCode(e.getCode());
        vo.setDescription(e.getDescription());
        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }
        return vo;
    }

    public List<CountryCodeVo> toCountryCodeVos(final List<CountryCodeEntity> entities) {
        return entities.stream().map(this::toCountryCodeVo).collect(Collectors.toList());
    }

    public DistrictCodeVo toDistrictCodeVo(final DistrictCodeEntity e) {
        if (e == null) return null;
        final DistrictCodeVo vo = new DistrictCodeVo();
        vo.setId(e.getId());
        vo.setCode(e.getCode());
        vo.setDescription(e.getDescription());
        // Nested through the state mapper, so a district without a state gets a null stateCode.
        vo.setStateCode(toStateCodeVo(e.getStateCode()));
        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }
        return vo;
    }

    public List<DistrictCodeVo> toDistrictCodeVos(final List<DistrictCodeEntity> entities) {
        return entities.stream().map(this::toDistrictCodeVo).collect(Collectors.toList());
    }

    public DepartmentVo toDepartmentVo(final DepartmentEntity e) {
        if (e == null) return null;
        final DepartmentVo vo = new DepartmentVo();
        vo.setId(e.getId());
        vo.setCode(e.getCode());
        vo.setDescription(e.getDescription());
        vo.setDirectorTitle(e.getDirectorTitle());
        vo.setAccountDepartment(e.isAccountDepartment());
        vo.setVirtualDepartment(e.isVirtualDepartment());
        // The parent is reduced to its id and code rather than mapped as a whole, so conversion
        // never walks up the department tree. The id matches the parentId that the controller's
        // save and update read.
        if (e.getParent() != null) {
            vo.setParentId(e.getParent().getId());
            vo.setParentCode(e.getParent().getCode());
        }
        vo.setDeptLevel(e.getDeptLevel());
        vo.setDeptOrder(e.getDeptOrder());
        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }
        return vo;
    }

    public List<DepartmentVo> toDepartmentVos(final List<DepartmentEntity> entities) {
        return entities.stream().map(this::toDepartmentVo).collect(Collectors.toList());
    }

    public PositionCodeVo toPositionCodeVo(final PositionCodeEntity e) {
        if (e == null) return null;
        final PositionCodeVo vo = new PositionCodeVo();
        vo.setId(e.getId());
        vo.setCode(e.getCode());
        vo.setDescription(e.getDescription());
        vo.setGrade(e.getGrade());
        if (e.getMetadata() != null) {
            vo.setCreatedDate(e.getMetadata().getCreatedDate());
            vo.setModifiedDate(e.getMetadata().getModifiedDate());
        }
        return vo;
    }

    public List<PositionCodeVo> toPositionCodeVos(final List<PositionCodeEntity> entities) {
        // Same element-wise mapping as the other list forms, with order kept and null elements
        // passed through as null.
        return entities.stream().map(this::toPositionCodeVo).collect(Collectors.toList());
    }
}
