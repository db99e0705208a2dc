/*
 * JPA entity for one row of the CNG_RLNG_SQNC_GNTR table, holding a numbered counter's settings
 * and state: a code and description, an optional prefix, sequence and reference format strings,
 * the step and current value, the date it was initiated and its rolling period. Audit data comes
 * through the embedded Metadata, as MetaObject requires. Lombok generates every getter and setter,
 * so the fields are read and written directly by callers.
 */
package my.com.calvono.rebana.system.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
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

@Entity(name = "RollingSequenceGenerator")
@Table(name = "CNG_RLNG_SQNC_GNTR")
@Getter
@Setter
public class RollingSequenceGeneratorEntity implements MetaObject {
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_RLNG_SQNC_GNTR")
    @SequenceGenerator(name = "SQ_CNG_RLNG_SQNC_GNTR", sequenceName = "SQ_CNG_RLNG_SQNC_GNTR", allocationSize = 1)
    private Long id;

    @NotNull
    @Column(name = "CODE", nullable = false)
    private String code;

    @NotNull
    @Column(name = "DESCRIPTION", length = 4000, nullable = false)
    private String description;

    @Column(name = "PREFIX")
    private String prefix;

    @NotNull
    @Column(name = "SEQUENCE_FORMAT")
    private String sequenceFormat;

    @NotNull
    @Column(name = "REFERENCE_FORMAT")
    private String referenceFormat;

    @NotNull
    @Column(name = "INCREMENT_VALUE")
    private Integer incrementValue;

    /**
     * Stored as an Integer, so the counter is limited to the Integer range.
     */
    @NotNull
    @Column(name = "CURRENT_VALUE")
    private Integer currentValue;

    @NotNull
    @Temporal(TemporalType.DATE)
    @Column(name = "INITIATED_DATE")
    private Date initiatedDate;

    /**
     * Stored by ordinal, so the column holds 0, 1 or 2 for DAILY, MONTHLY or YEARLY; reordering
     * the enum would change the meaning of stored rows.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "ROLLING_TYPE")
    private RollingSequenceGeneratorType rollingType;

    @Embedded
    private Metadata metadata;
}
