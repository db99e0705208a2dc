package my.com.calvono.rebana.workflow.business.integration.registry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.core.domain.FlowObject;

import org.hibernate.Hibernate;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Dispatches a flow object to the DocumentHandler bean declared for its class. Named so BPMN
 * expressions can call ${documentHandlerRegistry.process(entity, context)}.
 */
@Component("documentHandlerRegistry")
public class DocumentHandlerRegistry {

    private final Map<Class<?>, DocumentHandler<?>> handlers = new HashMap<>();

    /**
     * Each handler is keyed by the type argument it declares for DocumentHandler; with two
     * handlers for one type, the later bean wins.
     */
    public DocumentHandlerRegistry(List<DocumentHandler<?>> handlers) {
        for (DocumentHandler<?> handler : handlers) {
            // getUserClass strips a Spring-generated subclass so the type argument is read from
            // the declared handler. A handler declared as DocumentHandler<Order> is keyed by
            // Order.
            Class<?> type = ResolvableType.forClass(DocumentHandler.class, ClassUtils.getUserClass(handler))
                    .resolveGeneric(0);
            this.handlers.put(type, handler);
        }
    }

    /**
     * Looks up by the entity's own class: Hibernate.getClass unwraps a lazy proxy, which
     * ClassUtils.getUserClass does not recognise. Fails when no handler is declared for it.
     */
    @SuppressWarnings("unchecked")
    public String process(FlowObject entity, Map<String, Object> context) {
        Class<?> type = Hibernate.getClass(entity);
        // The lookup is by exact class. A subclass of a handled class finds no handler.
        DocumentHandler<FlowObject> handler = (DocumentHandler<FlowObject>) handlers.get(type);
        if (handler == null) {
            throw new IllegalStateException("No DocumentHandler for " + type.getName());
        }
        return handler.process(entity, context);
    }
}
