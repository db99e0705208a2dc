package my.com.calvono.rebana.step.domain;

import java.util.List;

/**
 * A task source a workflow contributes to the work-queue.
 *
 * <p>A source's states and labels stay in the workflow's own ordinal/label vocabulary — exposed as an
 * {@code Integer} ordinal and a {@code String} label. The {@link StepTaskFilter} narrows the pool.
 */
public interface StepTaskSource {

    /** The configured machine-code of the workflow this source contributes tasks for. */
    String machineCode();

    /** The tasks matching the filter, windowed. */
    List<StepTaskVo> findTasks(StepTaskFilter filter, int offset, int limit);

    /** The count of tasks matching the filter. */
    long countTasks(StepTaskFilter filter);
}
