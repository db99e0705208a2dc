package my.com.calvono.rebana.step.business.statemachine;

import java.util.Date;

import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.step.domain.StepHeaders;

import org.springframework.statemachine.StateContext;
import org.springframework.statemachine.action.Action;

/**
 * Convenience base for {@link org.springframework.statemachine.action.Action State Machine actions}.
 * {@link #execute} wraps the concrete action and, when it fails, records the error in the
 * {@code stepError} extended-state variable:
 * <ul>
 *   <li>the action runs and does its work,</li>
 *   <li>on a thrown exception the error is recorded and re-thrown; a checked exception is
 *       wrapped in a {@link RuntimeException} first.</li>
 * </ul>
 * Subclasses implement {@link #doExecute(StateContext)} (which may throw) instead of {@code execute}.
 *
 * @param <T> the step subject type
 * @param <S> the state machine state enum
 * @param <E> the state machine event enum
 */
public abstract class StepActionSupport<T, S extends Enum<S>, E extends Enum<E>> implements Action<S, E> {

    /** Runs the action and records a failure into {@code stepError}; see class doc. */
    @Override
    public final void execute(StateContext<S, E> context) {
        try {
            doExecute(context);
        } catch (RuntimeException e) {
            // re-thrown after recording so the error stays visible in the extended state
            context.getExtendedState().getVariables().put(StepHeaders.ERROR, e);
            // Re-throwing lets the state machine treat the transition as failed; recording alone
            // would hide the error from the caller.
            throw e;
        } catch (Exception e) {
            // Checked exceptions cannot pass through Action.execute, so they are wrapped;
            // stepError then holds the wrapper, with the original as its cause.
            RuntimeException wrapped = new RuntimeException(e);
            context.getExtendedState().getVariables().put(StepHeaders.ERROR, wrapped);
            throw wrapped;
        }
    }

    /**
     * Executes the action logic. A checked {@link Exception} thrown here is wrapped and recorded by
     * {@link #execute}. Return normally for success.
     *
     * @throws Exception a failure captured by {@link #execute} and re-thrown
     */
    protected abstract void doExecute(StateContext<S, E> context) throws Exception;

    /** The step subject carried in the transition headers. */
    @SuppressWarnings("unchecked")
    protected T subject(StateContext<S, E> context) {
        // The unchecked cast is not verified here; a header of a different type fails with
        // ClassCastException where the value is used.
        return StepHeaders.subject(context);
    }

    /** The acting user carried in the transition headers. */
    protected UserEntity actor(StateContext<S, E> context) {
        return StepHeaders.actor(context);
    }

    /** The "now" timestamp carried in the transition headers. */
    protected Date now(StateContext<S, E> context) {
        return StepHeaders.now(context);
    }

    /** A string header for this transition. */
    protected String string(StateContext<S, E> context, String key) {
        return StepHeaders.string(context, key);
    }

    /** Any header for this transition. */
    @SuppressWarnings("unchecked")
    protected <V> V header(StateContext<S, E> context, String key) {
        // V is inferred from the call site, so a wrong type surfaces as ClassCastException at the
        // caller.
        return StepHeaders.header(context, key);
    }
}
