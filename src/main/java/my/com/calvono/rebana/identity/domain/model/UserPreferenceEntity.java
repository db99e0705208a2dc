/*
 * Maps per-user display settings to CNG_USER_PRFN, currently only a dark-mode flag. The user
 * reference is the inverse side of the user's preference link: the key lives in CNG_USER, so the
 * link is saved only when the user entity's preference field is set.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(name = "UserPreference")
@Table(name = "CNG_USER_PRFN")
@Getter @Setter
public class UserPreferenceEntity implements MetaObject {

    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_USER_PRFN")
    @SequenceGenerator(name = "SQ_CNG_USER_PRFN", sequenceName = "SQ_CNG_USER_PRFN", allocationSize = 1)
    Long id;

    /**
     * Inverse side; setting only this field does not store the relationship.
     */
    @OneToOne(mappedBy = "preference")
    UserEntity user;

    /**
     * Starts false on new instances and the column rejects nulls.
     */
    @Column(name = "DARK_MODE", nullable = false)
    boolean darkMode = false;

    @Embedded
    Metadata metadata;

}
