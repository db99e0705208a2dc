/*
 * Starts Flowable process instances for flow objects and completes user tasks, passing straight
 * through to Flowable's RuntimeService and TaskService.
 */
package my.com.calvono.rebana.workflow.business.service;

import java.util.HashMap;
import java.util.Map;

import my.com.calvono.rebana.core.domain.FlowObject;

import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.hibernate.Hibernate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class WorkflowServiceImpl implements WorkflowService {

    /**
     * Process variable names. The class is the entity's own class name, never a proxy's.
     */
    private static final String FLOW_OBJECT_CLASS = "flowObjectClass";
    private static final String FLOW_OBJECT_ID = "flowObjectId";

    private final RuntimeService runtimeService;
    private final TaskService taskService;

    public WorkflowServiceImpl(RuntimeService runtimeService, TaskService taskService) {
        this.runtimeService = runtimeService;
        this.taskService = taskService;
    }

    @Override
    public String startProcess(String processKey, FlowObject entity, Map<String, Object> variables) {
        // The caller's map is copied so it is never changed; it must not be null, since the
        // HashMap copy constructor rejects null, and the two added keys overwrite caller entries
        // of the same name.
        Map<String, Object> processVariables = new HashMap<>(variables);
        processVariables.put(FLOW_OBJECT_CLASS, Hibernate.getClass(entity).getName());
        processVariables.put(FLOW_OBJECT_ID, entity.getId());
        // The business key is the id as text; String.valueOf turns a null id into the text null
        // instead of failing.
        return runtimeService.startProcessInstanceByKey(processKey, String.valueOf(entity.getId()), processVariables)
                .getId();
    }

    @Override
    public void completeTask(String taskId, Map<String, Object> variables) {
        taskService.complete(taskId, variables);
    }
}
