/*
 * Stores one named counter for building references: a unique code and description, an optional
 * prefix, the number and reference formats, a step and the current count, plus shared metadata.
 * The table is CNG_SQNC_GNTR, and ids come from the database sequence SQ_CNG_SQNC_GNTR.
 */
package my.com.calvono.rebana.system.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

/**
 * A running number that never resets; RollingSequenceGeneratorEntity is the one that restarts
 * each period.
 */
@Entity(name = "SequenceGenerator")
@Table(name = "CNG_SQNC_GNTR")
@Getter
@Setter
public class SequenceGeneratorEntity implements MetaObject {
    /**
     * allocationSize 1 makes each insert take its id straight from the database sequence, with no
     * block reserved in memory.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_SQNC_GNTR")
    @SequenceGenerator(name = "SQ_CNG_SQNC_GNTR", sequenceName = "SQ_CNG_SQNC_GNTR", allocationSize = 1)
    private Long id;

    /**
     * The code is unique, so it can pick out one counter row.
     */
    @NotNull
    @Column(name = "CODE", unique = true, nullable = false)
    private String code;

    @NotNull
    @Column(name = "DESCRIPTION", length = 4000, nullable = false)
    private String description;

    /**
     * The prefix may be null.
     */
    @Column(name = "PREFIX")
    private String prefix;

    /**
     * A java.text.DecimalFormat pattern for the number, e.g. "00000".
     */
    @NotNull
    @Column(name = "SEQUENCE_FORMAT")
    private String sequenceFormat;

    /**
     * The reference template, with ${name} placeholders, e.g. "${prefix}/${yyyy}/${sequence}".
     */
    @NotNull
    @Column(name = "REFERENCE_FORMAT")
    private String referenceFormat;

    /**
     * Not null, so the step is never missing when a counter is advanced.
     */
    @NotNull
    @Column(name = "INCREMENT_VALUE")
    private Integer incrementValue;

    /**
     * The last value handed out; it is required, so a new counter needs a starting value.
     */
    @NotNull
    @Column(name = "CURRENT_VALUE")
    private Integer currentValue;

    /**
     * Created and updated fields shared with the other MetaObject entities.
     */
    @Embedded
    private Metadata metadata;
}
