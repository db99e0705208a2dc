package my.com.calvono.rebana.step.business.statemachine;

import org.springframework.statemachine.config.EnumStateMachineConfigurerAdapter;
import org.springframework.statemachine.config.builders.StateMachineConfigurationConfigurer;

/**
 * Convenience base for a step state-machine configurer. It disables auto-startup so the machine
 * is only started on demand.
 *
 * @param <S> the state machine state enum
 * @param <E> the state machine event enum
 */
public abstract class StepMachineConfigurerSupport<S extends Enum<S>, E extends Enum<E>>
        extends EnumStateMachineConfigurerAdapter<S, E> {

    /** Keeps the machine shut off until it is started explicitly. */
    @Override
    public void configure(StateMachineConfigurationConfigurer<S, E> config) throws Exception {
        // Without this the machine would start on its own from its initial state before a
        // subject's state is restored into it.
        config.withConfiguration().autoStartup(false);
    }
}
