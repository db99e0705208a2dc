/*
 * Runs the example step machine inside the host context while recording the application events it
 * publishes. One test moves an entity from DRAFT to SUBMITTED with SUBMIT. It checks the
 * transition's action on the entity and a single StepChangeEvent, then shows that a repeated
 * SUBMIT is refused. The other test shows that a failing transition leaves the state and date
 * unchanged and publishes nothing.
 */
package my.com.calvono.rebana.core.business.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import my.com.calvono.rebana.core.api.StepChangeEvent;
import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.example.ExampleStepEntity;
import my.com.calvono.rebana.example.ExampleStepEvent;
import my.com.calvono.rebana.example.ExampleStepService;
import my.com.calvono.rebana.example.ExampleStepState;
import my.com.calvono.rebana.helper.IdentityServiceHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

@RecordApplicationEvents
class StepMachineServiceSupportTest extends ExampleHostTest {

    @Autowired
    ExampleStepService service;
    @Autowired
    ApplicationEvents events;
    @Autowired
    IdentityServiceHelper helper;

    @AfterEach
    void logout() {
        // Clears the login after each test so that the user logged in by one test is never present
        // in the next.
        helper.logout();
    }

    @Test
    void sendEventRunsTheTransitionsActionAndPublishes() {
        // The logged-in user becomes the submitter; the assertion on submitterId below depends on
        // this login.
        helper.loginAs("admin");
        ExampleStepEntity entity = subject("Leave");

        service.sendEvent(entity, ExampleStepEvent.SUBMIT);

        assertThat(entity.getState()).isEqualTo(ExampleStepState.SUBMITTED);
        assertThat(entity.getSubmittedDate()).isNotNull();
        assertThat(entity.getSubmitterId()).isEqualTo(helper.findUser("admin").getId());
        assertThat(events.stream(StepChangeEvent.class)).singleElement().satisfies(e -> {
            assertThat(e.getEntity()).isSameAs(entity);
            assertThat(e.getFromState()).isEqualTo(ExampleStepState.DRAFT);
            assertThat(e.getToState()).isEqualTo(ExampleStepState.SUBMITTED);
        });
        // SUBMITTED has no SUBMIT transition, so the second send throws with a message containing
        // "rejected", and the state check that follows shows nothing moved.
        assertThatThrownBy(() -> service.sendEvent(entity, ExampleStepEvent.SUBMIT))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("rejected");
        assertThat(entity.getState()).isEqualTo(ExampleStepState.SUBMITTED);
    }

    @Test
    void anUntitledSubjectStaysInDraft() {
        ExampleStepEntity entity = subject(null);

        // A null title makes the send fail. The checks below show that the state, the submitted
        // date and the event list are all left as they were.
        assertThatThrownBy(() -> service.sendEvent(entity, ExampleStepEvent.SUBMIT)).isInstanceOf(RuntimeException.class);

        assertThat(entity.getState()).isEqualTo(ExampleStepState.DRAFT);
        assertThat(entity.getSubmittedDate()).isNull();
        assertThat(events.stream(StepChangeEvent.class)).isEmpty();
    }

    private static ExampleStepEntity subject(String title) {
        ExampleStepEntity entity = new ExampleStepEntity();
        // nanoTime gives each test entity a distinct id within the run.
        entity.setId(System.nanoTime());
        entity.setTitle(title);
        return entity;
    }
}
