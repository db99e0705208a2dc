/*
 * Abstract root of users and groups, stored in CNG_PCPL with joined inheritance, so each subclass
 * row shares this table's ID. It holds the unique name, enabled and locked flags, and an ordinal
 * PrincipalType. Its roles are loaded eagerly, and PrincipalRoleEntity owns that foreign key.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@Entity(name = "CngPrincipal")
@Table(name = "CNG_PCPL")
@Inheritance(strategy = InheritanceType.JOINED)
@Getter
@Setter
public abstract class PrincipalEntity implements MetaObject {

    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_PCPL")
    @SequenceGenerator(name = "SQ_CNG_PCPL", sequenceName = "SQ_CNG_PCPL", allocationSize = 1)
    private Long id;

    /**
     * The unique constraint compares names exactly, so names differing only in case can both be
     * stored.
     */
    @Column(name = "NAME", unique = true, nullable = false)
    private String name;

    /**
     * New principals start enabled and unlocked unless these fields are set otherwise.
     */
    @Column(name = "ENABLED", nullable = false)
    private boolean enabled = true;

    @Column(name = "LOCKED", nullable = false)
    private boolean locked = false;

    @Enumerated(EnumType.ORDINAL)
    @Column(name = "PRINCIPAL_TYPE")
    private PrincipalType principalType;

    /**
     * mappedBy makes PrincipalRoleEntity.principal the owning side. Adding to this set alone does
     * not persist a role.
     */
    @OneToMany(targetEntity = PrincipalRoleEntity.class, mappedBy = "principal", fetch = FetchType.EAGER)
    private Set<PrincipalRoleEntity> roles;

    @Embedded
    private Metadata metadata;

    @Override
    public String toString() {
        // Only id, name and type are printed, so roles and metadata stay out of log output.
        return "CngPrincipalImpl{" + "id=" + id + ", name='" + name + '\'' + ", principalType=" + principalType + '}';
    }
}
