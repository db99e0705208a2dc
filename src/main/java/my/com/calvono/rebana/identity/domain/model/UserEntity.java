/*
 * Maps a login user to CNG_USER as a kind of principal, adding password, real name, email and a
 * link to preferences. The constructor marks the principal as a USER. The username is not a column
 * of its own but is read from the inherited name.
 */
package my.com.calvono.rebana.identity.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity(name = "CngUser")
@Table(name = "CNG_USER")
@Getter @Setter
public class UserEntity extends PrincipalEntity {

    @NotNull
    @Column(name = "PASSWORD")
    String password;

    @NotNull
    @Column(name = "REAL_NAME", nullable = false)
    String realName;

    @Column(name = "EMAIL")
    String email;

    /**
     * This side holds the PREFERENCE_ID key, so assigning a preference here is what writes the
     * link.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PREFERENCE_ID", foreignKey = @ForeignKey(name = "FK_CNG_USER_PRFN_01"))
    UserPreferenceEntity preference;

    public UserEntity() {
        setPrincipalType(PrincipalType.USER);
    }

    /**
     * Marked transient so persistence does not try to map a separate username column.
     */
    @Transient
    public String getUsername() {
        return getName();
    }

}
