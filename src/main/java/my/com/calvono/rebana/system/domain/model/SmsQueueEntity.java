/*
 * JPA entity for one row of the CNG_SMS_QUEU table: a phone number and a message to send. Audit
 * data sits in the embedded Metadata. The id comes from its own database sequence, one value per
 * insert.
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

@Entity(name = "SmsQueue")
@Table(name = "CNG_SMS_QUEU")
@Getter
@Setter
public class SmsQueueEntity implements MetaObject {
    @Id
    @Column(name = "ID", nullable = false)
    @GeneratedValue(generator = "SQ_CNG_SMS_QUEU")
    @SequenceGenerator(name = "SQ_CNG_SMS_QUEU", sequenceName = "SQ_CNG_SMS_QUEU", allocationSize = 1)
    private Long id;

    @Column(name = "PHONE")
    private String phone;

    @NotNull
    @Column(name = "MESSAGE")
    private String message;

    @Embedded
    private Metadata metadata;

    /**
     * No-argument constructor for JPA to use when it loads rows.
     */
    public SmsQueueEntity() {
    }

    /**
     * Sets only the phone and message; the id and metadata stay null until persistence or other
     * code fills them.
     */
    public SmsQueueEntity(String phone, String message) {
        this.phone = phone;
        this.message = message;
    }
}
