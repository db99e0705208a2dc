package my.com.calvono.rebana.step.domain;

import java.util.function.BiConsumer;
import java.util.function.Function;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.step.business.statemachine.StepMachinePersist;

import org.springframework.statemachine.config.StateMachineFactory;
import org.springframework.statemachine.persist.DefaultStateMachinePersister;
import org.springframework.statemachine.persist.StateMachinePersister;
import org.springframework.util.Assert;

/**
 * The definition of one workflow machine: its machine-code, the factory that creates it, and the way it
 * touches its subject.
 *
 * <p>A binding carries everything needed to reload a subject (by id), set its state, save the subject,
 * persist the per-instance machine, and label it on the work-queue:
 * <ul>
 *   <li>{@link #getLoader() loader} — loads the subject by id;</li>
 *   <li>{@link #getUpdater() updater} — saves the subject for a user;</li>
 *   <li>{@link #getAccessor() accessor} — reads/writes the subject's state;</li>
 *   <li>{@link #labelOf(MetaObject) label} — a short label for the subject on the work-queue.</li>
 * </ul>
 *
 * <p>The {@link #getPersister() persister} is derived from the accessor and {@link StepMachinePersist}.
 *
 * @param <T> the workflow subject type
 * @param <S> the machine's state enum
 * @param <E> the machine's event enum
 */
public final class StepMachineBinding<T extends MetaObject, S extends Enum<S>, E extends Enum<E>> {

    private final String machineCode;
    private final StateMachineFactory<S, E> factory;

    private final Function<Long, T> loader;
    private final BiConsumer<T, UserEntity> updater;
    private final StepSubjectAccessor<T, S> accessor;
    private final Function<T, String> label;
    /**
     * Derived in the constructor, never supplied by the builder, so it cannot disagree with the
     * accessor.
     */
    private final StateMachinePersister<S, E, T> persister;

    private StepMachineBinding(String machineCode,
                               StateMachineFactory<S, E> factory,
                               Function<Long, T> loader,
                               BiConsumer<T, UserEntity> updater,
                               StepSubjectAccessor<T, S> accessor,
                               Function<T, String> label) {
        this.machineCode = machineCode;
        this.factory = factory;
        this.loader = loader;
        this.updater = updater;
        this.accessor = accessor;
        this.label = label;
        // The persister is built once from the accessor, so it always writes state through the
        // same accessor the binding exposes.
        this.persister = new DefaultStateMachinePersister<>(new StepMachinePersist<T, S, E>(accessor));
    }

    /**
     * Starts a binding builder for a machine.
     *
     * @param machineCode the configured machine-code of the workflow
     * @param factory the spring-statemachine factory for the machine
     */
    public static <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> Builder<T, S, E> of(
            String machineCode, StateMachineFactory<S, E> factory) {
        return new Builder<>(machineCode, factory);
    }

    public String getMachineCode() {
        return machineCode;
    }

    public StateMachineFactory<S, E> getFactory() {
        return factory;
    }

    public Function<Long, T> getLoader() {
        return loader;
    }

    public BiConsumer<T, UserEntity> getUpdater() {
        return updater;
    }

    public StepSubjectAccessor<T, S> getAccessor() {
        return accessor;
    }

    /** The short label for the subject on the work-queue. */
    public String labelOf(T subject) {
        // Every call applies the label function anew; no label is cached.
        return label.apply(subject);
    }

    public StateMachinePersister<S, E, T> getPersister() {
        return persister;
    }

    public static final class Builder<T extends MetaObject, S extends Enum<S>, E extends Enum<E>> {

        private final String machineCode;
        private final StateMachineFactory<S, E> factory;

        private Function<Long, T> loader;
        private BiConsumer<T, UserEntity> updater;
        private StepSubjectAccessor<T, S> accessor;
        private Function<T, String> label;

        /**
         * The machine-code and factory are fixed at construction; only the subject callbacks are
         * set through the builder.
         */
        private Builder(String machineCode, StateMachineFactory<S, E> factory) {
            this.machineCode = machineCode;
            this.factory = factory;
        }

        /** Loads the subject by id. */
        public Builder<T, S, E> loader(Function<Long, T> loader) {
            this.loader = loader;
            return this;
        }

        /** Saves the subject on behalf of a user. */
        public Builder<T, S, E> updater(BiConsumer<T, UserEntity> updater) {
            this.updater = updater;
            return this;
        }

        public Builder<T, S, E> accessor(StepSubjectAccessor<T, S> accessor) {
            this.accessor = accessor;
            return this;
        }

        /** The short label for a subject on the work-queue. Defaults to the machine code and id. */
        public Builder<T, S, E> label(Function<T, String> label) {
            this.label = label;
            return this;
        }

        /** Builds the binding; {@code loader}, {@code updater}, {@code accessor} are required. */
        public StepMachineBinding<T, S, E> build() {
            // Checks run only at build time; the builder setters accept null, and a later setter
            // call overwrites an earlier one.
            Assert.hasText(machineCode, "machineCode is required");
            Assert.notNull(factory, "factory is required");
            Assert.notNull(loader, "loader is required");
            Assert.notNull(updater, "updater is required");
            Assert.notNull(accessor, "accessor is required");
            // The default label is filled into the builder itself, so a second build call reuses
            // it.
            if (label == null) {
                // With machine-code "leave" and subject id 42, the default label is "leave 42"; a
                // null id gives "leave null".
                label = subject -> machineCode + " " + subject.getId();
            }
            return new StepMachineBinding<>(machineCode, factory, loader, updater, accessor, label);
        }
    }
}
