package my.com.calvono.rebana.step.domain;

import java.util.function.BiConsumer;
import java.util.function.Function;

import my.com.calvono.rebana.core.domain.StepDataSpec;
import my.com.calvono.rebana.core.domain.StepObjectSpec;

/**
 * Reads and writes a workflow subject's current state, so the engine can persist a per-instance machine
 * without knowing the subject's concrete type.
 *
 * <p>A subject that implements {@link StepObjectSpec} binds with {@link #stepData()}, which reads the
 * state from the subject and writes it to its step-data. A workflow whose state lives elsewhere can
 * supply an arbitrary accessor via {@link #of(Function, BiConsumer)}.
 */
public interface StepSubjectAccessor<T, S extends Enum<S>> {

    /** Reads the subject's current state. */
    S getState(T subject);

    /** Writes the subject's state. */
    void setState(T subject, S state);

    /**
     * The standard accessor for a {@link StepObjectSpec} subject: reads its state and writes the state
     * onto its step-data.
     */
    static <T extends StepObjectSpec<S, ? extends StepDataSpec<S>>, S extends Enum<S>> StepSubjectAccessor<T, S> stepData() {
        return new StepSubjectAccessor<T, S>() {

            @Override
            public S getState(T subject) {
                // The read goes to the subject itself, not to its step-data; the two reads differ
                // unless the subject derives its state from the step-data.
                return subject.getState();
            }

            @Override
            public void setState(T subject, S state) {
                // The write goes to the step-data rather than the subject, so getStepData must
                // return non-null or this throws NullPointerException.
                subject.getStepData().setState(state);
            }
        };
    }

    /**
     * Builds an accessor from an arbitrary state getter/setter pair.
     *
     * @param getter reads the state from the subject
     * @param setter writes the state onto the subject
     */
    static <T, S extends Enum<S>> StepSubjectAccessor<T, S> of(Function<T, S> getter, BiConsumer<T, S> setter) {
        return new StepSubjectAccessor<T, S>() {

            @Override
            public S getState(T subject) {
                // The getter and setter are called as given, with no null check at construction; a
                // null function fails only on first use.
                return getter.apply(subject);
            }

            @Override
            public void setState(T subject, S state) {
                setter.accept(subject, state);
            }
        };
    }
}
