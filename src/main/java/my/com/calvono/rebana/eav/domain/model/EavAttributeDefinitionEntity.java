/*
 * Maps one row describing an extra attribute that instances of a named entity class can carry. The
 * row holds the attribute's key, label, value type, allowed options, required flag, sort position
 * and active flag. Ids come from a database sequence, and a Metadata block is embedded in the same
 * row.
 */
package my.com.calvono.rebana.eav.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
@Entity(name = "EavAttributeDefinition")
@Table(name = "CNG_EAV_ATTR_DFTN")
public class EavAttributeDefinitionEntity implements MetaObject {

    /**
     * An allocationSize of 1 draws each id straight from the sequence, so the database sequence
     * must increment by 1 to match.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_EAV_ATTR_DFTN")
    @SequenceGenerator(
            name = "SQ_CNG_EAV_ATTR_DFTN",
            sequenceName = "SQ_CNG_EAV_ATTR_DFTN",
            allocationSize = 1
    )
    private Long id;

    /** Entity class name the attribute belongs to */
    @Column(name = "ENTITY_CLASS", nullable = false)
    private String entityClass;

    /** Machine-readable attribute key, e.g. "purity" */
    @Column(name = "ATTRIBUTE_KEY", nullable = false)
    private String attributeKey;

    /** Human-readable display label, e.g. "Purity (%)" */
    @Column(name = "LABEL", nullable = false)
    private String label;

    /**
     * ORDINAL stores the enum position, for example DECIMAL as 2. Reordering or inserting
     * constants in EavDataType would remap the types of existing rows.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "DATA_TYPE", nullable = false)
    private EavDataType dataType;

    /** Enum options, stored as JSON */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(name = "ENUM_VALUES", columnDefinition = "jsonb")
    private String enumValues;

    /**
     * These defaults apply only to instances created in Java: not required, sort order 0, active.
     */
    @Column(name = "REQUIRED", nullable = false)
    private boolean required = false;

    /** Sort order of definitions — lower = first */
    @Column(name = "SORT_ORDER", nullable = false)
    private int sortOrder = 0;

    /** Active flag — inactive definitions are left out by EavAttrDefDao.findByEntityClass */
    @Column(name = "ACTIVE", nullable = false)
    private boolean active = true;

    @Embedded
    private Metadata metadata;
}
