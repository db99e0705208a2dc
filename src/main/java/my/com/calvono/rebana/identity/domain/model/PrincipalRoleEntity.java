package my.com.calvono.rebana.identity.domain.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Table(name = "CNG_PCPL_ROLE")
@Entity(name = "CngPrincipalRole")
@Getter @Setter
public class PrincipalRoleEntity implements MetaObject {

    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_PCPL_ROLE")
    @SequenceGenerator(name = "SQ_CNG_PCPL_ROLE", sequenceName = "SQ_CNG_PCPL_ROLE", allocationSize = 1)
    Long id;

    /**
     * Stored by ordinal, so the column holds each constant's position; reordering or inserting
     * RoleType constants silently remaps existing rows.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "ROLE_TYPE")
    RoleType role;

    /**
     * Many role rows may point at one principal, so a principal holds several roles; duplicates
     * are not prevented here. Left out of JSON: the principal's roles lead back here, which would
     * loop when an entity holding a user is returned as a body.
     */
    @JsonIgnore
    @ManyToOne(targetEntity = PrincipalEntity.class)
    @JoinColumn(name = "PRINCIPAL_ID", foreignKey = @ForeignKey(name = "FK_CNG_PCPL_ROLE_01"))
    PrincipalEntity principal;

    @Embedded
    Metadata metadata;

}
