/*
 * Maps CNG_META_OBJT_DCMT, the record of a file attached to another record, which is found by
 * objectId and objectClass with no foreign key. Only that pair is required. Name, description,
 * path, MIME type and size are optional columns, and the row holds the file's path, not its
 * content.
 */
package my.com.calvono.rebana.system.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@Entity(name = "MetaObjectDocument")
@Table(name = "CNG_META_OBJT_DCMT")
public class MetaObjectDocumentEntity implements MetaObject {
    /**
     * Each insert draws one value from SQ_META_OBJT_DCMT (allocationSize 1).
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator="SQ_META_OBJT_DCMT")
    @SequenceGenerator(name="SQ_META_OBJT_DCMT",sequenceName="SQ_META_OBJT_DCMT", allocationSize=1)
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

    @Column(name = "NAME")
    @Getter @Setter
    private String name;

    @Column(name = "DESCRIPTION")
    @Getter @Setter
    private String description;

    @Column(name = "PATH")
    @Getter @Setter
    private String path;

    @Column(name = "MIME_TYPE")
    @Getter @Setter
    private String mimeType;

    /**
     * Long allows sizes beyond the int range.
     */
    @Column(name = "SIZE")
    @Getter @Setter
    private Long size;

    @Embedded
    @Getter @Setter
    private Metadata metadata;
}
