/*
 * Embeddable step data of the example subject, holding its machine state.
 */
package my.com.calvono.rebana.example;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.StepDataSpec;

/**
 * The step data of the example subject: its state, by ordinal.
 */
@Embeddable
@Getter
@Setter
public class ExampleStepData implements StepDataSpec<ExampleStepState> {

    /**
     * Stored as a smallint ordinal, so DRAFT is 0 and REJECTED is 3. It defaults to DRAFT, the
     * machine's initial state, for new subjects.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "STEP_STATE", columnDefinition = "smallint", nullable = false)
    private ExampleStepState state = ExampleStepState.DRAFT;
}
