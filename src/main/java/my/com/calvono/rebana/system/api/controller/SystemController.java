/*
 * Exposes REST endpoints under /api/system for configurations, modules, sequence generators and
 * meta-object audits, comments and documents, passing every read and write to SystemService. List
 * endpoints turn a zero-based page number into an offset of page times ApplicationConstants.LIMIT
 * and fetch LIMIT rows. Updates and deletes first load the stored entity by the key, code or id in
 * the path, then act on that loaded instance. Updates copy only chosen fields from the request
 * body onto it. Every write answers 200 with an ApplicationSuccess body.
 */
package my.com.calvono.rebana.system.api.controller;

import java.util.List;

import my.com.calvono.rebana.core.api.ApplicationConstants;
import my.com.calvono.rebana.core.api.vo.ApplicationSuccess;
import my.com.calvono.rebana.system.business.service.SystemService;
import my.com.calvono.rebana.system.domain.model.ConfigurationEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectAuditEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectCommentEntity;
import my.com.calvono.rebana.system.domain.model.MetaObjectDocumentEntity;
import my.com.calvono.rebana.system.domain.model.ModuleEntity;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorEntity;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system")
public class SystemController {

	/**
	 * The only collaborator, injected through the constructor; the controller keeps no other state
	 * between requests.
	 */
	private final SystemService systemService;

	public SystemController(SystemService systemService) {
		this.systemService = systemService;
	}

	@GetMapping("/configurations")
	public List<ConfigurationEntity> listConfigurations(
			@RequestParam(required = false) String filter,
			@RequestParam(defaultValue = "0") Integer page) {
		// Page 0 gives offset 0 and page 2 gives offset 2 × LIMIT, so rows come back in fixed-size
		// windows; filter is null when the parameter is omitted.
		return systemService.findConfigurations(filter, page * ApplicationConstants.LIMIT, ApplicationConstants.LIMIT);
	}

	@GetMapping("/configurations/{key}")
	public ConfigurationEntity getConfiguration(@PathVariable String key) {
		return systemService.findConfigurationByKey(key);
	}

	@PostMapping("/configurations")
	public ResponseEntity<?> saveConfiguration(@RequestBody ConfigurationEntity body) {
		// The body goes to the service exactly as bound from JSON, with nothing merged or checked
		// here.
		systemService.saveConfiguration(body);
		return ResponseEntity.ok(ApplicationSuccess.added());
	}

	@PutMapping("/configurations/{key}")
	public ResponseEntity<?> updateConfiguration(@PathVariable String key, @RequestBody ConfigurationEntity body) {
		// Loading the stored row first means the key in the path, not any key in the body, decides
		// which entry changes.
		ConfigurationEntity existing = systemService.findConfigurationByKey(key);
		// Only the four value columns and the description are copied; every other field in the
		// body is ignored. Each getter's result is passed on as is, including null.
		existing.setValue(body.getValue());
		existing.setValueDouble(body.getValueDouble());
		existing.setValueLong(body.getValueLong());
		existing.setValueByteArray(body.getValueByteArray());
		existing.setDescription(body.getDescription());
		// Persists the loaded instance, which now carries the new values.
		systemService.updateConfiguration(existing);
		return ResponseEntity.ok(ApplicationSuccess.updated());
	}

	@DeleteMapping("/configurations/{key}")
	public ResponseEntity<?> deleteConfiguration(@PathVariable String key) {
		ConfigurationEntity existing = systemService.findConfigurationByKey(key);
		// Removal is handed the loaded entity rather than the raw key.
		systemService.removeConfiguration(existing);
		return ResponseEntity.ok(ApplicationSuccess.deleted());
	}

	@GetMapping("/modules")
	public List<ModuleEntity> listModules() {
		// Unlike the other list endpoints, this one takes no filter or page and returns what the
		// service gives in one call.
		return systemService.findModules();
	}

	@GetMapping("/sequence-generators")
	public List<SequenceGeneratorEntity> listSequenceGenerators(
			@RequestParam(required = false) String filter,
			@RequestParam(defaultValue = "0") Integer page) {
		// Same paging as configurations: the offset is page × LIMIT.
		return systemService.findSequenceGenerators(filter, page * ApplicationConstants.LIMIT, ApplicationConstants.LIMIT);
	}

	@GetMapping("/sequence-generators/{code}")
	public SequenceGeneratorEntity getSequenceGenerator(@PathVariable String code) {
		return systemService.findSequenceGeneratorByCode(code);
	}

