package my.com.calvono.rebana.step.business.service;

import java.util.List;

import my.com.calvono.rebana.step.domain.StepTaskSummaryVo;
import my.com.calvono.rebana.step.domain.StepTaskView;
import my.com.calvono.rebana.step.domain.StepTaskVo;

/**
 * Queries the login user's step worklist.
 */
public interface StepTaskQueryService {

    /**
     * Returns the task summaries of the login user.
     *
     * @return the summaries
     */
    List<StepTaskSummaryVo> myTaskSummary();

    /**
     * Retrieves a page of the login user's worklist for a machine type.
     *
     * @param machineCode the machine type
     * @param state       the state filter
     * @param view        which tasks to return
     * @param first       the index of the first row to fetch
     * @param max         the maximum number of rows to fetch
     * @return the task views
     */
    List<StepTaskVo> myTasks(String machineCode, Integer state, StepTaskView view, int first, int max);

    /**
     * Counts the login user's worklist for a machine type.
     *
     * @param machineCode the machine type
     * @param state       the state filter
     * @param view        which tasks to count
     * @return the task count
     */
    long countMyTasks(String machineCode, Integer state, StepTaskView view);
}
