/*
 * Gives each row of CNG_GROP_MMBR its own sequence-generated ID and metadata. Each row pairs one
 * group with one principal.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

/**
 * Maps the group membership table as an entity of its own. Check GroupEntity for the owning-side
 * relationship on the same table.
 */
@Entity(name = "CngGroupMember")
@Table(name = "CNG_GROP_MMBR")
@Getter
@Setter
public class GroupMemberEntity implements MetaObject {

    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_GROP_MMBR")
    @SequenceGenerator(name = "SQ_CNG_GROP_MMBR", sequenceName = "SQ_CNG_GROP_MMBR", allocationSize = 1)
    private Long id;

    /**
     * This is the containing group, read from the GROUP_ID column.
     */
    @ManyToOne(targetEntity = GroupEntity.class)
    @JoinColumn(name = "GROUP_ID")
    private GroupEntity group;

    /**
     * This is typed as the abstract principal, so a member can be a user or another group, which
     * is how groups nest.
     */
    @ManyToOne(targetEntity = PrincipalEntity.class)
    @JoinColumn(name = "PRINCIPAL_ID")
    private PrincipalEntity principal;

    @Embedded
    private Metadata metadata;
}
