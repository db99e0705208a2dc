/*
 * Maps a tax code row of the CNG_TAX_CODE table, which JPQL queries reach under the entity name
 * CngTaxCode; Lombok generates its getters and setters.
 */
package my.com.calvono.rebana.tax.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@Getter
@Setter
@Entity(name = "CngTaxCode")
@Table(name = "CNG_TAX_CODE")
public class TaxCodeEntity implements MetaObject {
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_TAX_CODE")
    @SequenceGenerator(name = "SQ_CNG_TAX_CODE", sequenceName = "SQ_CNG_TAX_CODE", allocationSize = 1)
    private Long id;

    @NotNull
    @Column(name = "CODE", unique = true)
    private String code;

    @NotNull
    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    /**
     * A precision of 5 with a scale of 2 allows values up to 999.99.
     */
    @NotNull
    @Column(name = "RATE", precision = 5, scale = 2)
    private BigDecimal rate;

    /**
     * The columns of the embedded Metadata are stored in this same table.
     */
    @Embedded
    private Metadata metadata;
}
