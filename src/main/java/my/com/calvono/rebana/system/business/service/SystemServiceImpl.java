/*
 * Service facade over the system DAOs: it reads and writes audits, comments, documents,
 * configurations, modules, e-mail and SMS queues and reminders, and issues numbered references
 * from sequence generators. Most writes ask SecurityService for the current user, hand it to the
 * DAO to stamp the audit metadata, then flush through the shared EntityManager. Plain and rolling
 * generators advance their counter under a pessimistic row lock, format it with the generator's
 * DecimalFormat pattern and may pass it through render, which fills ${name} placeholders from
 * dates, caller params, prefix and sequence. Document uploads go to StorageService first; the
 * returned key is then saved on a document row.
 */
package my.com.calvono.rebana.system.business.service;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.identity.domain.model.UserEntity;
import my.com.calvono.rebana.security.business.service.SecurityService;
import my.com.calvono.rebana.storage.business.service.StorageService;
import my.com.calvono.rebana.system.domain.dao.ConfigurationDao;
import my.com.calvono.rebana.system.domain.dao.EmailQueueDao;
import my.com.calvono.rebana.system.domain.dao.MetaObjectAuditDao;
import my.com.calvono.rebana.system.domain.dao.MetaObjectCommentDao;
import my.com.calvono.rebana.system.domain.dao.MetaObjectDocumentDao;
import my.com.calvono.rebana.system.domain.dao.ModuleDao;
import my.com.calvono.rebana.system.domain.dao.ReminderDao;
import my.com.calvono.rebana.system.domain.dao.RollingSequenceGeneratorDao;
import my.com.calvono.rebana.system.domain.dao.SequenceGeneratorDao;
import my.com.calvono.rebana.system.domain.dao.SmsQueueDao;
import my.com.calvono.rebana.system.domain.model.ConfigurationEntity;
import my.com.calvono.rebana.system.domain.model.EmailQueueEntity;
import my.com.calvono.rebana.system.domain.model.EmailQueueStatus;
import my.com.calvono.rebana.system.domain.model.MetaObjectAuditEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectCommentEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectDocumentEntity;
import my.com.calvono.rebana.system.domain.model.ModuleEntity;
import my.com.calvono.rebana.system.domain.model.ReminderEntity;
import my.com.calvono.rebana.system.domain.model.ReminderStatus;
import my.com.calvono.rebana.system.domain.model.RollingSequenceGeneratorEntity;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorConstants;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorEntity;
import my.com.calvono.rebana.system.domain.model.SmsQueueEntity;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs in a transaction; writes are flushed at once so constraint errors
 * surface inside the call.
 */
@Service
@Transactional
public class SystemServiceImpl implements SystemService {

    /**
     * Reference templates name their parts as ${name}: the caller's params, ${prefix},
     * ${sequence}, and the date parts keyed by their SimpleDateFormat pattern (${yyyy}, ${yy},
     * ${MMM}, ${MM}, ${dd}, ${hh}).
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    /**
     * Static and shared by every thread, which is why render locks each format while it formats.
     */
    private static final SimpleDateFormat[] DATE_FORMATS = {
            SequenceGeneratorConstants.LONG_YEAR_FORMAT, SequenceGeneratorConstants.SHORT_YEAR_FORMAT,
            SequenceGeneratorConstants.LONG_MONTH_FORMAT, SequenceGeneratorConstants.SHORT_MONTH_FORMAT,
            SequenceGeneratorConstants.LONG_DAY_FORMAT, SequenceGeneratorConstants.LONG_HOUR_FORMAT};

    /**
     * Bound to the current transaction, like the EntityManager inside each DAO, so flush() here
     * writes what the DAOs persisted, merged or removed.
     */
    private final EntityManager entityManager;
    private final SecurityService securityService;
    private final SequenceGeneratorDao sequenceGeneratorDao;
    private final RollingSequenceGeneratorDao rollingSequenceGeneratorDao;
    private final ModuleDao moduleDao;
    private final MetaObjectAuditDao metaObjectAuditDao;
    private final MetaObjectDocumentDao metaObjectDocumentDao;
    private final MetaObjectCommentDao metaObjectCommentDao;
    private final EmailQueueDao emailQueueDao;
    private final SmsQueueDao smsQueueDao;
    private final ReminderDao reminderDao;
    private final ConfigurationDao configurationDao;
    private final StorageService storageService;

