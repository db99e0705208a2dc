package my.com.calvono.rebana.system.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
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
 * A module of the application, listed by ordinal. Modules form a tree through parent.
 * SystemController returns these entities as JSON, so the Hibernate proxy's own properties are
 * ignored when a lazy parent is written out.
 */
@Entity(name = "Module")
@Table(name = "CNG_MODL")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@Getter
@Setter
public class ModuleEntity implements MetaObject {
    // allocationSize = 1 means each new module takes the next sequence value directly, with no ids
    // reserved ahead in memory.
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_MODL")
    @SequenceGenerator(name = "SQ_CNG_MODL", sequenceName = "SQ_CNG_MODL", allocationSize = 1)
    private Long id;

    // Code is required twice over: by bean validation before the insert and by the NOT NULL,
    // UNIQUE column in the database.
    @NotNull
    @Column(name = "CODE", unique = true, nullable = false)
    private String code;

    // Ordinal may be null, so a module can exist without a place in the ordered listing.
    @Column(name = "ORDINAL")
    private Integer ordinal;

    /**
     * Enabled is separate from the metadata state: findEnabled needs both.
     */
    @Column(name = "ENABLED", nullable = false)
    private boolean enabled;

    /**
     * Loaded lazily, so reading it outside an open persistence context may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PARENT_ID", foreignKey = @ForeignKey(name = "FK_CNG_MODL_PARENT"))
    private ModuleEntity parent;

    // This metadata state is the second condition, next to enabled, that findEnabled checks.
    @Embedded
    private Metadata metadata;
}
