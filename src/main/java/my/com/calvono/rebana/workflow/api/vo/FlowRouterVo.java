/*
 * Describes a flow router with code, description, flow object class name, process and task keys,
 * step, module code, assignee expression, enabled flag and a list of candidates.
 */
package my.com.calvono.rebana.workflow.api.vo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;

@Data
@EqualsAndHashCode(callSuper = true)
public class FlowRouterVo extends MetaObjectVo {

	private String code;
	private String description;
	private String flowObjectClass;
	private String processKey;
	private String taskKey;
	private FlowRouterStepVe step;
	private String moduleCode;
	private String assigneeSpel;
	/**
	 * Primitive boolean, so a new instance starts as false rather than null.
	 */
	private boolean enabled;
	private List<FlowRouterCandidateVo> candidates;
}