    public SystemServiceImpl(EntityManager entityManager, SecurityService securityService,
                             SequenceGeneratorDao sequenceGeneratorDao, RollingSequenceGeneratorDao rollingSequenceGeneratorDao,
                             ModuleDao moduleDao, MetaObjectAuditDao metaObjectAuditDao,
                             MetaObjectDocumentDao metaObjectDocumentDao, MetaObjectCommentDao metaObjectCommentDao,
                             EmailQueueDao emailQueueDao, SmsQueueDao smsQueueDao, ReminderDao reminderDao,
                             ConfigurationDao configurationDao, StorageService storageService) {
        this.entityManager = entityManager;
        this.securityService = securityService;
        this.sequenceGeneratorDao = sequenceGeneratorDao;
        this.rollingSequenceGeneratorDao = rollingSequenceGeneratorDao;
        this.moduleDao = moduleDao;
        this.metaObjectAuditDao = metaObjectAuditDao;
        this.metaObjectDocumentDao = metaObjectDocumentDao;
        this.metaObjectCommentDao = metaObjectCommentDao;
        this.emailQueueDao = emailQueueDao;
        this.smsQueueDao = smsQueueDao;
        this.reminderDao = reminderDao;
        this.configurationDao = configurationDao;
        this.storageService = storageService;
    }

    // The audit, comment and document DAOs wrap the filter in "%...%" themselves, so it is passed
    // on as given.

    @Override
    public MetaObjectAuditEntity findMetaObjectAuditById(Long id) {
        return metaObjectAuditDao.findById(id);
    }

    /**
     * Each find overload has a count twin taking the same arguments minus offset and limit, for
     * paging totals.
     */
    @Override
    public List<MetaObjectAuditEntity> findMetaObjectAudits(String filter, Integer offset, Integer limit) {
        return metaObjectAuditDao.find(filter, offset, limit);
    }

    @Override
    public List<MetaObjectAuditEntity> findMetaObjectAudits(Long objectId, String objectType, String filter, Integer offset, Integer limit) {
        return metaObjectAuditDao.find(objectId, objectType, filter, offset, limit);
    }

    @Override
    public List<MetaObjectAuditEntity> findMetaObjectAudits(MetaObject metaObject, String filter, Integer offset, Integer limit) {
        return metaObjectAuditDao.find(metaObject, filter, offset, limit);
    }

    @Override
    public Integer countMetaObjectAudit(String filter) {
        return metaObjectAuditDao.count(filter);
    }

    @Override
    public Integer countMetaObjectAudit(Long objectId, String objectType, String filter) {
        return metaObjectAuditDao.count(objectId, objectType, filter);
    }

    @Override
    public Integer countMetaObjectAudit(MetaObject metaObject, String filter) {
        return metaObjectAuditDao.count(metaObject, filter);
    }

    @Override
    public MetaObjectCommentEntity findMetaObjectCommentById(Long id) {
        return metaObjectCommentDao.findById(id);
    }

    @Override
    public List<MetaObjectCommentEntity> findMetaObjectComments(String filter, Integer offset, Integer limit) {
        return metaObjectCommentDao.find(filter, offset, limit);
    }

    @Override
    public List<MetaObjectCommentEntity> findMetaObjectComments(Long objectId, String objectType, String filter, Integer offset, Integer limit) {
        return metaObjectCommentDao.find(objectId, objectType, filter, offset, limit);
    }

    @Override
    public List<MetaObjectCommentEntity> findMetaObjectComments(MetaObject metaObject, String filter, Integer offset, Integer limit) {
        return metaObjectCommentDao.find(metaObject, filter, offset, limit);
    }

    @Override
    public Integer countMetaObjectComment(String filter) {
        return metaObjectCommentDao.count(filter);
    }

    @Override
    public Integer countMetaObjectComment(Long objectId, String objectType, String filter) {
        return metaObjectCommentDao.count(objectId, objectType, filter);
    }

    @Override
    public Integer countMetaObjectComment(MetaObject metaObject, String filter) {
        return metaObjectCommentDao.count(metaObject, filter);
    }

