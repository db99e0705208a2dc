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
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One row of the step router: a machine state enabled for one principal.
 *
 * <p>The {@link #machineCode} is the workflow's configured machine-code — a plain string so this entity
 * stays workflow-agnostic. The {@link #state} is the workflow-neutral ordinal, persisted as a smallint.
 * The triple {@code (machineCode, state, principal)} is unique.
 */
@Getter
@Setter
@Entity(name = "StepRouter")
@Table(name = "CNG_STEP_ROTR",
       uniqueConstraints = {@UniqueConstraint(name = "UQ_CNG_STEP_ROTR",
                                               columnNames = {"MACHINE_CODE", "STATE", "PRINCIPAL_ID"})})
public class StepRouterEntity implements MetaObject {

    /** Generated surrogate id. */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_STEP_ROTR")
    @SequenceGenerator(name = "SQ_CNG_STEP_ROTR", sequenceName = "SQ_CNG_STEP_ROTR", allocationSize = 1)
    private Long id;

    /** The workflow's configured machine-code. */
    @NotNull
    @Column(name = "MACHINE_CODE", length = 64, nullable = false)
    private String machineCode;

    /** The ordinal state — workflow-neutral; decoded by the workflow's own enum. */
    @NotNull
    @JdbcTypeCode(SqlTypes.SMALLINT)
    @Column(name = "STATE", columnDefinition = "smallint", nullable = false)
    private Integer state;

    /** A display label for the state. Nullable. */
    @Column(name = "STATE_LABEL", length = 64)
    private String stateLabel;

    /** The principal this router state is enabled for. */
    @NotNull
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PRINCIPAL_ID", nullable = false, foreignKey = @ForeignKey(name = "FK_CNG_STEP_ROTR_01"))
    private PrincipalEntity principal;

    /** Whether this state is currently enabled for the principal. */
    @Column(name = "ENABLED", nullable = false)
    private boolean enabled = true;

    /** Ordering of router states. */
    @Column(name = "ORDINAL", nullable = false)
    private Integer ordinal = 0;

    /** The standard embedded metadata stamp. */
    @Embedded
    private Metadata metadata;
}
