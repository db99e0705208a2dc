/*
 * Maps a staff member to the CNG_STAF table as a kind of actor, adding identity-card and position
 * details and a link to an optional profile row.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(name = "CngStaff")
@Table(name = "CNG_STAF")
@Getter @Setter
public class StaffEntity extends ActorEntity {

    @NotNull
    @Column(name = "NRIC_NO")
    String nricNo;

    @NotNull
    @Column(name = "POSITION_NAME")
    String positionName;

    @NotNull
    @Column(name = "POSITION_CODE")
    String positionCode;

    @NotNull
    @Column(name = "POSITION_GRADE")
    Integer positionGrade;

    @Column(name = "NICKNAME")
    String nickname;

    /**
     * Loaded lazily; this row holds its own PROFILE_ID key, separate from the profile's STAFF_ID
     * key, so both sides must be set to stay consistent.
     */
    @OneToOne(targetEntity = StaffProfileEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "PROFILE_ID", foreignKey = @ForeignKey(name = "FK_CNG_STAF_02"))
    StaffProfileEntity profile;

    /**
     * Every instance built through this constructor is tagged as a STAFF actor before any fields
     * are filled.
     */
    public StaffEntity() {
        setActorType(ActorType.STAFF);
    }

}
