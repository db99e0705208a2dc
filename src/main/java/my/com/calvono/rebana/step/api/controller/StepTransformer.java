/*
 * Maps router entities to the VOs sent by the controller, embedding a reduced principal view. Null
 * checks on the entity, its principal and its metadata leave the matching VO fields unset instead
 * of failing.
 */
package my.com.calvono.rebana.step.api.controller;

import java.util.List;

import my.com.calvono.rebana.identity.api.vo.PrincipalTypeVe;
import my.com.calvono.rebana.identity.api.vo.PrincipalVo;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.step.api.vo.StepRouterVo;
import my.com.calvono.rebana.step.domain.StepRouterEntity;

import org.springframework.stereotype.Component;

@Component("stepTransformer")
public class StepTransformer {

  public StepRouterVo toRouterVo(StepRouterEntity e) {
    // A null entity yields null, so toRouterVos keeps a null element in the same list position.
    if (e == null) {
      return null;
    }

    StepRouterVo vo = new StepRouterVo();
    vo.setId(e.getId());
    vo.setMachineCode(e.getMachineCode());
    vo.setState(e.getState());
    vo.setStateLabel(e.getStateLabel());
    if (e.getPrincipal() != null) {
      vo.setPrincipalId(e.getPrincipal().getId());
      vo.setPrincipal(toPrincipalVo(e.getPrincipal()));
    }
    vo.setEnabled(e.isEnabled());
    vo.setOrdinal(e.getOrdinal());
    if (e.getMetadata() != null) {
      vo.setCreatedDate(e.getMetadata().getCreatedDate());
      vo.setModifiedDate(e.getMetadata().getModifiedDate());
    }
    return vo;
  }

  public List<StepRouterVo> toRouterVos(List<StepRouterEntity> entities) {
    // Stream.toList returns an unmodifiable list, and a null input list throws
    // NullPointerException.
    return entities.stream().map(this::toRouterVo).toList();
  }

  private PrincipalVo toPrincipalVo(PrincipalEntity e) {
    PrincipalVo vo = new PrincipalVo();
    vo.setId(e.getId());
    vo.setName(e.getName());
    if (e.getPrincipalType() != null) {
      // The mapping works by ordinal position: a principal type at position n becomes
      // PrincipalTypeVe.get(n), so reordering either enum changes the result.
      vo.setPrincipalType(PrincipalTypeVe.get(e.getPrincipalType().ordinal()));
    }
    return vo;
  }
}
