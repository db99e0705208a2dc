/*
 * A group is a principal whose extra table CNG_GROP joins to CNG_PCPL on the shared ID. Its
 * members are any principals, users or groups, listed in CNG_GROP_MMBR and loaded lazily.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Entity(name = "CngGroup")
@Table(name = "CNG_GROP")
@Getter
@Setter
public class GroupEntity extends PrincipalEntity {


    // The owning-side mapping of the membership table. GroupMemberEntity maps the same table as an entity.
    @ManyToMany(fetch = FetchType.LAZY, targetEntity = PrincipalEntity.class)
    @JoinTable(name = "CNG_GROP_MMBR",
            joinColumns = @JoinColumn(name = "GROUP_ID", nullable = false),
            inverseJoinColumns = @JoinColumn(name = "PRINCIPAL_ID", nullable = false))
    private Set<PrincipalEntity> members;

    /**
     * Each new group sets its stored principal type to GROUP, so type-filtered principal queries
     * find it without extra setup.
     */
    public GroupEntity() {
        setPrincipalType(PrincipalType.GROUP);
    }

}
