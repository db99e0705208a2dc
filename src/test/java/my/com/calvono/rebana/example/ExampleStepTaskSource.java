/*
 * Feeds example subjects into the step task inbox. It translates the filter's state ordinals into
 * enum values, queries ExampleStepDao, and maps each subject to a task with its id, title and
 * state.
 */
package my.com.calvono.rebana.example;

import java.util.List;

import my.com.calvono.rebana.step.domain.StepTaskFilter;
import my.com.calvono.rebana.step.domain.StepTaskSource;
import my.com.calvono.rebana.step.domain.StepTaskVo;

import org.springframework.stereotype.Component;

/**
 * The example subjects on the step task inbox, by state ordinal.
 */
@Component
public class ExampleStepTaskSource implements StepTaskSource {

    private final ExampleStepDao dao;

    public ExampleStepTaskSource(ExampleStepDao dao) {
        this.dao = dao;
    }

    @Override
    public String machineCode() {
        return ExampleStepConfig.MACHINE_CODE;
    }

    @Override
    public List<StepTaskVo> findTasks(StepTaskFilter filter, int offset, int limit) {
        // Exclude and only ids pass through unchanged. The DAO treats null or empty exclusions as
        // none.
        return dao.findByStates(states(filter), filter.getExcludeSubjectIds(), filter.getOnlySubjectIds(), offset, limit)
                .stream().map(this::toTask).toList();
    }

    @Override
    public long countTasks(StepTaskFilter filter) {
        // Uses the same filter as findTasks, so the count matches the listed pages.
        return dao.countByStates(states(filter), filter.getExcludeSubjectIds(), filter.getOnlySubjectIds());
    }

    private List<ExampleStepState> states(StepTaskFilter filter) {
        // Each ordinal indexes values(), so 1 becomes SUBMITTED. An ordinal outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return filter.getStates().stream().map(ordinal -> ExampleStepState.values()[ordinal]).toList();
    }

    private StepTaskVo toTask(ExampleStepEntity e) {
        StepTaskVo task = new StepTaskVo();
        task.setMachineCode(machineCode());
        task.setSubjectId(e.getId());
        task.setLabel(e.getTitle());
        // The ordinal sent back matches the numbering that states() reads in.
        task.setState(e.getState().ordinal());
        task.setStateLabel(e.getState().name());
        return task;
    }
}
