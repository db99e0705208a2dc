/*
 * Checks that DocumentHandlerRegistry picks the handler by the class of the entity it is given. A
 * persisted ExampleFlowDocument is processed both as itself and as a lazy reference, and both runs
 * give "action:referenceNo". An anonymous subclass, which has no handler, makes the registry throw
 * IllegalStateException.
 */
package my.com.calvono.rebana.workflow.business.integration.registry;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleFlowDocument;
import my.com.calvono.rebana.example.ExampleHostTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

class DocumentHandlerRegistryTest extends ExampleHostTest {

    @Autowired
    private DocumentHandlerRegistry registry;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The host's handler runs for its document, also when the document is a lazy proxy; a flow
     * object of a class with no handler is refused.
     */
    @Test
    void runsTheHandlerDeclaredForTheEntitysClass() {
        ExampleFlowDocument document = new ExampleFlowDocument();
        document.setReferenceNo(unique("REF"));
        // Persisted in its own transaction, so the document has an id and a committed row before
        // the reference is loaded.
        transactionTemplate.executeWithoutResult(status -> entityManager.persist(document));

        // The handler answers with the action from the map, a colon and the reference number.
        assertThat(registry.process(document, Map.of("action", "approve")))
                .isEqualTo("approve:" + document.getReferenceNo());
        // The lazy reference is made and processed in one transaction, so the proxy can load the
        // row while the handler reads it.
        String fromProxy = transactionTemplate.execute(status -> registry.process(
                entityManager.getReference(ExampleFlowDocument.class, document.getId()), Map.of("action", "check")));
        assertThat(fromProxy).isEqualTo("check:" + document.getReferenceNo());
        // The anonymous subclass is refused, so for ordinary subclasses the lookup does not fall
        // back to the parent class's handler.
        assertThatIllegalStateException().isThrownBy(() -> registry.process(new ExampleFlowDocument() { }, Map.of()))
                .withMessageStartingWith("No DocumentHandler for");
    }
}
