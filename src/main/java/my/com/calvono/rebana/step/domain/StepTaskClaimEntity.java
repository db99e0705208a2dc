package my.com.calvono.rebana.step.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The claim of one workflow subject in one state by a user: {@code CNG_STEP_CLAIM}. A claim records who
 * picked the subject up and when, and when it was released.
 *
 * <p>Scoped per {@code (machineCode, subjectId, state)}. The subject is referenced by its plain id (not a
 * JPA relation) so the table stays workflow-agnostic.
 */
@Getter
@Setter
@Entity(name = "StepTaskClaim")
@Table(name = "CNG_STEP_CLAIM")
public class StepTaskClaimEntity implements MetaObject {

    /** Generated surrogate id. */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_STEP_CLAIM")
    @SequenceGenerator(name = "SQ_CNG_STEP_CLAIM", sequenceName = "SQ_CNG_STEP_CLAIM", allocationSize = 1)
    private Long id;

    /** The workflow's configured machine-code. */
    @NotNull
    @Column(name = "MACHINE_CODE", length = 64, nullable = false)
    private String machineCode;

    /** The claimed subject's id (a plain id, not a relation). */
    @NotNull
    @Column(name = "SUBJECT_ID", nullable = false)
    private Long subjectId;

    /** The ordinal state the subject was claimed in. */
    @NotNull
    @JdbcTypeCode(SqlTypes.SMALLINT)
    @Column(name = "STATE", columnDefinition = "smallint", nullable = false)
    private Integer state;

    /** The user that holds the claim. */
    @NotNull
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "CLAIMANT_ID", nullable = false, foreignKey = @ForeignKey(name = "FK_CNG_STEP_CLAIM_01"))
    private UserEntity claimant;

    /** When the claim was made. */
    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CLAIM_DATE", nullable = false)
    private Date claimDate;

    /** When the claim was released, or {@code null} while it is live. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "RELEASED_DATE")
    private Date releasedDate;

    /** The standard embedded metadata stamp. */
    @Embedded
    private Metadata metadata;
}
