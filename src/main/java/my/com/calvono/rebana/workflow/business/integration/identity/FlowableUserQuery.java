package my.com.calvono.rebana.workflow.business.integration.identity;

import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.idm.engine.impl.UserQueryImpl;
import org.springframework.context.annotation.Scope;

/**
 * The user query FlowableUserManager hands out. UserQueryImpl's executeList and executeCount
 * already go to the IDM engine's user entity manager, which WorkflowConfig sets to
 * FlowableUserManager, so they are answered from Rebana without being overridden here.
 * Prototype scoped: a query holds its criteria, so no instance may be shared.
 */
@Scope("prototype")
public class FlowableUserQuery extends UserQueryImpl {

    public FlowableUserQuery() {
    }

    /**
     * list() and count() run through this executor. FlowableUserManager passes the engine's
     * executor.
     */
    public FlowableUserQuery(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }
}