    @Override
    public MetaObjectDocumentEntity findMetaObjectDocumentById(Long id) {
        return metaObjectDocumentDao.findById(id);
    }

    @Override
    public List<MetaObjectDocumentEntity> findMetaObjectDocuments(String filter, Integer offset, Integer limit) {
        return metaObjectDocumentDao.find(filter, offset, limit);
    }

    @Override
    public List<MetaObjectDocumentEntity> findMetaObjectDocuments(Long objectId, String objectType, String filter, Integer offset, Integer limit) {
        return metaObjectDocumentDao.find(objectId, objectType, filter, offset, limit);
    }

    @Override
    public List<MetaObjectDocumentEntity> findMetaObjectDocuments(MetaObject metaObject, String filter, Integer offset, Integer limit) {
        return metaObjectDocumentDao.find(metaObject, filter, offset, limit);
    }

    @Override
    public Integer countMetaObjectDocument(String filter) {
        return metaObjectDocumentDao.count(filter);
    }

    @Override
    public Integer countMetaObjectDocument(Long objectId, String objectType, String filter) {
        return metaObjectDocumentDao.count(objectId, objectType, filter);
    }

    @Override
    public Integer countMetaObjectDocument(MetaObject metaObject, String filter) {
        return metaObjectDocumentDao.count(metaObject, filter);
    }

    @Override
    public void uploadMetaObjecctDocument(MetaObject metaObject, String name, String description, String mimeType, File file) throws Exception {
        // The canonical class name is used both as the storage folder and as the objectClass
        // column, so listings by object and the stored files use one class string.
        String objectClass = metaObject.getClass().getCanonicalName();
        // The implementations file the upload under <parent>/<folder>/<file name>, so documents
        // land under their object's class and id. The returned key is what download reads back.
        String path = storageService.uploadDocument(file, String.valueOf(metaObject.getId()), objectClass);
        // The row is built only after the upload returns, so its path names a stored file; an
        // upload that throws leaves no row behind.
        MetaObjectDocumentEntity document = new MetaObjectDocumentEntity();
        document.setObjectId(metaObject.getId());
        document.setObjectClass(objectClass);
        document.setName(name);
        document.setDescription(description);
        document.setPath(path);
        document.setMimeType(mimeType);
        // Size in bytes from File.length(), which gives 0 for a file that does not exist.
        document.setSize(file.length());
        // Goes through saveMetaObjectDocument, so the row gets the same user stamp and flush as a
        // direct save.
        saveMetaObjectDocument(document);
    }

    @Override
    public File downloadMetaObjecctDocument(MetaObject metaObject, MetaObjectDocumentEntity document) throws Exception {
        // The file is fetched by the storage key saved on the row at upload time.
        return storageService.downloadDocument(document.getPath());
    }

    @Override
    public ConfigurationEntity findConfigurationById(Long id) {
        return configurationDao.findById(id);
    }

    @Override
    public ConfigurationEntity findConfigurationByKey(String key) {
        return configurationDao.findByKey(key);
    }

    @Override
    public List<ConfigurationEntity> findConfigurationsByPrefix(String prefix) {
        return configurationDao.findByPrefix(prefix);
    }

    @Override
    public List<ConfigurationEntity> findConfigurations(String filter, Integer offset, Integer limit) {
        // ConfigurationDao binds the filter raw, so the wildcards are added here; null matches all.
        return configurationDao.find(like(filter), offset, limit);
    }

    @Override
    public Integer countConfiguration(String filter) {
        // Wrapped the same way as the list, so a page and its count always use one pattern.
        return configurationDao.count(like(filter));
    }

    @Override
    public ModuleEntity findModuleById(Long id) {
        return moduleDao.findById(id);
    }

    @Override
    public ModuleEntity findModuleByCode(String code) {
        return moduleDao.findByCode(code);
    }

    @Override
    public List<ModuleEntity> findModules() {
        return moduleDao.findAll();
    }

    @Override
    public List<ModuleEntity> findChildModules(ModuleEntity parent) {
        return moduleDao.findChildren(parent);
    }

    @Override
    public SequenceGeneratorEntity findSequenceGeneratorById(Long id) {
        return sequenceGeneratorDao.findById(id);
    }

