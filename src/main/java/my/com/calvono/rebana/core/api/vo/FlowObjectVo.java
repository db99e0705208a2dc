/*
 * Abstract transfer object that adds references, comments, a flow state and its FlowDataVo to
 * MetaObjectVo. Lombok generates accessors, plus equals and hashCode that include the superclass
 * fields.
 */
package my.com.calvono.rebana.core.api.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class FlowObjectVo extends MetaObjectVo {

    private String referenceNo;
    private String sourceNo;
    private String description;
    private String removeComment;
    private String cancelComment;

    /**
     * Written to JSON as the enum's ordinal, the same index that FlowStateVe.get maps back.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER)
    private FlowStateVe flowState;
    private FlowDataVo flowData;
}
