/*
 * Exercises SystemService's supporting features against the example host: numbered sequence
 * generators, period-based rolling generators, documents attached to an entity, and queued emails,
 * SMS and reminders. Each test builds its own rows with unique codes or nanoTime ids, so data left
 * by other tests does not change its results. The entity manager is used only to read back an SMS
 * by id, and the at helper gives fixed dates so the rolling and reminder results do not depend on
 * the day the tests run.
 */
package my.com.calvono.rebana.system.business.service;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.persistence.EntityManager;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.system.domain.model.EmailQueueEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectDocumentEntity;
import my.com.calvono.rebana.system.domain.model.ReminderEntity;
import my.com.calvono.rebana.system.domain.model.RollingSequenceGeneratorEntity;
import my.com.calvono.rebana.system.domain.model.RollingSequenceGeneratorType;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorEntity;
import my.com.calvono.rebana.system.domain.model.SmsQueueEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SystemServiceImplTest extends ExampleHostTest {

    @Autowired
    private SystemService systemService;

    @Autowired
    private EntityManager entityManager;

    /**
     * Fixes the time at 09:00 local, so only the year, month and day differ between calls.
     */
    private static Date at(int year, int month, int day) {
        return Timestamp.valueOf(LocalDateTime.of(year, month, day, 9, 0));
    }

    @Test
    void generatorsHandOutConsecutiveNumbersInTheirFormat() {
        String code = unique("REF");
        SequenceGeneratorEntity generator = new SequenceGeneratorEntity();
        generator.setCode(code);
        generator.setDescription("References");
        generator.setSequenceFormat("000000");
        generator.setReferenceFormat("${sequence}");
        generator.setIncrementValue(1);
        generator.setCurrentValue(34);
        systemService.saveSequenceGenerator(generator);

        // The stored value is 34 with step 1, so the first call hands out 35, padded by the
        // "000000" format to "000035".
        assertThat(systemService.generateSequenceGenerator(code)).isEqualTo("000035");
        // This call consumes 36 and returns it in alphanumeric form, "10", read as 1×36+0.
        assertThat(systemService.generateAlphanumericSequenceGenerator(code)).isEqualTo("10");
        // The alphanumeric call shares the same counter, so the next plain number is 37, not 36.
        assertThat(systemService.generateSequenceGenerator(code)).isEqualTo("000037");
        // The saved current value matches the last number handed out, so each generate call
        // persists the advanced counter.
        assertThat(systemService.findSequenceGeneratorByCode(code).getCurrentValue()).isEqualTo(37);
    }

    @Test
    void rollingGeneratorStartsAgainInEachPeriod() {
        RollingSequenceGeneratorEntity template = new RollingSequenceGeneratorEntity();
        // The template is never saved; a unique code keeps this run's per-period counters apart
        // from other runs'.
        template.setCode(unique("RCPT"));
        template.setDescription("Receipts");
        template.setPrefix("R");
        template.setSequenceFormat("000");
        template.setReferenceFormat("${prefix}${yy}${MM}-${branch}-${sequence}");
        template.setIncrementValue(1);
        template.setRollingType(RollingSequenceGeneratorType.MONTHLY);
        Map<String, Object> params = Map.of("branch", "KL");

        // The reference is built from the prefix "R", yy 26, MM 03, the branch from params and the
        // sequence in format "000", giving "R2603-KL-001".
        assertThat(systemService.generateFormattedRollingSequenceGenerator(template, params, at(2026, 3, 5))).isEqualTo("R2603-KL-001");
        assertThat(systemService.generateFormattedRollingSequenceGenerator(template, params, at(2026, 3, 28))).isEqualTo("R2603-KL-002");
        // April is a new MONTHLY period, so its counter starts again at 001.
        assertThat(systemService.generateFormattedRollingSequenceGenerator(template, params, at(2026, 4, 1))).isEqualTo("R2604-KL-001");
        // Going back to March continues March's own counter at 003 and does not restart it.
        assertThat(systemService.generateFormattedRollingSequenceGenerator(template, params, at(2026, 3, 30))).isEqualTo("R2603-KL-003");
    }

    @Test
    void uploadedDocumentIsRecordedAgainstItsObject() throws Exception {
        StateCodeEntity record = new StateCodeEntity();
        // The entity is never persisted; the nanoTime id only makes its document list hold nothing
        // but this upload.
        record.setId(System.nanoTime());
        File file = Files.writeString(Files.createTempFile("letter", ".txt"), "Dear sir").toFile();

        systemService.uploadMetaObjecctDocument(record, "letter.txt", "Cover letter", "text/plain", file);
        // A null name filter lists every document of the record.
        List<MetaObjectDocumentEntity> documents = systemService.findMetaObjectDocuments(record, null, 0, 20);
        assertThat(documents).singleElement().satisfies(d -> {
            assertThat(d.getName()).isEqualTo("letter.txt");
            // Eight bytes is the length of "Dear sir".
            assertThat(d.getSize()).isEqualTo(8L);
            assertThat(d.getObjectClass()).isEqualTo(StateCodeEntity.class.getCanonicalName());
        });
        // With S3 off the default storage keeps no files, so there is nothing to download.
        assertThat(systemService.downloadMetaObjecctDocument(record, documents.get(0))).isNull();
    }

    @Test
    void emailsSmsAndRemindersAreQueued() {
        String subject = unique("Invoice ");
        EmailQueueEntity email = new EmailQueueEntity();
        email.setTo("clerk@example.com");
        email.setSubject(subject);
        email.setBody("Your invoice is ready.");
        systemService.saveEmailQueue(email);
        // The queue may hold other emails, so the check is contains, not an exact match.
        assertThat(systemService.findEmailInQueue()).extracting(EmailQueueEntity::getSubject).contains(subject);

        SmsQueueEntity sms = new SmsQueueEntity();
        sms.setPhone("0123456789");
        sms.setMessage(subject);
        systemService.sendSms(sms);
        // sendSms has set the id, and reading the row back shows the message was stored.
        assertThat(entityManager.find(SmsQueueEntity.class, sms.getId()).getMessage()).isEqualTo(subject);

        StateCodeEntity record = new StateCodeEntity();
        record.setId(System.nanoTime());
        ReminderEntity due = reminder(record, at(2020, 1, 1));
        ReminderEntity later = reminder(record, at(2999, 1, 1));
        // Both reminders of the record come back, in the order due then later.
        assertThat(systemService.findReminders(record)).extracting(ReminderEntity::getCode)
                .containsExactly(due.getCode(), later.getCode());
        // With now as the argument, the 2020 reminder is returned and the 2999 one is not, so this
        // call picks reminders whose schedule date has been reached by the given date.
        assertThat(systemService.findRemindersAfter(new Date())).extracting(ReminderEntity::getCode)
                .contains(due.getCode()).doesNotContain(later.getCode());

        // Cancelling takes the due reminder out of that same result.
        systemService.cancelAllReminders(record);
        assertThat(systemService.findRemindersAfter(new Date())).extracting(ReminderEntity::getCode).doesNotContain(due.getCode());
    }

    /**
     * Ties the reminder to the record through its id and canonical class name, the pair
     * findReminders is given through the record; the unique code tells these reminders apart from
     * others.
     */
    private ReminderEntity reminder(StateCodeEntity record, Date scheduleDate) {
        ReminderEntity reminder = new ReminderEntity();
        reminder.setCode(unique("RMD"));
        reminder.setTo("admin@example.com");
        reminder.setSubject("Renew");
        reminder.setScheduleDate(scheduleDate);
        reminder.setDocumentId(record.getId());
        reminder.setClassName(record.getClass().getCanonicalName());
        systemService.saveReminder(reminder);
        return reminder;
    }
}
