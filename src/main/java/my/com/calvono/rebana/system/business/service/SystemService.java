/*
 * Declares the service contract of the system module: lookup, paged search and count for
 * meta-object audits, comments and documents, configurations, modules and sequence generators,
 * plus saving, sequence generation, email, SMS, reminder and event-log operations. Each paged
 * finder takes a row offset and a limit and has a matching count that takes the same filter, so
 * callers can work out page totals. Meta-object data can be reached three ways: unscoped, by an
 * objectId and objectType pair, or through a MetaObject.
 */
package my.com.calvono.rebana.system.business.service;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.core.domain.MetaObject;
import my.com.calvono.rebana.system.domain.model.ConfigurationEntity;
import my.com.calvono.rebana.system.domain.model.EmailQueueEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectAuditEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectCommentEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectDocumentEntity;
import my.com.calvono.rebana.system.domain.model.ModuleEntity;
import my.com.calvono.rebana.system.domain.model.ReminderEntity;
import my.com.calvono.rebana.system.domain.model.RollingSequenceGeneratorEntity;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorEntity;
import my.com.calvono.rebana.system.domain.model.SmsQueueEntity;

public interface SystemService {

	// Meta Object Audit
	MetaObjectAuditEntity findMetaObjectAuditById(Long id);
	/**
	 * The offset counts rows, not pages; the controller passes page × LIMIT.
	 */
	List<MetaObjectAuditEntity> findMetaObjectAudits(String filter, Integer offset, Integer limit);
	/**
	 * Narrows the search to one object, named by its id and a type string.
	 */
	List<MetaObjectAuditEntity> findMetaObjectAudits(Long objectId, String objectType, String filter, Integer offset, Integer limit);
	/**
	 * The same scope, given as a MetaObject instead of separate id and type.
	 */
	List<MetaObjectAuditEntity> findMetaObjectAudits(MetaObject metaObject, String filter, Integer offset, Integer limit);
	/**
	 * Takes only the filter, with no offset or limit, so it gives the total for paging: 45 rows
	 * with a limit of 20 make 3 pages.
	 */
	Integer countMetaObjectAudit(String filter);
	Integer countMetaObjectAudit(Long objectId, String objectType, String filter);
	Integer countMetaObjectAudit(MetaObject metaObject, String filter);

	// Meta Object Comment
	MetaObjectCommentEntity findMetaObjectCommentById(Long id);
	List<MetaObjectCommentEntity> findMetaObjectComments(String filter, Integer offset, Integer limit);
	List<MetaObjectCommentEntity> findMetaObjectComments(Long objectId, String objectType, String filter, Integer offset, Integer limit);
	List<MetaObjectCommentEntity> findMetaObjectComments(MetaObject metaObject, String filter, Integer offset, Integer limit);
	Integer countMetaObjectComment(String filter);
	Integer countMetaObjectComment(Long objectId, String objectType, String filter);
	Integer countMetaObjectComment(MetaObject metaObject, String filter);

	// Meta Object Document
	MetaObjectDocumentEntity findMetaObjectDocumentById(Long id);
	List<MetaObjectDocumentEntity> findMetaObjectDocuments(String filter, Integer offset, Integer limit);
	List<MetaObjectDocumentEntity> findMetaObjectDocuments(Long objectId, String objectType, String filter, Integer offset, Integer limit);
	List<MetaObjectDocumentEntity> findMetaObjectDocuments(MetaObject metaObject, String filter, Integer offset, Integer limit);
	Integer countMetaObjectDocument(String filter);
	Integer countMetaObjectDocument(Long objectId, String objectType, String filter);
	Integer countMetaObjectDocument(MetaObject metaObject, String filter);
	/**
	 * Takes the file plus a name, description and MIME type for the given meta object; it is
	 * declared to throw Exception, so callers must handle any failure.
	 */
	void uploadMetaObjecctDocument(MetaObject metaObject, String name, String description, String mimeType, File file) throws Exception;
	/**
	 * Returns a File for one document record of the meta object; it also throws a checked
	 * Exception.
	 */
	File downloadMetaObjecctDocument(MetaObject metaObject, MetaObjectDocumentEntity document) throws Exception;

