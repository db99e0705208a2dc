/*
 * Carries a state's code and description; Lombok's equals and hashCode also defer to the
 * superclass's.
 */
package my.com.calvono.rebana.common.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

@Data
@EqualsAndHashCode(callSuper = true)
public class StateCodeVo extends MetaObjectVo {
    private String code;
    private String description;
}
