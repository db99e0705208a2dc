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
 * A key/value setting. The value may be held as text, a number or raw bytes; callers read
 * whichever column their key uses.
 */
@Entity(name = "Configuration")
@Table(name = "CNG_CNFG")
@Getter
@Setter
public class ConfigurationEntity implements MetaObject {
    /**
     * allocationSize = 1 makes each insert take the next database sequence value directly, so ids
     * follow the sequence with no block of values reserved in memory.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_CNFG")
    @SequenceGenerator(name = "SQ_CNG_CNFG", sequenceName = "SQ_CNG_CNFG", allocationSize = 1)
    private Long id;

    /**
     * KEY and VALUE are SQL keywords, hence the trailing underscore on both column names.
     */
    @NotNull
    @Column(name = "KEY_", unique = true, nullable = false)
    private String key;

    /**
     * Text values are limited to 4000 characters by this column. Nothing here stops several value
     * columns being filled for one key.
     */
    @Column(name = "VALUE_", length = 4000)
    private String value;

    @Column(name = "VALUE_DOUBLE")
    private Double valueDouble;

    @Column(name = "VALUE_LONG")
    private Long valueLong;

    @Column(name = "VALUE_BYTE_ARRAY")
    private byte[] valueByteArray;

    @Column(name = "DESCRIPTION", length = 4000)
    private String description;

    @Embedded
    private Metadata metadata;
}