    @Override
    public SequenceGeneratorEntity findSequenceGeneratorByCode(String code) {
        return sequenceGeneratorDao.findByCode(code);
    }

    @Override
    public List<SequenceGeneratorEntity> findSequenceGenerators(String filter, Integer offset, Integer limit) {
        // Same as configurations: SequenceGeneratorDao binds the filter raw.
        return sequenceGeneratorDao.find(like(filter), offset, limit);
    }

    @Override
    public Integer countSequenceGenerator(String filter) {
        return sequenceGeneratorDao.count(like(filter));
    }

    @Override
    public List<EmailQueueEntity> findEmailInQueue() {
        // The sender's work list: only rows still in QUEUED status.
        return emailQueueDao.find(EmailQueueStatus.QUEUED);
    }

    @Override
    public List<ReminderEntity> findReminders(MetaObject metaObject) {
        return reminderDao.find(metaObject);
    }

    @Override
    public List<ReminderEntity> findRemindersAfter(Date date) {
        // Returns the queued reminders scheduled at or before the date, i.e. those now due.
        return reminderDao.findReminderAfter(date);
    }

    /**
     * GenericDao.save also marks the row ACTIVE and stamps creator id and time; with nobody signed
     * in the creator id stays null.
     */
    @Override
    public void saveMetaObjectAudit(MetaObjectAuditEntity audit) {
        metaObjectAuditDao.save(audit, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void saveMetaObjectComment(MetaObjectCommentEntity comment) {
        // Read once, so the comment's author and the creator stamp are the same user.
        UserEntity user = securityService.getCurrentUser();
        // A comment posted as a bare entity carries no user or date; both columns are required.
        if (comment.getUser() == null) comment.setUser(user);
        if (comment.getPostedDate() == null) comment.setPostedDate(new Date());
        metaObjectCommentDao.save(comment, user);
        entityManager.flush();
    }

    @Override
    public void saveMetaObjectDocument(MetaObjectDocumentEntity document) {
        metaObjectDocumentDao.save(document, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void updateMetaObjectDocument(MetaObjectDocumentEntity document) {
        // GenericDao.update merges, so a detached document works; only the modifier id and time
        // are stamped, creator fields stay as the entity carries them.
        metaObjectDocumentDao.update(document, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void removeMetaObjectDocument(MetaObjectDocumentEntity document) {
        // GenericDao.remove merges a detached document before deleting it; the flush makes a
        // delete that is still referenced fail within this call.
        metaObjectDocumentDao.remove(document, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void saveConfiguration(ConfigurationEntity configuration) {
        configurationDao.save(configuration, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void updateConfiguration(ConfigurationEntity configuration) {
        configurationDao.update(configuration, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void removeConfiguration(ConfigurationEntity configuration) {
        configurationDao.remove(configuration, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void saveModule(ModuleEntity module) {
        moduleDao.save(module, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void updateModule(ModuleEntity module) {
        moduleDao.update(module, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void saveSequenceGenerator(SequenceGeneratorEntity sequenceGenerator) {
        sequenceGeneratorDao.save(sequenceGenerator, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void updateSequenceGenerator(SequenceGeneratorEntity sequenceGenerator) {
        sequenceGeneratorDao.update(sequenceGenerator, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void removeSequenceGenerator(SequenceGeneratorEntity sequenceGenerator) {
        sequenceGeneratorDao.remove(sequenceGenerator, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public String generateSequenceGenerator(String code) {
        // The counter is advanced and flushed first, so the formatted value is the new one.
        SequenceGeneratorEntity generator = nextSequenceGenerator(code);
        // The counter goes through the generator's DecimalFormat pattern, e.g. a pattern of 00000
        // turns 42 into 00042.
        return new DecimalFormat(generator.getSequenceFormat()).format(generator.getCurrentValue());
    }

    @Override
    public String generateFormattedSequenceGenerator(String code, Map<String, Object> params) {
        SequenceGeneratorEntity generator = nextSequenceGenerator(code);
        String sequence = new DecimalFormat(generator.getSequenceFormat()).format(generator.getCurrentValue());
        // Date parts in the reference come from the current time.
        return render(generator.getReferenceFormat(), generator.getPrefix(), sequence, params, new Date());
    }

    @Override
    public String generateFormattedRollingSequenceGenerator(RollingSequenceGeneratorEntity sequenceGenerator, Map<String, Object> params) {
        // Now is the date that picks the period and fills the date parts.
        return generateFormattedRollingSequenceGenerator(sequenceGenerator, params, new Date());
    }

    /**
     * The given generator is the template: each period (day, month or year of the date) gets its
     * own row under the same code, created from the template with the counter at 0.
     */
    @Override
    public String generateFormattedRollingSequenceGenerator(RollingSequenceGeneratorEntity sequenceGenerator, Map<String, Object> params, Date date) {
        // Converted in the JVM's default time zone, so a moment near midnight falls into the day,
        // month or year of the server clock.
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // Period start: for a date on the 17th, DAILY keeps that day, MONTHLY gives the 1st of
        // that month and YEARLY the first day of that year.
        LocalDate start = switch (sequenceGenerator.getRollingType()) {
            case DAILY -> day;
            case MONTHLY -> day.withDayOfMonth(1);
            case YEARLY -> day.withDayOfYear(1);
        };
        // Midnight of the period start as a java.sql.Date; it is both the lookup key and the
        // initiatedDate of a new row.
        Date periodStart = java.sql.Date.valueOf(start);

        // The passed-in generator is only read for its code and settings; its own counter is never
        // advanced here.
        RollingSequenceGeneratorEntity period = rollingSequenceGeneratorDao.findByCodeAndInitiatedDate(sequenceGenerator.getCode(), periodStart);
        if (period == null) {
            // A new period row copies the template's settings, so a later change to the template
            // affects only periods not yet started.
            period = new RollingSequenceGeneratorEntity();
            period.setCode(sequenceGenerator.getCode());
            period.setDescription(sequenceGenerator.getDescription());
            period.setPrefix(sequenceGenerator.getPrefix());
            period.setSequenceFormat(sequenceGenerator.getSequenceFormat());
            period.setReferenceFormat(sequenceGenerator.getReferenceFormat());
            period.setIncrementValue(sequenceGenerator.getIncrementValue());
            period.setRollingType(sequenceGenerator.getRollingType());
            period.setInitiatedDate(periodStart);
            // Starts at 0, so the first number of a period equals the increment, e.g. 1 with an
            // increment of 1.
            period.setCurrentValue(0);
            rollingSequenceGeneratorDao.save(period, securityService.getCurrentUser());
            // Flushed so the new row exists in the database before the update below; it was
            // inserted in this transaction, so it needs no refresh.
            entityManager.flush();
        } else {
            // Re-read under a row lock so concurrent callers take turns on the counter.
            entityManager.refresh(period, LockModeType.PESSIMISTIC_WRITE);
        }
        // Example: counter 41 with increment 1 becomes 42, the value formatted below.
        period.setCurrentValue(period.getCurrentValue() + period.getIncrementValue());
        rollingSequenceGeneratorDao.update(period, securityService.getCurrentUser());
        entityManager.flush();

        // Formatted from the period row and rendered with the given date, not now, so a back-dated
        // call gets the date parts of its own period.
        String sequence = new DecimalFormat(period.getSequenceFormat()).format(period.getCurrentValue());
        return render(period.getReferenceFormat(), period.getPrefix(), sequence, params, date);
    }

    /**
     * The counter in base 36, upper-case, e.g. 35 gives "Z" and 36 gives "10".
     */
    @Override
    public String generateAlphanumericSequenceGenerator(String code) {
        SequenceGeneratorEntity generator = nextSequenceGenerator(code);
        return Integer.toString(generator.getCurrentValue(), 36).toUpperCase();
    }

    @Override
    public void saveEmailQueue(EmailQueueEntity email) {
        // Hibernate writes explicit nulls, so the column defaults never apply; the queue query
        // only sees QUEUED rows.
        if (email.getQueueStatus() == null) email.setQueueStatus(EmailQueueStatus.QUEUED);
        if (email.getRetryCount() == null) email.setRetryCount(0);
        emailQueueDao.save(email, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void updateEmailQueue(EmailQueueEntity email) {
        emailQueueDao.update(email, securityService.getCurrentUser());
        entityManager.flush();
    }

    /**
     * Only queues the message; sending is left to whatever reads the SMS queue.
     */
    @Override
    public void sendSms(SmsQueueEntity sms) {
        smsQueueDao.save(sms, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void saveReminder(ReminderEntity reminder) {
        // As for e-mails, the column default is never applied, and due reminders are read as QUEUED.
        if (reminder.getReminderStatus() == null) reminder.setReminderStatus(ReminderStatus.QUEUED);
        reminderDao.save(reminder, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void updateReminder(ReminderEntity reminder) {
        reminderDao.update(reminder, securityService.getCurrentUser());
        entityManager.flush();
    }

    @Override
    public void cancelAllReminders(MetaObject metaObject) {
        // Unlike the other writes, no user is passed and no flush is made here.
        reminderDao.cancelAllReminders(metaObject);
    }

    /**
     * The audit row needs a user, so an event logged with nobody signed in fails.
     */
    @Override
    public void logEvent(String message, MetaObject metaObject) {
        UserEntity user = securityService.getCurrentUser();
        MetaObjectAuditEntity audit = new MetaObjectAuditEntity();
        // Object id plus canonical class name identify the audited object, the same pair
        // uploadMetaObjecctDocument stores for documents.
        audit.setObjectId(metaObject.getId());
        audit.setObjectClass(metaObject.getClass().getCanonicalName());
        audit.setMessage(message);
        audit.setLoggedDate(new Date());
        audit.setUser(user);
        metaObjectAuditDao.save(audit, user);
        entityManager.flush();
    }

    /**
     * Loads the generator and advances it by its increment. The row is re-read under a lock, as
     * the annotations on SequenceGeneratorDao.findByCode have no effect on a hand-written DAO.
     */
    private SequenceGeneratorEntity nextSequenceGenerator(String code) {
        // The code must name an existing generator row.
        SequenceGeneratorEntity generator = sequenceGeneratorDao.findByCode(code);
        // PESSIMISTIC_WRITE reloads the row with a write lock held until the transaction ends, so
        // a second caller waits and then sees the advanced counter.
        entityManager.refresh(generator, LockModeType.PESSIMISTIC_WRITE);
        // Example: current value 41 with increment 1 becomes 42, the value the caller formats.
        generator.setCurrentValue(generator.getCurrentValue() + generator.getIncrementValue());
        sequenceGeneratorDao.update(generator, securityService.getCurrentUser());
        // Flushed while the lock is held; the lock itself lasts until commit.
        entityManager.flush();
        return generator;
    }

    private static String like(String filter) {
        // Example: null gives %% and matches everything, abc gives %abc%; a % or _ typed in the
        // filter still acts as a wildcard.
        return "%" + (filter == null ? "" : filter) + "%";
    }

    /**
     * Fills the ${name} placeholders of the reference format; unknown names are left as written.
     */
    private static String render(String referenceFormat, String prefix, String sequence, Map<String, Object> params, Date date) {
        // Built fresh per call, so params from one call never reach another.
        Map<String, Object> values = new HashMap<>();
        for (SimpleDateFormat format : DATE_FORMATS) {
            // The shared formats are not thread-safe.
            synchronized (format) {
                // Keyed by the pattern text, e.g. the yyyy format puts the four-digit year of the
                // date under yyyy.
                values.put(format.toPattern(), format.format(date));
            }
        }
        // Insertion order sets precedence: params override date parts, and prefix and sequence,
        // put last, override params of the same name.
        if (params != null) values.putAll(params);
        // A null prefix renders as empty rather than as the text null.
        values.put(SequenceGeneratorConstants.PREFIX, prefix == null ? "" : prefix);
        values.put(SequenceGeneratorConstants.SEQUENCE, sequence);
        Matcher matcher = PLACEHOLDER.matcher(referenceFormat);
        // Example: params {dept=HR} and format ${dept}-${x} give HR-${x}, as x has no value.
        // quoteReplacement keeps $ and \ in values literal; a param mapped to null renders as the
        // text null.
        return matcher.replaceAll(m -> Matcher.quoteReplacement(String.valueOf(values.getOrDefault(m.group(1), m.group()))));
    }
}
