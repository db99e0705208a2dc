/*
 * Flowable execution listener that only writes a debug log entry with the process instance id and
 * all of the execution's variables each time it is notified.
 */
package my.com.calvono.rebana.workflow.business.integration.listener;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TakeProcessListener implements ExecutionListener {

    private final static Logger LOG = LoggerFactory.getLogger(TakeProcessListener.class);

    @Override
    public void notify(DelegateExecution execution) {
        LOG.debug("[" + execution.getProcessInstanceId() + "] Process take:" + execution.getVariables());
    }
}
