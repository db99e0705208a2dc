package my.com.calvono.rebana.step.domain;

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

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An audit record of one workflow transition: {@code CNG_STEP_LOG}.
 *
 * <p>Records the machine-code, the subject id (not a JPA relation, keeping the table workflow-agnostic),
 * the event that fired, the from/to ordinal states, the acting user's id, the transition time and an
 * optional free-text detail.
 */
@Getter
@Setter
@Entity(name = "StepTransitionLog")
@Table(name = "CNG_STEP_LOG")
public class StepTransitionLogEntity implements MetaObject {

    /** Generated surrogate id. */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_STEP_LOG")
    @SequenceGenerator(name = "SQ_CNG_STEP_LOG", sequenceName = "SQ_CNG_STEP_LOG", allocationSize = 1)
    private Long id;

    /** The workflow's configured machine-code. */
    @Column(name = "MACHINE_CODE", length = 64, nullable = false)
    private String machineCode;

    /** The subject's id (a plain id, not a relation). */
    @Column(name = "SUBJECT_ID", nullable = false)
    private Long subjectId;

    /** The event that fired. */
    @Column(name = "EVENT_", length = 64, nullable = false)
    private String event;

    /** The source state's ordinal. */
    @JdbcTypeCode(SqlTypes.SMALLINT)
    @Column(name = "FROM_STATE", columnDefinition = "smallint", nullable = false)
    private Integer fromState;

    /** The target state's ordinal. */
    @JdbcTypeCode(SqlTypes.SMALLINT)
    @Column(name = "TO_STATE", columnDefinition = "smallint", nullable = false)
    private Integer toState;

    /** The acting user's id. Nullable. */
    @Column(name = "ACTOR_ID")
    private Long actorId;

    /** When the transition happened. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "TRANSITION_DATE", nullable = false)
    private Date transitionDate;

    /** Free-text transition detail. */
    @Column(name = "DETAIL", length = 4000)
    private String detail;

    /** The standard embedded metadata stamp. */
    @Embedded
    private Metadata metadata;
}
