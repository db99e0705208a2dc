package my.com.calvono.rebana.workflow.business.service;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleFlowDocument;
import my.com.calvono.rebana.example.ExampleHostTest;

import org.flowable.engine.HistoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.runtime.ProcessInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.transaction.support.TransactionTemplate;

@ExtendWith(OutputCaptureExtension.class)
class WorkflowServiceImplTest extends ExampleHostTest {

    private static final String LISTENERS = "my.com.calvono.rebana.workflow.business.integration";

    @Autowired
    private WorkflowService workflowService;

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private HistoryService historyService;

    @Autowired
    private LoggingSystem loggingSystem;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The document's process starts with its id as business key and its class and id as
     * variables, its task completes through Flowable, and the engine's listeners hear it all.
     */
    @Test
    void startsTheDocumentsProcessAndCompletesItsTask(CapturedOutput output) {
        ExampleFlowDocument document = new ExampleFlowDocument();
        document.setReferenceNo(unique("REF"));
        transactionTemplate.executeWithoutResult(status -> entityManager.persist(document));
        loggingSystem.setLogLevel(LISTENERS, LogLevel.DEBUG);
        try {
            String instance = workflowService.startProcess("exampleFlow", document, Map.of("candidateGroup", "GRP_ADMN"));

            ProcessInstance started = runtimeService.createProcessInstanceQuery().processInstanceId(instance)
                    .includeProcessVariables().singleResult();
            assertThat(started.getBusinessKey()).isEqualTo(String.valueOf(document.getId()));
            assertThat(started.getProcessVariables())
                    .containsEntry("flowObjectClass", ExampleFlowDocument.class.getName())
                    .containsEntry("flowObjectId", document.getId())
                    .containsEntry("candidateGroup", "GRP_ADMN");

            String task = taskService.createTaskQuery().processInstanceId(instance).singleResult().getId();
            workflowService.completeTask(task, Map.of("approved", true));

            assertThat(runtimeService.createProcessInstanceQuery().processInstanceId(instance).count()).isZero();
            assertThat(historyService.createHistoricVariableInstanceQuery().processInstanceId(instance)
                    .variableName("approved").singleResult().getValue()).isEqualTo(true);
            assertThat(output).contains("[" + instance + "] Process started",
                    "[" + instance + "] Process take:",
                    "[" + instance + "] Task created: review (" + task + ")",
                    "[" + instance + "] Task completed: review (" + task + ")",
                    "[" + instance + "] Process completed");
        } finally {
            loggingSystem.setLogLevel(LISTENERS, null);
        }
    }
}
