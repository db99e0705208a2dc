/*
 * JPA entity for the host's flow document, stored in CNG_EXMP_FLOW_DOC. It holds a reference, a
 * source, a description and two comment columns, with the embedded Flowdata and Metadata that
 * FlowObject works with.
 */
package my.com.calvono.rebana.example;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.FlowObject;
import my.com.calvono.rebana.core.domain.Flowdata;
import my.com.calvono.rebana.core.domain.Metadata;

/**
 * The host's flow object: a document that runs through the example process.
 */
@Entity(name = "ExampleFlowDocument")
@Table(name = "CNG_EXMP_FLOW_DOC")
@Getter
@Setter
public class ExampleFlowDocument implements FlowObject {

    /**
     * Ids come from SQ_CNG_EXMP_FLOW_DOC. With an allocation size of 1, each insert takes exactly
     * one sequence value.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_EXMP_FLOW_DOC")
    @SequenceGenerator(name = "SQ_CNG_EXMP_FLOW_DOC", sequenceName = "SQ_CNG_EXMP_FLOW_DOC", allocationSize = 1)
    private Long id;

    /**
     * ExampleFlowDocumentHandler joins this value with the context's action to form its answer.
     */
    @Column(name = "REFERENCE_NO")
    private String referenceNo;

    @Column(name = "SOURCE_NO")
    private String sourceNo;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "REMOVE_COMMENT")
    private String removeComment;

    @Column(name = "CANCEL_COMMENT")
    private String cancelComment;

    /**
     * Created together with the document, so a new, unsaved document already has flow data.
     * Metadata starts as null.
     */
    @Embedded
    private Flowdata flowdata = new Flowdata();

    @Embedded
    private Metadata metadata;
}
