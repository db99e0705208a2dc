package my.com.calvono.rebana.workflow.business.service;

import java.util.Map;

import my.com.calvono.rebana.core.domain.FlowObject;

/**
 * Runs Flowable processes for flow objects.
 */
public interface WorkflowService {

    /**
     * Starts the latest definition of the process with the entity id as business key; the
     * entity's class and id are added to the variables. Returns the process instance id.
     */
    String startProcess(String processKey, FlowObject entity, Map<String, Object> variables);

    /**
     * Flowable sets the variables as part of completing the task, so the process sees them when it
     * moves on.
     */
    void completeTask(String taskId, Map<String, Object> variables);
}
