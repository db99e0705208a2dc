/*
 * Base Spring application event whose source is a MetaObject; subclasses supply an annotation text
 * that listeners log with it.
 */
package my.com.calvono.rebana.core.business.event;

import my.com.calvono.rebana.core.domain.MetaObject;

import org.springframework.context.ApplicationEvent;

public abstract class BusinessEvent extends ApplicationEvent {

    public BusinessEvent(Object source) {
        super(source);
    }

    protected abstract String getAnnotation();

    /**
     * Throws ClassCastException if the event was built with a source that is not a MetaObject.
     */
    protected MetaObject getMetaObject() {
        return (MetaObject) getSource();
    }
}
