package my.com.calvono.rebana.core.business.service;

import java.util.Date;

import my.com.calvono.rebana.core.api.StepChangeEvent;
import my.com.calvono.rebana.core.domain.StepDataSpec;
import my.com.calvono.rebana.core.domain.StepObjectSpec;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.step.domain.StepHeaders;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.config.StateMachineFactory;
import org.springframework.statemachine.persist.StateMachinePersister;

/**
 * Base service for a single StepObject entity type.
 *
 * <p>All state logic (transitions, guards, actions) lives in each concrete
 * subclass & its state machine configuration.
 * This class only handles the mechanical boilerplate:
 * <ol>
 *   <li>Load the state machine from the factory</li>
 *   <li>Restore DB-persisted state into it</li>
 *   <li>Inject entity into extendedState so guards/actions can read it</li>
 *   <li>Fire the event and persist the new state</li>
 * </ol>
 *
 * Publishes a {@link StepChangeEvent} after every successful transition.
 *
 * @param <S>  State enum
 * @param <E>  Event enum
 * @param <T>  Entity type (must implement {@code StepObjectSpec<S, ?>})
 */
public abstract class StepMachineServiceSupport<
        S extends Enum<S>,
        E extends Enum<E>,
        T extends StepObjectSpec<S, ? extends StepDataSpec<S>>> {

    private static final Logger LOG = LoggerFactory.getLogger(StepMachineServiceSupport.class);

    protected final StateMachineFactory<S, E> factory;
    protected final StateMachinePersister<S, E, T> persister;
    protected final ApplicationEventPublisher publisher;

    /** Names the acting user in the transition headers; a service built outside Spring sends none. */
    @Autowired(required = false)
    private SecurityService securityService;

    protected StepMachineServiceSupport(
            StateMachineFactory<S, E> factory,
            StateMachinePersister<S, E, T> persister,
            ApplicationEventPublisher publisher) {
        this.factory = factory;
        this.persister = persister;
        this.publisher = publisher;
    }

    /**
     * Runs a single event against a fresh machine keyed by entity id; the state is read from and
     * written back to the entity.
     */
    public void sendEvent(T entity, E event) {

        // Captured before restore so the rejection message and published event carry the
        // pre-transition state.
        S from = entity.getState();

        // Throws NullPointerException if the entity has no id yet, so the entity must be saved
        // first.
        StateMachine<S, E> sm = factory.getStateMachine(entity.getId().toString());

        try {
            // Must run before the event is sent, otherwise the machine fires from its initial
            // state instead of the entity's.
            persister.restore(sm, entity);
            // Guards and actions read the entity from this "entity" key; renaming it breaks them.
            sm.getExtendedState().getVariables().put("entity", entity);

            // StepActionSupport actions read the subject, actor and time from the StepHeaders.
            boolean accepted = sm.sendEvent(MessageBuilder.withPayload(event)
                    .setHeader(StepHeaders.SUBJECT, entity)
                    .setHeader(StepHeaders.ACTOR, securityService != null ? securityService.getCurrentUser() : null)
                    .setHeader(StepHeaders.NOW, new Date())
                    .build());
            // A false return means no transition matched; nothing is persisted or published.
            if (!accepted) {
                throw new IllegalStateException(
                        "Event [" + event + "] rejected at state [" + from + "] for entity id=" + entity.getId());
            }

            // Writes the new state into the entity; the state is read back from it just below.
            persister.persist(sm, entity);

            S to = entity.getState();
            LOG.info("Transition {} → {} via {} (id={})", from, to, event, entity.getId());
            // Published only after persist succeeds, so listeners see the updated state.
            this.publisher.publishEvent(buildEvent(entity, from, to));

        } catch (IllegalStateException e) {
            // Event rejected by the state machine — propagate as-is
            throw e;
        } catch (Exception e) {
            // Checked exceptions from restore or persist are wrapped here; IllegalStateException
            // from the rejection above is caught first and rethrown unwrapped.
            throw new RuntimeException("State machine error for entity id=" + entity.getId() + " event=" + event, e);
        }
    }

    /**
     * Build the event to publish after a successful transition.
     * Override to return a subtype when callers need extra context.
     */
    protected StepChangeEvent<S, T> buildEvent(T entity, S from, S to) {
        return new StepChangeEvent<>(entity, from, to);
    }
}
