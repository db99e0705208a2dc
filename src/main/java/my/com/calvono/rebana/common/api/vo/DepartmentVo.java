/*
 * Carries a department's fields, including its parent's id and code and its level and order, as a
 * Lombok data class whose equality also compares inherited MetaObjectVo fields.
 */
package my.com.calvono.rebana.common.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

@Data
@EqualsAndHashCode(callSuper = true)
public class DepartmentVo extends MetaObjectVo {
    private String code;
    private String description;
    private String directorTitle;
    private Boolean accountDepartment;
    private Boolean virtualDepartment;
    private Long parentId;
    private String parentCode;
    private Integer deptLevel;
    private Integer deptOrder;
}
