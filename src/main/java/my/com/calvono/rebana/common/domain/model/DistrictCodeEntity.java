/*
 * JPA entity mapped to CNG_DSTC_CODE, holding a district's code, a description of up to 4000
 * characters, the state it belongs to and the embedded Metadata columns. Lombok generates getters
 * and setters. Bean validation rejects a null code or description, but stateCode may be null. A
 * many-to-one loads eagerly by default, so reading a district also loads its state.
 */
package my.com.calvono.rebana.common.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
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

/**
 * JPQL queries must use the entity name CngDistrictCode, not the class name.
 */
@Entity(name = "CngDistrictCode")
@Table(name = "CNG_DSTC_CODE")
public @Getter @Setter class DistrictCodeEntity implements MetaObject {

    /**
     * With allocation size 1, each new id is a single fetch from SQ_CNG_DSTC_CODE.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_DSTC_CODE")
    @SequenceGenerator(name = "SQ_CNG_DSTC_CODE", sequenceName = "SQ_CNG_DSTC_CODE", allocationSize = 1)
    private Long id;

    /**
     * Code is unique, so lookups by code return at most one district.
     */
    @NotNull
    @Column(name = "CODE", unique = true)
    private String code;

    @NotNull
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * The state a district belongs to; findByState and countByState match on it.
     */
    @ManyToOne(targetEntity = StateCodeEntity.class)
    @JoinColumn(name = "STATE_CODE_ID", foreignKey = @ForeignKey(name = "FK_CNG_DSTC_CODE_01"))
    private StateCodeEntity stateCode;

    @Embedded
    private Metadata metadata;
}
