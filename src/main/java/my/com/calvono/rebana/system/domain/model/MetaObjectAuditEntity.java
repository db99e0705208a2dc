/*
 * Maps CNG_META_OBJT_AUDT, an audit log line attached to some other record. The target is found by
 * objectId plus objectClass, two plain columns with no foreign key, so a line can point at any
 * entity type but the database does not check that the target exists. Every line must also carry a
 * logged date and a user through USER_ID.
 */
package my.com.calvono.rebana.system.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;
import my.com.calvono.rebana.identity.domain.model.UserEntity;

@Entity(name = "MetaObjectAudit")
@Table(name = "CNG_META_OBJT_AUDT")
public class MetaObjectAuditEntity implements MetaObject {
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator="SQ_CNG_META_OBJT_AUDT")
    @SequenceGenerator(name="SQ_CNG_META_OBJT_AUDT",sequenceName="SQ_CNG_META_OBJT_AUDT", allocationSize=1)
    @Getter @Setter
    private Long id;

    @NotNull
    @Column(name = "OBJECT_ID")
    @Getter @Setter
    private Long objectId;

    @NotNull
    @Column(name = "OBJECT_CLASS")
    @Getter @Setter
    private String objectClass;

    @NotNull
    @Column(name = "MESSAGE")
    @Getter @Setter
    private String message;

    @NotNull
    @Column(name = "LOGGED_DATE")
    @Getter @Setter
    private Date loggedDate;

    /**
     * Many-to-one, loaded eagerly by default; USER_ID is non-nullable and tied to the user table
     * through FK_CNG_META_OBJ_AUDT_01.
     */
    @ManyToOne(targetEntity = UserEntity.class)
    @JoinColumn(name = "USER_ID",
                foreignKey = @ForeignKey(name = "FK_CNG_META_OBJ_AUDT_01"),
                nullable = false)
    @Getter @Setter
    private UserEntity user;

    @Embedded
    @Getter @Setter
    private Metadata metadata;
}
