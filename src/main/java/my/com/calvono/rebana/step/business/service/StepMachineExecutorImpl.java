/*
 * Drives one event through a subject's state machine in a single transaction. The binding supplies
 * every subject-specific step: the loader fetches the subject, the factory supplies a machine, and
 * the persister restores the machine from the subject and later writes it back. The event is sent
 * with the subject, actor and time as message headers. A send that is accepted and raises no error
 * then runs the binding's updater, appends a transition-log row, closes any active worklist claim
 * and publishes a change event. availableEvents only reads the machine's transition table and
 * sends nothing.
 */
package my.com.calvono.rebana.step.business.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import my.com.calvono.rebana.core.api.StepChangeEvent;
import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.StepObjectSpec;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.step.domain.StepHeaders;
import my.com.calvono.rebana.step.domain.StepMachineBinding;
import my.com.calvono.rebana.step.domain.StepTaskClaimEntity;
import my.com.calvono.rebana.step.domain.StepTransitionLogEntity;
import my.com.calvono.rebana.step.domain.dao.StepTaskClaimDao;
import my.com.calvono.rebana.step.domain.dao.StepTransitionLogDao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.statemachine.StateMachine;
import org.springframework.statemachine.transition.Transition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Default {@link StepMachineExecutor} — the single fetch-restore-send-persist cycle shared by all state
 * machine types. A successful send persists the subject, appends a transition-log entry, releases any
 * worklist claim, and publishes a {@code StepChangeEvent}.
 */
