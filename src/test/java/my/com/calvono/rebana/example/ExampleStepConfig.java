/*
 * Registers the example machine as a StepMachineBinding under one code. The binding loads and
 * updates subjects through ExampleStepDao and reads their state from the embedded step data.
 */
package my.com.calvono.rebana.example;

import my.com.calvono.rebana.step.domain.StepMachineBinding;
import my.com.calvono.rebana.step.domain.StepSubjectAccessor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.statemachine.config.StateMachineFactory;

/**
 * Binds the example machine to its subjects for the step executor and query service.
 */
@Configuration
public class ExampleStepConfig {

    /**
     * ExampleStepTaskSource.machineCode returns this same code, which ties inbox tasks to this
     * binding.
     */
    public static final String MACHINE_CODE = "example-step";

    @Bean
    public StepMachineBinding<ExampleStepEntity, ExampleStepState, ExampleStepEvent> exampleStepBinding(
            @Qualifier(ExampleStepMachineConfig.FACTORY) StateMachineFactory<ExampleStepState, ExampleStepEvent> factory,
            ExampleStepDao dao) {
        // Subjects load by id and save through the DAO's update. Their state is read through
        // stepData(), and the title serves as the subject's label.
        return StepMachineBinding.<ExampleStepEntity, ExampleStepState, ExampleStepEvent>of(MACHINE_CODE, factory)
                .loader(dao::findById)
                .updater(dao::update)
                .accessor(StepSubjectAccessor.stepData())
                .label(ExampleStepEntity::getTitle)
                .build();
    }
}
