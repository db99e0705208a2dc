package my.com.calvono.rebana.core.business.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import my.com.calvono.rebana.core.api.StepChangeEvent;
import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.example.ExampleStepEntity;
import my.com.calvono.rebana.example.ExampleStepEvent;
import my.com.calvono.rebana.example.ExampleStepService;
import my.com.calvono.rebana.example.ExampleStepState;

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

    @Test
    void sendEventMovesTheEntityAndPublishes() {
        ExampleStepEntity entity = new ExampleStepEntity();
        entity.setId(System.nanoTime());
        entity.getStepData().setState(ExampleStepState.SUBMITTED);

        service.sendEvent(entity, ExampleStepEvent.APPROVE);

        assertThat(entity.getState()).isEqualTo(ExampleStepState.APPROVED);
        assertThat(events.stream(StepChangeEvent.class)).singleElement().satisfies(e -> {
            assertThat(e.getEntity()).isSameAs(entity);
            assertThat(e.getFromState()).isEqualTo(ExampleStepState.SUBMITTED);
            assertThat(e.getToState()).isEqualTo(ExampleStepState.APPROVED);
        });
        assertThatThrownBy(() -> service.sendEvent(entity, ExampleStepEvent.REJECT))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("rejected");
        assertThat(entity.getState()).isEqualTo(ExampleStepState.APPROVED);
    }
}
