/*
 * JPA entity mapped to CNG_STTE_CODE, holding a state's code, a description of up to 4000
 * characters and the embedded Metadata columns. Lombok generates a getter and setter for each
 * field. Bean validation rejects a null code or description, and JPQL must name the entity
 * CngStateCode.
 */
package my.com.calvono.rebana.common.domain.model;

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

@Entity(name = "CngStateCode")
@Table(name = "CNG_STTE_CODE")
public @Getter @Setter class StateCodeEntity implements MetaObject {

    /**
     * With allocation size 1, each new id is a single fetch from SQ_CNG_STTE_CODE, and no block of
     * ids is held in memory.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_STTE_CODE")
    @SequenceGenerator(name = "SQ_CNG_STTE_CODE", sequenceName = "SQ_CNG_STTE_CODE", allocationSize = 1)
    private Long id;

    /**
     * Code is unique, so lookups by code return at most one state.
     */
    @NotNull
    @Column(name = "CODE", unique = true)
    private String code;

    @NotNull
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Embedded
    private Metadata metadata;
}