public class StepMachineExecutorImpl implements StepMachineExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(StepMachineExecutorImpl.class);

    private final SecurityService securityService;
    private final StepTransitionLogDao logDao;
    private final StepTaskClaimDao claimDao;
    private final ApplicationEventPublisher publisher;

    /**
     * Constructs the executor.
     *
     * @param securityService the security service (resolves the acting user)
     * @param logDao          the transition-log data access object
     * @param claimDao        the worklist-claim data access object
     * @param publisher       publishes step change events
     */
    public StepMachineExecutorImpl(SecurityService securityService, StepTransitionLogDao logDao, StepTaskClaimDao claimDao,
        ApplicationEventPublisher publisher) {
        this.securityService = securityService;
        this.logDao = logDao;
        this.claimDao = claimDao;
        this.publisher = publisher;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional
    public <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> T sendEvent(StepMachineBinding<T, S, E> binding, Long subjectId,
        E event, Map<String, Object> payload) {
        // The loader result is taken unchecked as T; a loader that returns another type fails later
        // at first use, not here.
        T subject = binding.getLoader().apply(subjectId);
        // A null loader result fails here with IllegalArgumentException, before the current user
        // is looked up or a machine is built.
        Assert.notNull(subject, "Unknown " + binding.getMachineCode() + " subject: " + subjectId);

        // The actor and timestamp are captured once, so the message headers, updater, log row and
        // claim release all carry the same values.
        UserEntity actor = securityService.getCurrentUser();
        Date now = new Date();
        // The source state is read before the machine runs, because persist later overwrites the
        // subject's state.
        S from = binding.getAccessor().getState(subject);

        StateMachine<S, E> machine = binding.getFactory().getStateMachine();
        try {
            // Checked persister exceptions are wrapped as unchecked, so the transactional method
            // fails with a runtime exception and rolls back by default.
            binding.getPersister().restore(machine, subject);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to restore " + binding.getMachineCode() + " machine for subject " + subjectId, e);
        }

        MessageBuilder<E> message = MessageBuilder.withPayload(event)
            .setHeader(StepHeaders.SUBJECT, subject)
            .setHeader(StepHeaders.ACTOR, actor)
            .setHeader(StepHeaders.NOW, now);
        if (payload != null) {
            // Payload entries are set after the three standard headers, so a payload key equal to
            // one of them replaces that header.
            payload.forEach(message::setHeader);
        }

        // The result is false when no transition from the restored state accepts the event.
        boolean accepted = machine.sendEvent(message.build());

        // An action may leave a runtime error in the stepError extended-state variable; rethrow it.
        Object error = machine.getExtendedState().getVariables().get(StepHeaders.ERROR);
        // The error variable is checked before the accepted flag, so a failing action surfaces as
        // its own exception rather than as the generic not-allowed message; values that are not
        // RuntimeExceptions are ignored.
        if (error instanceof RuntimeException re) {
            throw re;
        }
        if (!accepted) {
            // With the default rollback rules this unchecked exception undoes the transaction, so
            // a rejected event leaves nothing changed.
            throw new IllegalStateException(binding.labelOf(subject) + " is in state " + from + " — " + event + " is not allowed");
        }

        try {
            // Persist must run before the state is read again, because the accessor reads the new
            // state from the subject.
            binding.getPersister().persist(machine, subject);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to persist " + binding.getMachineCode() + " machine for subject " + subjectId, e);
        }
        binding.getUpdater().accept(subject, actor);

        S to = binding.getAccessor().getState(subject);
        appendLog(binding, subject, event, from, to, actor, now, payload);
        // A claim taken in the old state is closed by the transition, with the acting user and the
        // same timestamp.
        releaseClaim(binding.getMachineCode(), subject.getId(), actor, now);

        LOG.info("{} {}: {} -> {} via {}", binding.getMachineCode(), subjectId, from, to, event);
        // Publishing comes last, after the log row and claim release have been written.
        publishChange(subject, from, to);
        return subject;
    }

    /** {@inheritDoc} */
    @Override
    @Transactional(readOnly = true)
    public <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> List<E> availableEvents(StepMachineBinding<T, S, E> binding,
        Long subjectId) {
        T subject = binding.getLoader().apply(subjectId);
        Assert.notNull(subject, "Unknown " + binding.getMachineCode() + " subject: " + subjectId);
        // The state comes from the subject as stored; the machine is not restored.
        S state = binding.getAccessor().getState(subject);

        StateMachine<S, E> machine = binding.getFactory().getStateMachine();
        // Keeps transitions whose source is the current state, drops those without a trigger or
        // trigger event, and removes duplicates. Guards are not evaluated, so a listed event can
        // still be rejected by sendEvent.
        return machine.getTransitions().stream()
            .filter(t -> t.getSource() != null && t.getSource().getId() == state)
            .map(Transition::getTrigger)
            .filter(Objects::nonNull)
            .map(trigger -> trigger.getEvent())
            .filter(Objects::nonNull)
            .distinct()
            .toList();
    }

    private <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> void appendLog(StepMachineBinding<T, S, E> binding,
        T subject, E event,
        S from, S to, UserEntity actor, Date now, Map<String, Object> payload) {
        StepTransitionLogEntity log = new StepTransitionLogEntity();
        log.setMachineCode(binding.getMachineCode());
        log.setSubjectId(subject.getId());
        log.setEvent(event.name());
        // States are stored as enum ordinals, so reordering a state enum changes the meaning of
        // existing log rows.
        log.setFromState(from.ordinal());
        log.setToState(to.ordinal());
        // A null actor is logged with a null actor id.
        log.setActorId(actor != null ? actor.getId() : null);
        log.setTransitionDate(now);
        log.setDetail(flatten(payload));
        logDao.save(log, actor);
    }

    private void releaseClaim(String machineCode, Long subjectId, UserEntity actor, Date now) {
        StepTaskClaimEntity claim = claimDao.findActive(machineCode, subjectId);
        if (claim != null) {
            claim.setReleasedDate(now);
            claimDao.update(claim, actor);
        }
    }

    private String flatten(Map<String, Object> payload) {
        // A null or empty payload gives a null detail.
        if (payload == null || payload.isEmpty()) {
            return null;
        }

        // Null values are skipped and pairs joined in the map's iteration order, e.g. {note=ok,
        // ref=null, qty=5} becomes "note=ok; qty=5".
        String detail = payload.entrySet().stream()
            .filter(e -> e.getValue() != null)
            .map(e -> e.getKey() + "=" + e.getValue())
            .collect(Collectors.joining("; "));
        // The detail is cut to its first 4000 characters.
        return detail.length() > 4000 ? detail.substring(0, 4000) : detail;
    }

    private void publishChange(Object subject, Enum<?> from, Enum<?> to) {
        // Subjects that are not StepObjectSpec raise no event.
        if (subject instanceof StepObjectSpec spec) {
            publisher.publishEvent(new StepChangeEvent(spec, from, to));
        }
    }
}
