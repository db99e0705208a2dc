/*
 * Carries one flow router candidate: its type, a principal, an expression string, a condition
 * expression string and an ordinal, with Lombok-generated accessors and equality that includes the
 * superclass fields.
 */
package my.com.calvono.rebana.workflow.api.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

import my.com.calvono.rebana.core.api.vo.MetaObjectVo;
import my.com.calvono.rebana.identity.api.vo.PrincipalVo;

@Data
@EqualsAndHashCode(callSuper = true)
public class FlowRouterCandidateVo extends MetaObjectVo {
	private CandidateTypeVe candidateType; // PRINCIPAL | SPEL
	private PrincipalVo principal;
	private String spelExpr;
	private String conditionSpel;
	private Integer ordinal;
}
