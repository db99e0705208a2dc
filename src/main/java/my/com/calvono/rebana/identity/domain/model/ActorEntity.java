/*
 * JPA entity for an actor's identity, contact and address data, stored in CNG_ACTR with joined
 * inheritance, so subclass tables share its ID. It links to an optional StateCodeEntity and a
 * required UserEntity account, and carries embedded Metadata. getSummaryAddress builds one address
 * string from the address parts.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

/**
 * The modeling concept is using joined inheritance rather than mapped super class or single table.
 */
@Entity(name = "CngActor")
@Table(name = "CNG_ACTR")
@Inheritance(strategy = InheritanceType.JOINED)
@Getter
@Setter
public class ActorEntity implements MetaObject {

    /**
     * Each insert draws the next value from SQ_CNG_ACTR, since allocationSize 1 disables id
     * caching in blocks.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_ACTR")
    @SequenceGenerator(name = "SQ_CNG_ACTR", sequenceName = "SQ_CNG_ACTR", allocationSize = 1)
    private Long id;

    @NotNull
    @Column(name = "IDENTITY_NO", nullable = false)
    private String identityNo;

    @NotNull
    @Column(name = "NAME", nullable = false)
    private String name;

    /**
     * Bean validation rejects a null email even though the column mapping itself allows null.
     */
    @NotNull
    @Column(name = "EMAIL")
    private String email;

    @NotNull
    @Column(name = "PHONE")
    private String phone;

    @Column(name = "MOBILE")
    private String mobile;

    @NotNull
    @Column(name = "ADDRESS1")
    private String address1;

    @Column(name = "ADDRESS2")
    private String address2;

    @Column(name = "ADDRESS3")
    private String address3;

    @NotNull
    @Column(name = "POSTCODE")
    private String postcode;

    /**
     * Stored as the constant's position (STAFF 0 through APPLICANT 3), so reordering ActorType
     * changes the meaning of existing rows.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "ACTOR_TYPE")
    private ActorType actorType;

    @ManyToOne(targetEntity = StateCodeEntity.class)
    @JoinColumn(name = "STATE_CODE_ID", foreignKey = @ForeignKey(name = "FK_CNG_ACTR_01"))
    private StateCodeEntity stateCode;

    /**
     * The linked user is fetched eagerly with every actor load.
     */
    @NotNull
    @ManyToOne(targetEntity = UserEntity.class, fetch = FetchType.EAGER)
    @JoinColumn(name = "USER_ID", foreignKey = @ForeignKey(name = "FK_CNG_USER_01"))
    private UserEntity user; // the system user account

    @Embedded
    private Metadata metadata;

    /**
     * Return summary address for the actor. The summary address contains all the address data that also contains
     * state code description.
     *
     * @return the summary address
     */
    public String getSummaryAddress() {
        // The parts are joined with no separator. For example, "1 Jalan A", null, null, "50000"
        // and state description "Selangor" give "1 Jalan A50000Selangor".
        StringBuilder sb = new StringBuilder();

        // Unlike the later parts, address1 is appended without a null check, so a null value
        // becomes the text "null".
        sb.append(getAddress1());
        if (Objects.nonNull(getAddress2())) {
            sb.append(getAddress2());
        }
        if (Objects.nonNull(getAddress3())) {
            sb.append(getAddress3());
        }
        if (Objects.nonNull(getPostcode())) {
            sb.append(getPostcode());
        }
        if (Objects.nonNull(getStateCode())) {
            sb.append(getStateCode().getDescription());
        }

        return sb.toString();
    }
}
