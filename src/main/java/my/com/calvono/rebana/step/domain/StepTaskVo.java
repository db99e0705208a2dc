package my.com.calvono.rebana.step.domain;

import java.util.Date;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * One task on the work-queue: the neutral value a task source emits. No JPA entity crosses this seam —
 * the source maps its own subjects into this value.
 *
 * <p>{@code attributes} is an open property bag for additional display/filter values.
 */
@Getter
@Setter
public class StepTaskVo {

    /** The configured machine-code of the workflow this task belongs to. */
    private String machineCode;

    /** The subject's id. */
    private Long subjectId;

    /** A human-readable label for the subject. */
    private String label;

    /** The state's ordinal — workflow-neutral. */
    private Integer state;

    /** The state's display label. Nullable. */
    private String stateLabel;

    /** When the subject entered this state. */
    private Date sinceDate;

    /** The claimant's name if claimed, or {@code null}. */
    private String claimedBy;

    /** Additional display/filter properties, or {@code null}. */
    private Map<String, String> attributes;
}