	@PostMapping("/sequence-generators")
	public ResponseEntity<?> saveSequenceGenerator(@RequestBody SequenceGeneratorEntity body) {
		systemService.saveSequenceGenerator(body);
		return ResponseEntity.ok(ApplicationSuccess.added());
	}

	@PutMapping("/sequence-generators/{code}")
	public ResponseEntity<?> updateSequenceGenerator(@PathVariable String code, @RequestBody SequenceGeneratorEntity body) {
		// The code in the path selects the generator; the code field in the body plays no part.
		SequenceGeneratorEntity existing = systemService.findSequenceGeneratorByCode(code);
		existing.setDescription(body.getDescription());
		existing.setPrefix(body.getPrefix());
		existing.setSequenceFormat(body.getSequenceFormat());
		existing.setReferenceFormat(body.getReferenceFormat());
		existing.setIncrementValue(body.getIncrementValue());
		// currentValue is also taken from the body, so this update replaces the stored current
		// value with whatever the request sends.
		existing.setCurrentValue(body.getCurrentValue());
		systemService.updateSequenceGenerator(existing);
		return ResponseEntity.ok(ApplicationSuccess.updated());
	}

	@DeleteMapping("/sequence-generators/{code}")
	public ResponseEntity<?> deleteSequenceGenerator(@PathVariable String code) {
		SequenceGeneratorEntity existing = systemService.findSequenceGeneratorByCode(code);
		systemService.removeSequenceGenerator(existing);
		return ResponseEntity.ok(ApplicationSuccess.deleted());
	}

	@GetMapping("/meta-object-audits")
	public List<MetaObjectAuditEntity> listAudits(
			@RequestParam(required = false) String filter,
			@RequestParam(defaultValue = "0") Integer page) {
		// Audits are read-only through this controller; this list endpoint is the only one for
		// them.
		return systemService.findMetaObjectAudits(filter, page * ApplicationConstants.LIMIT, ApplicationConstants.LIMIT);
	}

	@GetMapping("/meta-object-comments")
	public List<MetaObjectCommentEntity> listComments(
			@RequestParam(required = false) String filter,
			@RequestParam(defaultValue = "0") Integer page) {
		return systemService.findMetaObjectComments(filter, page * ApplicationConstants.LIMIT, ApplicationConstants.LIMIT);
	}

	@PostMapping("/meta-object-comments")
	public ResponseEntity<?> saveComment(@RequestBody MetaObjectCommentEntity body) {
		// Comments can be listed and added here, but no endpoint updates or deletes them.
		systemService.saveMetaObjectComment(body);
		return ResponseEntity.ok(ApplicationSuccess.added());
	}

	@GetMapping("/meta-object-documents")
	public List<MetaObjectDocumentEntity> listDocuments(
			@RequestParam(required = false) String filter,
			@RequestParam(defaultValue = "0") Integer page) {
		return systemService.findMetaObjectDocuments(filter, page * ApplicationConstants.LIMIT, ApplicationConstants.LIMIT);
	}

	@GetMapping("/meta-object-documents/{id}")
	public MetaObjectDocumentEntity getDocument(@PathVariable Long id) {
		// The id is bound from the path as a Long, so a non-numeric id fails type conversion
		// before this call.
		return systemService.findMetaObjectDocumentById(id);
	}

	@PostMapping("/meta-object-documents")
	public ResponseEntity<?> saveDocument(@RequestBody MetaObjectDocumentEntity body) {
		systemService.saveMetaObjectDocument(body);
		return ResponseEntity.ok(ApplicationSuccess.added());
	}

	@PutMapping("/meta-object-documents/{id}")
	public ResponseEntity<?> updateDocument(@PathVariable Long id, @RequestBody MetaObjectDocumentEntity body) {
		MetaObjectDocumentEntity existing = systemService.findMetaObjectDocumentById(id);
		// Only these five metadata fields are copied; the row's identity comes from the id in the
		// path.
		existing.setName(body.getName());
		existing.setDescription(body.getDescription());
		existing.setPath(body.getPath());
		existing.setMimeType(body.getMimeType());
		existing.setSize(body.getSize());
		systemService.updateMetaObjectDocument(existing);
		return ResponseEntity.ok(ApplicationSuccess.updated());
	}

	@DeleteMapping("/meta-object-documents/{id}")
	public ResponseEntity<?> deleteDocument(@PathVariable Long id) {
		MetaObjectDocumentEntity existing = systemService.findMetaObjectDocumentById(id);
		// As with the other deletes, the stored entity is looked up first and handed to the
		// service.
		systemService.removeMetaObjectDocument(existing);
		return ResponseEntity.ok(ApplicationSuccess.deleted());
	}
}
