/*
 * Contract for handling a flow object together with a context map, producing a string result.
 */
package my.com.calvono.rebana.workflow.business.integration.registry;

import java.util.Map;

import my.com.calvono.rebana.core.domain.FlowObject;

public interface DocumentHandler<T extends FlowObject> {

    String process(T entity, Map<String, Object> context);
}