    // System
    ConfigurationEntity findConfigurationById(Long id);
    /**
     * The controller uses this lookup before each get, update and delete of a configuration.
     */
    ConfigurationEntity findConfigurationByKey(String key);
    /**
     * Returns every configuration whose key matches the prefix, with no paging.
     */
    List<ConfigurationEntity> findConfigurationsByPrefix(String prefix);
    List<ConfigurationEntity> findConfigurations(String filter, Integer offset, Integer limit);
    Integer countConfiguration(String filter);

    ModuleEntity findModuleById(Long id);
    ModuleEntity findModuleByCode(String code);
    List<ModuleEntity> findModules();
    /**
     * Returns the modules directly under the given parent.
     */
    List<ModuleEntity> findChildModules(ModuleEntity parent);

    SequenceGeneratorEntity findSequenceGeneratorById(Long id);
    /**
     * The controller uses this lookup before each get, update and delete of a generator.
     */
    SequenceGeneratorEntity findSequenceGeneratorByCode(String code);
    List<SequenceGeneratorEntity> findSequenceGenerators(String filter, Integer offset, Integer limit);
    Integer countSequenceGenerator(String filter);

    List<EmailQueueEntity> findEmailInQueue();

    List<ReminderEntity> findReminders(MetaObject metaObject);
    List<ReminderEntity> findRemindersAfter(Date date);

    void saveMetaObjectAudit(MetaObjectAuditEntity audit);
    void saveMetaObjectComment(MetaObjectCommentEntity comment);
    void saveMetaObjectDocument(MetaObjectDocumentEntity document);
    void updateMetaObjectDocument(MetaObjectDocumentEntity document);
    void removeMetaObjectDocument(MetaObjectDocumentEntity document);
    void saveConfiguration(ConfigurationEntity configuration);
    void updateConfiguration(ConfigurationEntity configuration);
    void removeConfiguration(ConfigurationEntity configuration);
    void saveModule(ModuleEntity module);
    void updateModule(ModuleEntity module);
    void saveSequenceGenerator(SequenceGeneratorEntity sequenceGenerator);
    void updateSequenceGenerator(SequenceGeneratorEntity sequenceGenerator);
    void removeSequenceGenerator(SequenceGeneratorEntity sequenceGenerator);
    /**
     * Returns the next value of the generator named by code, as a String.
     */
    String generateSequenceGenerator(String code);
    /**
     * Like the plain form, but the params map supplies values used when formatting the result.
     */
    String generateFormattedSequenceGenerator(String code, Map<String, Object> params);
    /**
     * Takes the rolling generator entity itself rather than a code.
     */
    String generateFormattedRollingSequenceGenerator(RollingSequenceGeneratorEntity sequenceGenerator, Map<String, Object> params);
    /**
     * Adds an explicit Date, which the two-argument overload does not take.
     */
    String generateFormattedRollingSequenceGenerator(RollingSequenceGeneratorEntity sequenceGenerator, Map<String, Object> params, Date date);
    String generateAlphanumericSequenceGenerator(String code);
    void saveEmailQueue(EmailQueueEntity email);
    void updateEmailQueue(EmailQueueEntity email);
    /**
     * Unlike email, which is saved to and updated in a queue, SMS has a single send operation
     * here.
     */
    void sendSms(SmsQueueEntity sms);
    void saveReminder(ReminderEntity reminder);
    void updateReminder(ReminderEntity reminder);
    /**
     * Cancels every reminder linked to the given meta object at once.
     */
    void cancelAllReminders(MetaObject metaObject);

    /**
     * Records a free-text message against a meta object.
     */
    void logEvent(String message, MetaObject metaObject);
}
