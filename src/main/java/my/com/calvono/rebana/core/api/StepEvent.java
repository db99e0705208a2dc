/*
 * Application event for a StepObject changing state, carrying the entity, which is also the event
 * source, and its previous and new StepState. Unlike StepChangeEvent it is not generic in the
 * state type.
 */
package my.com.calvono.rebana.core.api;

import my.com.calvono.rebana.core.domain.StepObject;
import my.com.calvono.rebana.core.domain.StepState;

import org.springframework.context.ApplicationEvent;

public class StepEvent<T extends StepObject> extends ApplicationEvent {

    private final T entity;
    private final StepState previousState;
    private final StepState newState;

    public StepEvent(T entity, StepState previousState, StepState newState) {
        super(entity);
        this.entity = entity;
        this.previousState = previousState;
        this.newState = newState;
    }

    public T getEntity() {
        return entity;
    }

    public StepState getPreviousState() {
        return previousState;
    }

    public StepState getNewState() {
        return newState;
    }
}
