/*
 * Spring State Machine factory for the example subject. All four states are registered, with DRAFT
 * as initial. SUBMIT leads to SUBMITTED, and from there APPROVE or REJECT ends the flow.
 */
package my.com.calvono.rebana.example;

import java.util.EnumSet;

import my.com.calvono.rebana.step.business.statemachine.StepMachineConfigurerSupport;

import org.springframework.context.annotation.Configuration;
import org.springframework.statemachine.config.EnableStateMachineFactory;
import org.springframework.statemachine.config.builders.StateMachineStateConfigurer;
import org.springframework.statemachine.config.builders.StateMachineTransitionConfigurer;

/**
 * The example step machine: DRAFT --SUBMIT--> SUBMITTED, then APPROVE or REJECT.
 */
@Configuration
@EnableStateMachineFactory(name = ExampleStepMachineConfig.FACTORY)
public class ExampleStepMachineConfig extends StepMachineConfigurerSupport<ExampleStepState, ExampleStepEvent> {

    /**
     * Bean name of the factory. ExampleStepConfig and ExampleStepService inject it by this
     * qualifier.
     */
    public static final String FACTORY = "exampleStepMachineFactory";

    @Override
    public void configure(StateMachineStateConfigurer<ExampleStepState, ExampleStepEvent> states) throws Exception {
        // EnumSet.allOf registers every enum value, including the two end states, which have no
        // outgoing transitions.
        states.withStates().initial(ExampleStepState.DRAFT).states(EnumSet.allOf(ExampleStepState.class));
    }

    @Override
    public void configure(StateMachineTransitionConfigurer<ExampleStepState, ExampleStepEvent> transitions) throws Exception {
        // Only SUBMIT runs an action, the submit stamping. An event with no transition from the
        // current state, such as APPROVE while in DRAFT, matches none of these three.
        transitions.withExternal()
                .source(ExampleStepState.DRAFT).target(ExampleStepState.SUBMITTED).event(ExampleStepEvent.SUBMIT)
                .action(new ExampleStepSubmitAction())
                .and().withExternal()
                .source(ExampleStepState.SUBMITTED).target(ExampleStepState.APPROVED).event(ExampleStepEvent.APPROVE)
                .and().withExternal()
                .source(ExampleStepState.SUBMITTED).target(ExampleStepState.REJECTED).event(ExampleStepEvent.REJECT);
    }
}
