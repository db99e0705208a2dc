/*
 * Checks StepMachineGraphAssert against the example machine's factory. A contract that lists DRAFT
 * to SUBMITTED and both edges out of SUBMITTED passes verify. Adding an edge the machine lacks, or
 * leaving out one it has, fails with an AssertionError whose message points at the problem.
 * graph() builds the two SUBMITTED edges that the cases share, and each case adds to them.
 */
package my.com.calvono.rebana.step.test;

import static my.com.calvono.rebana.example.ExampleStepEvent.APPROVE;
import static my.com.calvono.rebana.example.ExampleStepEvent.REJECT;
import static my.com.calvono.rebana.example.ExampleStepEvent.SUBMIT;
import static my.com.calvono.rebana.example.ExampleStepState.APPROVED;
import static my.com.calvono.rebana.example.ExampleStepState.DRAFT;
import static my.com.calvono.rebana.example.ExampleStepState.REJECTED;
import static my.com.calvono.rebana.example.ExampleStepState.SUBMITTED;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.example.ExampleStepEntity;
import my.com.calvono.rebana.example.ExampleStepEvent;
import my.com.calvono.rebana.example.ExampleStepState;
import my.com.calvono.rebana.step.domain.StepHeaders;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.statemachine.config.StateMachineFactory;

class StepMachineGraphAssertTest extends ExampleHostTest {

    @Autowired
    StateMachineFactory<ExampleStepState, ExampleStepEvent> factory;

    @Test
    void verifiesDeclaredEdgesAndRefusesOthers() {
        // The submit action reads its subject from the headers.
        ExampleStepEntity subject = new ExampleStepEntity();
        // The title is set because the submit action refuses a subject without one.
        subject.setTitle("leave");
        Map<String, Object> headers = Map.of(StepHeaders.SUBJECT, subject);

        // This contract lists all three edges, so verification passes.
        graph().expect(DRAFT, SUBMIT, SUBMITTED, headers).verify();

        // An edge the machine does not have.
        assertThatThrownBy(() -> graph().expect(DRAFT, SUBMIT, SUBMITTED, headers).expect(DRAFT, APPROVE, APPROVED).verify())
                .isInstanceOf(AssertionError.class).hasMessageContaining("landed on DRAFT");
        // An edge the machine has but the contract leaves out.
        assertThatThrownBy(() -> StepMachineGraphAssert.of(factory, ExampleStepState.class, ExampleStepEvent.class)
                .expect(DRAFT, SUBMIT, SUBMITTED, headers).expect(SUBMITTED, APPROVE, APPROVED).verify())
                .isInstanceOf(AssertionError.class).hasMessageContaining("(SUBMITTED, REJECT)");
    }

    /**
     * A new builder on each call keeps one case's expectations out of the next.
     */
    private StepMachineGraphAssert<ExampleStepState, ExampleStepEvent> graph() {
        return StepMachineGraphAssert.of(factory, ExampleStepState.class, ExampleStepEvent.class)
                .expect(SUBMITTED, APPROVE, APPROVED)
                .expect(SUBMITTED, REJECT, REJECTED);
    }
}
