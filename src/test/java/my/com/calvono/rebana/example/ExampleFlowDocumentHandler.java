package my.com.calvono.rebana.example;

import java.util.Map;

import my.com.calvono.rebana.workflow.business.integration.registry.DocumentHandler;

import org.springframework.stereotype.Component;

/**
 * The host's handler for its flow document: answers with the document's reference and the
 * context's action.
 */
@Component
public class ExampleFlowDocumentHandler implements DocumentHandler<ExampleFlowDocument> {

    @Override
    public String process(ExampleFlowDocument entity, Map<String, Object> context) {
        // A missing "action" gives "null:" before the reference, and a null reference gives a
        // trailing "null".
        return context.get("action") + ":" + entity.getReferenceNo();
    }
}
