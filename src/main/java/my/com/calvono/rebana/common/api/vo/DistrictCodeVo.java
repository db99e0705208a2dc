/*
 * Carries a district's code, description and owning state as a nested StateCodeVo; equals and
 * hashCode include the superclass's.
 */
package my.com.calvono.rebana.common.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

@Data
@EqualsAndHashCode(callSuper = true)
public class DistrictCodeVo extends MetaObjectVo {
    private String code;
    private String description;
    private StateCodeVo stateCode;
}
