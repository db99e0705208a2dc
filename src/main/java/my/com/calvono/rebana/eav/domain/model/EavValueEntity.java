/*
 * Maps one row that stores, as a single JSON object, every attribute value of one entity instance,
 * identified by class name and id. EavValueDao.findByEntity looks rows up by that pair.
 */
package my.com.calvono.rebana.eav.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity(name = "EavValue")
@Table(name = "CNG_EAV_VLUE")
public class EavValueEntity implements MetaObject {

    /**
     * An allocationSize of 1 takes one sequence value per insert, so the sequence increment must
     * be 1.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_EAV_VLUE")
    @SequenceGenerator(
            name = "SQ_CNG_EAV_VLUE",
            sequenceName = "SQ_CNG_EAV_VLUE",
            allocationSize = 1
    )
    private Long id;

    /** Entity class name this value row belongs to */
    @Column(name = "ENTITY_CLASS", nullable = false)
    private String entityClass;

    /**
     * This is the owner's id within entityClass. findByEntity returns only the first row for a
     * class and id pair.
     */
    @Column(name = "ENTITY_ID", nullable = false)
    private Long entityId;

    /** JSON object storing the attribute values of the entity. */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "VALUES_JSON", columnDefinition = "jsonb", nullable = false)
    private String valuesJson;

    @Embedded
    private Metadata metadata;
}
