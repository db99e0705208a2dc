package my.com.calvono.rebana.step.config;

import my.com.calvono.rebana.identity.business.service.IdentityService;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.step.api.controller.StepController;
import my.com.calvono.rebana.step.api.controller.StepTransformer;
import my.com.calvono.rebana.step.business.service.StepMachineExecutor;
import my.com.calvono.rebana.step.business.service.StepMachineExecutorImpl;
import my.com.calvono.rebana.step.business.service.StepMachineQueryService;
import my.com.calvono.rebana.step.business.service.StepMachineQueryServiceImpl;
import my.com.calvono.rebana.step.business.service.StepRouterService;
import my.com.calvono.rebana.step.business.service.StepRouterServiceImpl;
import my.com.calvono.rebana.step.business.service.StepTaskClaimService;
import my.com.calvono.rebana.step.business.service.StepTaskClaimServiceImpl;
import my.com.calvono.rebana.step.business.service.StepTaskQueryService;
import my.com.calvono.rebana.step.business.service.StepTaskQueryServiceImpl;
import my.com.calvono.rebana.step.domain.StepTaskSource;
import my.com.calvono.rebana.step.domain.dao.StepRouterDao;
import my.com.calvono.rebana.step.domain.dao.StepTaskClaimDao;
import my.com.calvono.rebana.step.domain.dao.StepTransitionLogDao;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.statemachine.config.StateMachineFactory;

/**
 * Auto-configures the core {@link StepMachineExecutor} bean that backs every step state
 * machine's runtime, and the {@link StepController} that exposes transitions over REST.
 * Activates whenever Spring Statemachine is on the classpath.
 */
@AutoConfiguration
@ConditionalOnClass(StateMachineFactory.class)
@Import({StepTransitionLogDao.class, StepRouterDao.class, StepTaskClaimDao.class, StepTransformer.class,
        StepController.class})
public class StepAutoConfiguration {

    /**
     * The shared executor every step state machine depends on.
     *
     * @return the default executor
     */
    @Bean
    public StepMachineExecutor stepMachineExecutor(
            SecurityService securityService,
            StepTransitionLogDao stepTransitionLogDao,
            StepTaskClaimDao stepTaskClaimDao,
            ApplicationEventPublisher publisher) {
        // Every step machine shares this single executor, which writes transition logs and sees
        // the claim table.
        return new StepMachineExecutorImpl(securityService, stepTransitionLogDao, stepTaskClaimDao, publisher);
    }

    /**
     * Read-side query service for step state machines.
     */
    @Bean
    public StepMachineQueryService stepMachineQueryService(StepMachineExecutor stepMachineExecutor,
                                                           StepTransitionLogDao stepTransitionLogDao) {
        return new StepMachineQueryServiceImpl(stepMachineExecutor, stepTransitionLogDao);
    }

    /**
     * Per-user task routing -- which machine's state(s) surface in a user's task inbox.
     */
    @Bean
    public StepRouterService stepRouterService(StepRouterDao stepRouterDao, IdentityService identityService,
                                               SecurityService securityService) {
        return new StepRouterServiceImpl(stepRouterDao, identityService, securityService);
    }

    /**
     * Caller-facing task query -- assembles a user's task piles by resolving routes via
     * {@link StepRouterService}, excluding claimed tasks, and delegating to each machine's
     * {@link StepTaskSource}.
     */
    @Bean
    public StepTaskQueryService stepTaskQueryService(SecurityService securityService,
                                                     StepRouterService stepRouterService,
                                                     StepTaskClaimDao stepTaskClaimDao,
                                                     ObjectProvider<StepTaskSource> sources) {
        // orderedStream yields sources in Ordered or @Order order and an empty list when none
        // exist; a source whose machine code is already registered makes construction fail.
        return new StepTaskQueryServiceImpl(securityService, stepRouterService, stepTaskClaimDao,
                sources.orderedStream().toList());
    }

    /**
     * The task claim service.
     */
    @Bean
    public StepTaskClaimService stepTaskClaimService(SecurityService securityService,
                                                     StepRouterService stepRouterService,
                                                     StepTaskClaimDao stepTaskClaimDao,
                                                     ObjectProvider<StepTaskSource> sources) {
        // The claim service gets its own copy of the same source list, so both services see the
        // same machines.
        return new StepTaskClaimServiceImpl(securityService, stepRouterService, stepTaskClaimDao,
                sources.orderedStream().toList());
    }
}
