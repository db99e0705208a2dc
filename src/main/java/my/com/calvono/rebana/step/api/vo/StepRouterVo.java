/*
 * Router data used as both the request body and the response of the route endpoints. When a
 * request omits them, enabled defaults to true and ordinal to 0.
 */
package my.com.calvono.rebana.step.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;
import my.com.calvono.rebana.identity.api.vo.PrincipalVo;

@Data
@EqualsAndHashCode(callSuper = true)
public class StepRouterVo extends MetaObjectVo {

  private String machineCode;
  private Integer state;
  private String stateLabel;
  private Long principalId;
  private PrincipalVo principal;
  private boolean enabled = true;
  private Integer ordinal = 0;
}
