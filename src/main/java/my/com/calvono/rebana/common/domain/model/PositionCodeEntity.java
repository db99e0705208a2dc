/*
 * Maps a position code with a description and a required numeric grade to CNG_PSTN_CODE, under the
 * JPQL name CngPositionCode that PositionCodeDao queries.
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

@Entity(name = "CngPositionCode")
@Table(name = "CNG_PSTN_CODE")
public @Getter @Setter class PositionCodeEntity implements MetaObject {

    /**
     * Because allocationSize is 1, each insert takes one value from SQ_CNG_PSTN_CODE.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_PSTN_CODE")
    @SequenceGenerator(name = "SQ_CNG_PSTN_CODE", sequenceName = "SQ_CNG_PSTN_CODE", allocationSize = 1)
    private Long id;

    @NotNull
    @Column(name = "CODE", unique = true)
    private String code;

    @NotNull
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * As an Integer wrapper, a missing grade stays null and fails the NotNull check instead of
     * silently becoming 0.
     */
    @NotNull
    @Column(name = "GRADE")
    private Integer grade;

    @Embedded
    private Metadata metadata;
}
