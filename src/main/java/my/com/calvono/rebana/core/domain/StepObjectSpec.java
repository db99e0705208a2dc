package my.com.calvono.rebana.core.domain;

/**
 * Represents an entity that participates in a Spring State Machine step workflow.
 *
 * <p>Spring State Machine entity classes should implement this interface directly.</p>
 *
 * <h3>Generics</h3>
 * <ul>
 *   <li>{@code S} — step-workflow state enum</li>
 *   <li>{@code D} — data holder that carries the workflow state. Requires {@code D extends StepDataSpec<S>} so
 *       that {@link #getState()} can delegate without a cast</li>
 * </ul>
 *
 * <h3>Accessor protocol</h3>
 * {@code getStepData()} must return the current state data object.
 * {@link #getState()} is a {@code default} implementation that delegates to
 * {@code getStepData().getState()}.
 */
public interface StepObjectSpec<S extends Enum<S>, D extends StepDataSpec<S>>
        extends MetaObject {

    /** Returns the step data holder. */
    D getStepData();

    /**
     * Returns the current workflow state — derived from {@link #getStepData()},
     * or null when there is no step data.
     */
    default S getState() {
        // A null data holder yields a null state, which StepMachineServiceSupport then reports as
        // the from state.
        D d = getStepData();
        return d != null ? d.getState() : null;
    }
}
