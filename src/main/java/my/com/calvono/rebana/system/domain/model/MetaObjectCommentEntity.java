/*
 * Maps CNG_META_OBJT_CMNT, a comment posted on some other record. It has the same shape as
 * MetaObjectAuditEntity, with POSTED_DATE in place of LOGGED_DATE and its own table and sequence.
 * objectId and objectClass together name the target without a foreign key, so a pair that matches
 * no row is not rejected by the database.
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

@Entity(name = "MetaObjectComment")
@Table(name = "CNG_META_OBJT_CMNT")
public class MetaObjectCommentEntity implements MetaObject {
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator="SQ_CNG_META_OBJT_CMNT")
    @SequenceGenerator(name="SQ_CNG_META_OBJT_CMNT",sequenceName="SQ_CNG_META_OBJT_CMNT", allocationSize=1)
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

    /**
     * Checked as non-null before persist; nothing in this class fills it, so callers must set it.
     */
    @NotNull
    @Column(name = "POSTED_DATE")
    @Getter @Setter
    private Date postedDate;

    /**
     * Eager many-to-one; a comment cannot be stored without an author row referenced through
     * FK_CNG_META_OBJ_CMNT_01.
     */
    @ManyToOne(targetEntity = UserEntity.class)
    @JoinColumn(name = "USER_ID",
                foreignKey = @ForeignKey(name = "FK_CNG_META_OBJ_CMNT_01"),
                nullable = false)
    @Getter @Setter
    private UserEntity user;

    @Embedded
    @Getter @Setter
    private Metadata metadata;
}
