/*
 * Request body for claim and release; release reads only machineCode and subjectId.
 */
package my.com.calvono.rebana.step.api.vo;

import lombok.Data;

@Data
public class StepClaimForm {
  private String machineCode;
  private Long subjectId;
  private Integer state;
}
