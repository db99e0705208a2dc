/*
 * Spring application event carrying an entity with the state it moved from and the state it moved
 * to; the entity is also the event source. S is an enum of states, so listeners can switch on
 * either value.
 */
package my.com.calvono.rebana.core.api;

import my.com.calvono.rebana.core.domain.StepDataSpec;
import my.com.calvono.rebana.core.domain.StepObjectSpec;

import org.springframework.context.ApplicationEvent;

public class StepChangeEvent<S extends Enum<S>, T extends StepObjectSpec<S, ? extends StepDataSpec<S>>>
        extends ApplicationEvent {

    private final T entity;
    private final S fromState;
    private final S toState;

    public StepChangeEvent(T entity, S fromState, S toState) {
        super(entity);
        this.entity = entity;
        this.fromState = fromState;
        this.toState = toState;
    }

    public T getEntity() {
        return entity;
    }

    public S getFromState() {
        return fromState;
    }

    public S getToState() {
        return toState;
    }
}
