package my.com.calvono.rebana.example;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.Metadata;
import my.com.calvono.rebana.core.domain.StepObjectSpec;

/**
 * The host's sample step subject: a request that is submitted, then approved or rejected.
 */
@Getter
@Setter
@Entity(name = "ExampleStep")
@Table(name = "EXAMPLE_STEP")
public class ExampleStepEntity implements StepObjectSpec<ExampleStepState, ExampleStepData> {

    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_EXAMPLE_STEP")
    @SequenceGenerator(name = "SQ_EXAMPLE_STEP", sequenceName = "SQ_EXAMPLE_STEP", allocationSize = 1)
    private Long id;

    /**
     * Required by the submit action and shown as the subject's label.
     */
    @Column(name = "TITLE")
    private String title;

    /** Stamped by the submit action from the acting user. */
    @Column(name = "SUBMITTER_ID")
    private Long submitterId;

    /** Stamped by the submit action from the transition time. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "SUBMITTED_DATE")
    private Date submittedDate;

    /**
     * Initialised so a new subject is in DRAFT before its first save.
     */
    @Embedded
    private ExampleStepData stepData = new ExampleStepData();

    @Embedded
    private Metadata metadata;
}
