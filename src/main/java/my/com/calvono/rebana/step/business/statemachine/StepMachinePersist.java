package my.com.calvono.rebana.step.business.statemachine;

import my.com.calvono.rebana.step.domain.StepSubjectAccessor;

import org.springframework.statemachine.StateMachineContext;
import org.springframework.statemachine.StateMachinePersist;
import org.springframework.statemachine.support.DefaultStateMachineContext;

/**
 * A generic {@link StateMachinePersist} that maps the step state machine to a step subject's lifecycle field
 * via a {@link StepSubjectAccessor}. The machine carries no internal state; the subject does.
 *
 * @param <T> the step subject type
 * @param <S> the state machine state enum
 * @param <E> the state machine event enum
 */
public class StepMachinePersist<T, S extends Enum<S>, E extends Enum<E>> implements StateMachinePersist<S, E, T> {

    private final StepSubjectAccessor<T, S> accessor;

    public StepMachinePersist(StepSubjectAccessor<T, S> accessor) {
        this.accessor = accessor;
    }

    /** Persists the machine's current state onto the subject's lifecycle field. */
    @Override
    public void write(StateMachineContext<S, E> context, T subject) {
        // Only the state is written; extended-state variables, including stepError, are not kept
        // on the subject.
        accessor.setState(subject, context.getState());
    }

    /** Restores the subject's persisted state as the machine context. */
    @Override
    public StateMachineContext<S, E> read(T subject) {
        // The event, headers and extended state are left null, so every restored machine starts
        // with empty extended state and only the subject's lifecycle state.
        return new DefaultStateMachineContext<>(accessor.getState(subject), null, null, null);
    }
}
