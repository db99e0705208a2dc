package my.com.calvono.rebana.step.business.service;

import java.util.List;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.step.domain.StepMachineBinding;
import my.com.calvono.rebana.step.domain.StepTransitionLogEntity;

/**
 * Read-side helpers for step state machine subjects — available events and the transition audit trail.
 */
public interface StepMachineQueryService {

    /**
     * Returns the events that can be fired from the subject's current state.
     *
     * @param binding   the machine binding
     * @param subjectId id of the subject
     * @param <T>       the subject entity type
     * @param <S>       the machine state enum
     * @param <E>       the machine event enum
     * @return the applicable event names
     */
    <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> List<String> availableEvents(StepMachineBinding<T, S, E> binding,
        Long subjectId);

    /**
     * Returns the transition history of a subject.
     *
     * @param machineCode the machine type
     * @param subjectId   id of the subject
     * @return the transition log entries
     */
    List<StepTransitionLogEntity> findTransitions(String machineCode, Long subjectId);
}
