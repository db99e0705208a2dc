/*
 * Step service for example subjects. It wires the named factory, a persister and the event
 * publisher into StepMachineServiceSupport.
 */
package my.com.calvono.rebana.example;

import my.com.calvono.rebana.core.business.service.StepMachineServiceSupport;
import my.com.calvono.rebana.step.business.statemachine.StepMachinePersist;
import my.com.calvono.rebana.step.domain.StepSubjectAccessor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.statemachine.config.StateMachineFactory;
import org.springframework.statemachine.persist.DefaultStateMachinePersister;
import org.springframework.stereotype.Service;

/**
 * The per-entity step service of the example subjects.
 */
@Service
public class ExampleStepService extends StepMachineServiceSupport<ExampleStepState, ExampleStepEvent, ExampleStepEntity> {

    /**
     * The qualifier picks the example machine's factory out of any others in the context.
     */
    public ExampleStepService(
            @Qualifier(ExampleStepMachineConfig.FACTORY) StateMachineFactory<ExampleStepState, ExampleStepEvent> factory,
            ApplicationEventPublisher publisher) {
        // The persister reads and writes the machine state through stepData(), the same accessor
        // used by the binding in ExampleStepConfig.
        super(factory, new DefaultStateMachinePersister<>(
                new StepMachinePersist<ExampleStepEntity, ExampleStepState, ExampleStepEvent>(StepSubjectAccessor.stepData())),
                publisher);
    }
}
