/*
 * Maps one router row with a required unique code, its flow object class and step, optional
 * process, task and module keys, and a candidate list. The router owns its candidates: every
 * operation cascades to them, and they load eagerly with the router, sorted by ordinal. Each
 * candidate's router field holds the foreign key, so the list and those back-references must be
 * kept in step.
 */
package my.com.calvono.rebana.workflow.domain.model;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@Entity(name = "CngFlowRouter")
@Table(name = "CNG_FLOW_ROTR")
public class FlowRouterEntity implements MetaObject {
    /**
     * Each insert draws one value from the sequence, since allocationSize 1 turns off id batching.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_FLOW_ROTR")
    @SequenceGenerator(name = "SQ_CNG_FLOW_ROTR", sequenceName = "SQ_CNG_FLOW_ROTR", allocationSize = 1)
    @Getter
    @Setter
    private Long id;

    @Column(name = "CODE", unique = true, nullable = false)
    @NotNull
    @Getter
    @Setter
    private String code;

    @Column(name = "DESCRIPTION", length = 1000)
    @Getter
    @Setter
    private String description;

    @Column(name = "FLOW_OBJECT_CLASS", nullable = false)
    @NotNull
    @Getter
    @Setter
    private String flowObjectClass;

    @Column(name = "PROCESS_KEY")
    @Getter
    @Setter
    private String processKey;

    @Column(name = "TASK_KEY")
    @Getter
    @Setter
    private String taskKey;

    /**
     * Stored by constant name, so renaming a step constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "STEP", nullable = false)
    @NotNull
    @Getter
    @Setter
    private FlowRouterStep step;

    @Column(name = "MODULE_CODE")
    @Getter
    @Setter
    private String moduleCode;

    @Column(name = "ASSIGNEE_SPEL", length = 2000)
    @Getter
    @Setter
    private String assigneeSpel;

    /**
     * Primitive with default true, so a new router starts enabled and the value is never null.
     */
    @Column(name = "ENABLED", nullable = false)
    @Getter
    @Setter
    private boolean enabled = true;

    /**
     * The candidate side owns ROUTER_ID, so a candidate added here without setting its router has
     * a null key and fails the non-null column. Removing a candidate from the list deletes its
     * row. Ordinal defaults to 0, so new candidates tie and their relative order is unspecified.
     */
    @OneToMany(mappedBy = "router", fetch = FetchType.EAGER,
            cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("ordinal ASC")
    @Getter
    @Setter
    private List<FlowRouterCandidateEntity> candidates;

    @Embedded
    @Getter
    @Setter
    private Metadata metadata;
}
