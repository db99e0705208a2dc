/*
 * Maps CNG_RMDR, an email set for a schedule date. Its recipient, subject, body and attachment
 * fields match EmailQueueEntity, and it adds a schedule date, a link to another record by
 * documentId and className, and a status. Unlike the queue entry, its code is required and unique,
 * and it has no retry counter or HTML flag.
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

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.core.domain.Metadata;

@Entity(name = "Reminder")
@Table(name = "CNG_RMDR")
public class ReminderEntity implements MetaObject {
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator="SQ_CNG_RMDR")
    @SequenceGenerator(name="SQ_CNG_RMDR",sequenceName="SQ_CNG_RMDR", allocationSize=1)
    @Getter @Setter
    private Long id;

    /**
     * The database enforces uniqueness and non-null here, so saving a second reminder with an
     * existing code fails at flush.
     */
    @Column(name = "CODE", unique = true, nullable = false)
    @Getter @Setter
    private String code;

    @NotNull
    @Column(name = "EMAIL_TO")
    @Getter @Setter
    private String to;

    @Column(name = "EMAIL_CC")
    @Getter @Setter
    private String cc;

    @Column(name = "EMAIL_BCC")
    @Getter @Setter
    private String bcc;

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

    @Column(name = "SCHEDULE_DATE")
    @Getter @Setter
    private Date scheduleDate;

    /**
     * Plain id and class-name columns, not a relation; the pair is not checked against any table.
     */
    @Column(name = "DOCUMENT_ID")
    @Getter @Setter
    private Long documentId;

    @Column(name = "CLASS_NAME")
    @Getter @Setter
    private String className;

    /**
     * Stored by position: 0 QUEUED, 1 SENT, 2 CANCEL, matching the smallint default of 0.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "REMINDER_STATUS", columnDefinition = "smallint default 0")
    @Getter @Setter
    private ReminderStatus reminderStatus;

    @Embedded
    @Getter @Setter
    private Metadata metadata;
}
