/*
 * Maps one row of CNG_EMIL_QUEU, an outgoing email held in a queue with its recipients, subject,
 * body, attachment text, an HTML flag, a retry counter and a status. Recipients and attachments
 * are each a single string, so any list they hold is encoded inside that text. Shared bookkeeping
 * columns come from the embedded Metadata.
 */
package my.com.calvono.rebana.system.domain.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@Entity(name = "EmailQueue")
@Table(name = "CNG_EMIL_QUEU")
public class EmailQueueEntity implements MetaObject {
    /**
     * Drawn from SQ_CNG_EMIL_QUEU with allocationSize 1, so each insert fetches one sequence value
     * and the sequence's increment must stay 1 to match.
     */
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator="SQ_CNG_EMIL_QUEU")
    @SequenceGenerator(name="SQ_CNG_EMIL_QUEU",sequenceName="SQ_CNG_EMIL_QUEU", allocationSize=1)
    @Getter @Setter
    private Long id;

    @Column(name = "CODE")
    @Getter @Setter
    private String code;

    @Column(name = "EMAIL_TO")
    @Getter @Setter
    private String to;

    @Column(name = "EMAIL_CC")
    @Getter @Setter
    private String cc;

    @Column(name = "EMAIL_BCC")
    @Getter @Setter
    private String bcc;

    /**
     * Only Bean Validation enforces this; the column mapping itself adds no not-null constraint.
     */
    @NotNull
    @Column(name = "SUBJECT")
    @Getter @Setter
    private String subject;

    @Column(name = "BODY", columnDefinition = "text")
    @Getter @Setter
    private String body;

    @Column(name = "ATTACHMENTS")
    @Getter @Setter
    private String attachments;

    @Column(name = "RETRY_COUNT")
    @Getter @Setter
    private Integer retryCount;

    @Column(name = "HTML", columnDefinition = "boolean default false")
    @Getter @Setter
    private boolean html = false;

    /**
     * Stored as the constant's position: 0 QUEUED, 1 SENT, 2 ERROR.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "QUEUE_STATUS", columnDefinition = "smallint default 0")
    @Getter @Setter
    private EmailQueueStatus queueStatus;

    @Embedded
    @Getter @Setter
    private Metadata metadata;
}
