package my.com.calvono.rebana.core.domain;

/**
 * Read/write access to step-workflow state.
 *
 * <p>This is NOT an entity type.  Spring State Machine entity classes should
 * implement {@code StepObjectSpec<S, SomeDataClass>}, where the data
 * class implements this interface and holds the state.
 *
 * @param <S>  step state enum type
 */
public interface StepDataSpec<S extends Enum<S>> {

    /** Returns the current workflow state. */
    S getState();

    /** Sets the workflow state. */
    void setState(S state);
}
