/*
 * Converts workflow router and candidate entities, and the principal attached to a candidate, into
 * API value objects. A router's value object nests its converted candidates, and a null entity
 * maps to null. Each enum is carried across only by its ordinal, so the entity enums and the
 * value-object enums must keep their constants in the same order.
 */
package my.com.calvono.rebana.workflow.api.controller;

import java.util.List;
import java.util.stream.Collectors;

import my.com.calvono.rebana.identity.api.vo.PrincipalTypeVe;
import my.com.calvono.rebana.identity.api.vo.PrincipalVo;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;
import my.com.calvono.rebana.workflow.api.vo.CandidateTypeVe;
import my.com.calvono.rebana.workflow.api.vo.FlowRouterCandidateVo;
import my.com.calvono.rebana.workflow.api.vo.FlowRouterStepVe;
import my.com.calvono.rebana.workflow.api.vo.FlowRouterVo;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterCandidateEntity;
import my.com.calvono.rebana.workflow.domain.model.FlowRouterEntity;

import org.springframework.stereotype.Component;

@Component("workflowTransformer")
public class WorkflowTransformer {

  public FlowRouterVo toFlowRouterVo(FlowRouterEntity entity) {
    if (entity == null) return null;
    FlowRouterVo vo = new FlowRouterVo();
    vo.setId(entity.getId());
    vo.setCode(entity.getCode());
    vo.setDescription(entity.getDescription());
    vo.setFlowObjectClass(entity.getFlowObjectClass());
    vo.setProcessKey(entity.getProcessKey());
    vo.setTaskKey(entity.getTaskKey());
    if (entity.getStep() != null) {
      // Only the ordinal is passed on: reordering the constants in either step enum silently
      // changes the step reported to clients.
      vo.setStep(FlowRouterStepVe.get(entity.getStep().ordinal()));
    }
    vo.setModuleCode(entity.getModuleCode());
    vo.setAssigneeSpel(entity.getAssigneeSpel());
    vo.setEnabled(entity.isEnabled());
    // With no candidate list the value object's candidates are left unset rather than set to an
    // empty list.
    if (entity.getCandidates() != null) {
      vo.setCandidates(toFlowRouterCandidateVos(entity.getCandidates()));
    }
    // Without metadata both dates stay unset.
    if (entity.getMetadata() != null) {
      vo.setCreatedDate(entity.getMetadata().getCreatedDate());
      vo.setModifiedDate(entity.getMetadata().getModifiedDate());
    }
    return vo;
  }

  public List<FlowRouterVo> toFlowRouterVos(List<FlowRouterEntity> entities) {
    // The list itself must not be null; a null element becomes a null entry.
    return entities.stream().map(this::toFlowRouterVo).collect(Collectors.toList());
  }

  public FlowRouterCandidateVo toFlowRouterCandidateVo(FlowRouterCandidateEntity entity) {
    if (entity == null) return null;
    FlowRouterCandidateVo vo = new FlowRouterCandidateVo();
    vo.setId(entity.getId());
    if (entity.getCandidateType() != null) {
      // Same ordinal rule as the router step: the candidate type enums must keep their constants
      // in matching order.
      vo.setCandidateType(CandidateTypeVe.get(entity.getCandidateType().ordinal()));
    }
    vo.setPrincipal(toPrincipalVo(entity.getPrincipal()));
    // The entity's expressionSpel is exposed under the name spelExpr.
    vo.setSpelExpr(entity.getExpressionSpel());
    vo.setConditionSpel(entity.getConditionSpel());
    vo.setOrdinal(entity.getOrdinal());
    if (entity.getMetadata() != null) {
      vo.setCreatedDate(entity.getMetadata().getCreatedDate());
      vo.setModifiedDate(entity.getMetadata().getModifiedDate());
    }
    return vo;
  }

  public List<FlowRouterCandidateVo> toFlowRouterCandidateVos(
      List<FlowRouterCandidateEntity> entities) {
    return entities.stream().map(this::toFlowRouterCandidateVo).collect(Collectors.toList());
  }

  /**
   * Only id, name and principal type are copied; the type uses the same ordinal rule as the other
   * enums.
   */
  private PrincipalVo toPrincipalVo(PrincipalEntity entity) {
    if (entity == null) return null;
    PrincipalVo vo = new PrincipalVo();
    vo.setId(entity.getId());
    vo.setName(entity.getName());
    if (entity.getPrincipalType() != null) {
      vo.setPrincipalType(PrincipalTypeVe.get(entity.getPrincipalType().ordinal()));
    }
    return vo;
  }
}
