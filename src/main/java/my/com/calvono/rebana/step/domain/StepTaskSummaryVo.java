package my.com.calvono.rebana.step.domain;

import lombok.Getter;
import lombok.Setter;

/**
 * A per-state count summary: the pooled count and the caller's own count at one state of one machine.
 */
@Getter
@Setter
public class StepTaskSummaryVo {

    /** The configured machine-code this summary belongs to. */
    private String machineCode;

    /** The state's ordinal — workflow-neutral. */
    private Integer state;

    /** A human-readable label for the state. */
    private String stateLabel;

    /** The pooled task count at this state. */
    private long pooledCount;

    /** The caller's own count at this state. */
    private long mineCount;
}
