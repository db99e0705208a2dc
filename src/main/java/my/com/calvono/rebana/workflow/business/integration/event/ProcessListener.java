package my.com.calvono.rebana.workflow.business.integration.event;

import java.util.Set;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEntityEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.event.AbstractFlowableEngineEventListener;
import org.flowable.engine.delegate.event.FlowableCancelledEvent;
import org.flowable.engine.delegate.event.FlowableProcessStartedEvent;
import org.flowable.task.api.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Engine-wide Flowable event listener, registered by WorkflowConfig, that logs process and task
 * life-cycle events at debug. It holds no beans, so the engine it is installed in can be built
 * without a cycle, and it never fails the engine.
 */
public class ProcessListener extends AbstractFlowableEngineEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessListener.class);

    public ProcessListener() {
        // Only these five event types are delivered. The base class sends each one to its matching
        // method below; other events, such as task assignment, never reach this listener.
        super(Set.of(FlowableEngineEventType.PROCESS_STARTED,
                FlowableEngineEventType.PROCESS_COMPLETED,
                FlowableEngineEventType.PROCESS_CANCELLED,
                FlowableEngineEventType.TASK_CREATED,
                FlowableEngineEventType.TASK_COMPLETED));
    }

    @Override
    protected void processStarted(FlowableProcessStartedEvent event) {
        // For PROCESS_STARTED the event entity is the process instance's execution, so this cast
        // holds. The definition id shows which deployed definition the instance runs.
        DelegateExecution execution = (DelegateExecution) event.getEntity();
        LOG.debug("[{}] Process started: {}", execution.getProcessInstanceId(), execution.getProcessDefinitionId());
    }

    @Override
    protected void processCompleted(FlowableEngineEntityEvent event) {
        LOG.debug("[{}] Process completed", event.getProcessInstanceId());
    }

    @Override
    protected void processCancelled(FlowableCancelledEvent event) {
        // The cause is logged exactly as the engine attached it to the cancellation.
        LOG.debug("[{}] Process cancelled: {}", event.getProcessInstanceId(), event.getCause());
    }

    /**
     * Only logs: FlowRouterService.findRouter(processKey, taskKey, step) needs a FlowRouterStep,
     * and a task does not say which step it is.
     */
    @Override
    protected void taskCreated(FlowableEngineEntityEvent event) {
        // For task events the entity is the task, so this cast holds. The task id tells apart
        // repeated visits to the same task definition key.
        Task task = (Task) event.getEntity();
        LOG.debug("[{}] Task created: {} ({})", event.getProcessInstanceId(), task.getTaskDefinitionKey(), task.getId());
    }

    @Override
    protected void taskCompleted(FlowableEngineEntityEvent event) {
        Task task = (Task) event.getEntity();
        LOG.debug("[{}] Task completed: {} ({})", event.getProcessInstanceId(), task.getTaskDefinitionKey(), task.getId());
    }

    /**
     * A logging failure must not roll back the engine's work.
     */
    @Override
    public boolean isFailOnException() {
        // With false, the engine logs an exception thrown from this listener and carries on.
        return false;
    }
}
