/*
 * Maps a staff member's extra details to CNG_STAF_PRFL: salary, a three-line address, postcode and
 * state. The unique constraint on STAFF_ID allows at most one profile per staff row. The link to
 * the staff is kept by a join column here, while the staff row keeps its own PROFILE_ID column, so
 * code that creates a profile must set both references for the two keys to agree.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(name = "CngStaffProfile")
@Table(uniqueConstraints = { @UniqueConstraint(name = "UQ_CNG_STAF_PRFL_01", columnNames = {"STAFF_ID"}) }, name = "CNG_STAF_PRFL")
@Getter @Setter
public class StaffProfileEntity implements MetaObject {

    // With allocationSize 1, each insert draws exactly one value from the sequence, so ids follow
    // the database sequence with no client-side block.
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_STAF_PRFL")
    @SequenceGenerator(name = "SQ_CNG_STAF_PRFL", sequenceName = "SQ_CNG_STAF_PRFL", allocationSize = 1)
    private Long id;

    // The 0.00 default is only in the column definition; the Java field stays null until set, and
    // an explicit null is written as null.
    @Column(name = "SALARY_AMOUNT", columnDefinition = "numeric(19,2) default 0.00")
    private BigDecimal salaryAmount;

    @Column(name = "ADDRESS1")
    private String address1;

    @Column(name = "ADDRESS2")
    private String address2;

    @Column(name = "ADDRESS3")
    private String address3;

    @Column(name = "POSTCODE")
    private String postcode;

    @NotNull
    @OneToOne(targetEntity = StaffEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "STAFF_ID", foreignKey = @ForeignKey(name = "FK_CNG_STAF_PRFL_01"))
    StaffEntity staff;

    // Many profiles may share one state code; it is fetched only when first accessed.
    @ManyToOne(targetEntity = StateCodeEntity.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "STATE_CODE_ID", foreignKey = @ForeignKey(name = "FK_CNG_STAF_PRFL_02"))
    private StateCodeEntity stateCode;

    @Embedded
    Metadata metadata;

}
