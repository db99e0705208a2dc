package my.com.calvono.rebana.step.business.service;

import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.step.domain.StepMachineBinding;

/**
 * Runs step state machine events against the persisted state of a subject of any state machine type.
 */
public interface StepMachineExecutor {

    /**
     * Sends an event to the machine instance bound to a subject.
     *
     * @param binding   the machine binding to run against
     * @param subjectId id of the subject
     * @param event     the event to send
     * @param payload   optional payload, recorded on the transition log as {@code detail} and added to the
     *                  event message as headers
     * @param <T>       the subject entity type
     * @param <S>       the machine state enum
     * @param <E>       the machine event enum
     * @return the transitioned subject
     */
    <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> T sendEvent(StepMachineBinding<T, S, E> binding, Long subjectId, E event,
        Map<String, Object> payload);

    /**
     * Returns the events that fire a transition from the subject's current state.
     *
     * @param binding   the machine binding
     * @param subjectId id of the subject
     * @param <T>       the subject entity type
     * @param <S>       the machine state enum
     * @param <E>       the machine event enum
     * @return the applicable events
     */
    <T extends MetaObject, S extends Enum<S>, E extends Enum<E>> List<E> availableEvents(StepMachineBinding<T, S, E> binding, Long subjectId);
}
