package my.com.calvono.rebana.workflow.domain.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;
import my.com.calvono.rebana.identity.domain.model.PrincipalEntity;

/**
 * One candidate of a router, resolved either from a principal or from a SpEL expression.
 */
@Entity(name = "CngFlowRouterCandidate")
@Table(name = "CNG_FLOW_ROTR_CNDT")
public class FlowRouterCandidateEntity implements MetaObject {
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_FLOW_ROTR_CNDT")
    @SequenceGenerator(name = "SQ_CNG_FLOW_ROTR_CNDT", sequenceName = "SQ_CNG_FLOW_ROTR_CNDT", allocationSize = 1)
    @Getter
    @Setter
    private Long id;

    /**
     * Required owner; the router's candidate list maps back through this field, so both sides must
     * agree.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ROUTER_ID", nullable = false,
            foreignKey = @ForeignKey(name = "FK_CNG_FLOW_ROTR_CNDT_01"))
    @NotNull
    @Getter
    @Setter
    private FlowRouterEntity router;

    /**
     * Saved as the enum position, so inserting or reordering constants in the enum reinterprets
     * stored rows. New rows default to a principal candidate.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "CANDIDATE_TYPE", nullable = false)
    @NotNull
    @Getter
    @Setter
    private CandidateType candidateType = CandidateType.PRINCIPAL;

    /**
     * Nullable at the column level; nothing here ties it to the candidate type, so a row can hold
     * both or neither value. A request body names it by id, as read back in the candidate's view.
     */
    @JsonDeserialize(using = CandidatePrincipalDeserializer.class)
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "PRINCIPAL_ID",
            foreignKey = @ForeignKey(name = "FK_CNG_FLOW_ROTR_CNDT_02"))
    @Getter
    @Setter
    private PrincipalEntity principal;

    /**
     * Read back as spelExpr in the candidate's view, so a body may send it under that name too.
     */
    @JsonAlias("spelExpr")
    @Column(name = "EXPRESSION_SPEL", length = 2000)
    @Getter
    @Setter
    private String expressionSpel;

    /**
     * Up to 2000 characters, like the expression column.
     */
    @Column(name = "CONDITION_SPEL", length = 2000)
    @Getter
    @Setter
    private String conditionSpel;

    /**
     * Sort key for the router's candidate list, lowest first; duplicates are allowed and leave
     * their relative order unspecified.
     */
    @Column(name = "ORDINAL", nullable = false)
    @Getter
    @Setter
    private Integer ordinal = 0;

    @Embedded
    @Getter
    @Setter
    private Metadata metadata;
}
