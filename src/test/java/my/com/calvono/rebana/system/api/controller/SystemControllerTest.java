/*
 * Tests the system module through its REST endpoints and SystemService. Configurations are saved,
 * listed by filter, found by key, id and prefix, updated and deleted. Comments and audits record
 * the current user. Sequence generators count up and fill a reference format, modules are listed
 * in ordinal order with their parents, and documents are created, read, changed and removed. Keys,
 * codes and names come from unique, so each filter finds only this test's rows. Auditing is
 * triggered by publishing a BusinessEvent subclass through the application's publisher.
 */
package my.com.calvono.rebana.system.api.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Year;
import java.util.List;
import java.util.Map;

import my.com.calvono.rebana.common.domain.model.StateCodeEntity;
import my.com.calvono.rebana.core.business.event.BusinessEvent;
import my.com.calvono.rebana.example.ExampleHostTest;
import my.com.calvono.rebana.system.business.service.SystemService;
import my.com.calvono.rebana.system.domain.model.ConfigurationEntity;
import my.com.calvono.rebana.system.domain.model.ModuleEntity;
import my.com.calvono.rebana.system.domain.model.SequenceGeneratorEntity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@SuppressWarnings({"rawtypes", "unchecked"})
class SystemControllerTest extends ExampleHostTest {

    @Autowired
    private SystemService systemService;

    @Autowired
    private ApplicationEventPublisher publisher;

    /** What a host publishes: an event about one of its records. */
    static class ApprovedEvent extends BusinessEvent {
        /**
         * This note becomes the event's annotation. The audit listing's filter matches it, which
         * lets the test find exactly its own row.
         */
        private final String note;

        ApprovedEvent(Object source, String note) {
            super(source);
            this.note = note;
        }

        @Override
        protected String getAnnotation() {
            return note;
        }
    }

    @Test
    void savedConfigurationIsListedAndFoundByItsKey() {
        HttpHeaders admin = admin();
        String key = unique("mail.host.");
        // The configuration is created by key and value, and the answer must be 200.
        assertThat(rest.exchange("/api/system/configurations", HttpMethod.POST,
                new HttpEntity<>(Map.of("key", key, "value", "localhost"), admin), Map.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);

        List<Map> listed = rest.exchange("/api/system/configurations?filter=" + key, HttpMethod.GET,
                new HttpEntity<>(admin), List.class).getBody();
        // Filtering by the fresh key returns that one configuration and nothing else.
        assertThat(listed).extracting(c -> c.get("key")).containsExactly(key);
        assertThat(rest.exchange("/api/system/configurations", HttpMethod.GET, new HttpEntity<>(admin), List.class)
                .getBody()).isNotEmpty();
        // A configuration can also be fetched by its key in the path.
        assertThat(rest.exchange("/api/system/configurations/" + key, HttpMethod.GET, new HttpEntity<>(admin),
                Map.class).getBody()).containsEntry("value", "localhost");
    }

    @Test
    void commentIsPostedAsTheCurrentUser() {
        HttpHeaders admin = admin();
        String message = unique("note ");
        // The body carries no user: the comment is attributed to whoever the bearer headers
        // authenticate. This post's status is not checked, so a failure shows up in the listing
        // below.
        rest.exchange("/api/system/meta-object-comments", HttpMethod.POST,
                new HttpEntity<>(Map.of("objectId", 1, "objectClass", "example.Record", "message", message), admin), Map.class);

        List<Map> comments = rest.exchange("/api/system/meta-object-comments?filter=" + message, HttpMethod.GET,
                new HttpEntity<>(admin), List.class).getBody();
        assertThat(comments).hasSize(1);
        assertThat((Map) comments.get(0).get("user")).containsEntry("name", "admin");
    }

    @Test
    void sequenceGeneratorCountsUpAndFillsTheReferenceFormat() {
        String code = unique("INV");
        SequenceGeneratorEntity generator = new SequenceGeneratorEntity();
        generator.setCode(code);
        generator.setDescription("Invoices");
        generator.setPrefix("INV");
        generator.setSequenceFormat("0000");
        generator.setReferenceFormat("${prefix}/${yyyy}/${sequence}");
        generator.setIncrementValue(1);
        // With current value 0 and increment 1, the first call yields 1, padded to 0001 and set
        // into the reference. The first result is INV/<year>/0001 and the next is INV/<year>/0002.
        generator.setCurrentValue(0);
        systemService.saveSequenceGenerator(generator);

        String year = Year.now().toString();
        // An empty map supplies no extra values. The year comes from the current date, read here
        // through Year.now().
        assertThat(systemService.generateFormattedSequenceGenerator(code, Map.of())).isEqualTo("INV/" + year + "/0001");
        assertThat(systemService.generateFormattedSequenceGenerator(code, Map.of())).isEqualTo("INV/" + year + "/0002");
    }

    @Test
    void configurationIsUpdatedFoundByIdAndPrefixAndDeleted() {
        HttpHeaders admin = admin();
        String prefix = unique("sms.");
        call(HttpMethod.POST, "/api/system/configurations", Map.of("key", prefix + "url", "value", "http://127.0.0.1"), admin, Map.class);
        // The second configuration stores a number in valueLong instead of a text value.
        call(HttpMethod.POST, "/api/system/configurations", Map.of("key", prefix + "port", "valueLong", 80), admin, Map.class);
        // The update sets only the number and a description. The key comes from the path.
        call(HttpMethod.PUT, "/api/system/configurations/" + prefix + "port",
                Map.of("valueLong", 8080, "description", "Gateway port"), admin, Map.class);

        ConfigurationEntity port = systemService.findConfigurationByKey(prefix + "port");
        assertThat(port.getValueLong()).isEqualTo(8080L);
        assertThat(systemService.findConfigurationById(port.getId()).getDescription()).isEqualTo("Gateway port");
        // The prefix is searched in upper case and still finds both keys, so prefix matching
        // ignores case.
        assertThat(systemService.findConfigurationsByPrefix(prefix.toUpperCase())).extracting(ConfigurationEntity::getKey)
                .containsExactlyInAnyOrder(prefix + "url", prefix + "port");
        assertThat(systemService.countConfiguration(prefix)).isEqualTo(2);

        call(HttpMethod.DELETE, "/api/system/configurations/" + prefix + "port", null, admin, Map.class);
        // After the delete, a GET by key gives no body.
        assertThat(call(HttpMethod.GET, "/api/system/configurations/" + prefix + "port", null, admin, Map.class)).isNull();
    }

    @Test
    void modulesAreListedInOrderAndFoundByIdCodeAndParent() {
        ModuleEntity parent = new ModuleEntity();
        parent.setCode(unique("FIN"));
        // Ordinals -2 and -1 put the parent ahead of the child in the ordered listing.
        parent.setOrdinal(-2);
        parent.setEnabled(true);
        systemService.saveModule(parent);
        ModuleEntity child = new ModuleEntity();
        child.setCode(unique("FIN-AP"));
        child.setOrdinal(-1);
        // The child is linked to its parent, and findChildModules returns exactly this child.
        child.setParent(parent);
        systemService.saveModule(child);

        assertThat(systemService.findModuleByCode(child.getCode()).getId()).isEqualTo(child.getId());
        assertThat(systemService.findModuleById(parent.getId()).getCode()).isEqualTo(parent.getCode());
        assertThat(systemService.findChildModules(parent)).extracting(ModuleEntity::getCode).containsExactly(child.getCode());

        List<Map> modules = call(HttpMethod.GET, "/api/system/modules", null, admin(), List.class);
        List<Object> codes = modules.stream().map(m -> m.get("code")).toList();
        // isNotNegative makes sure the parent is in the list at all before its position is
        // compared with the child's.
        assertThat(codes.indexOf(parent.getCode())).isNotNegative().isLessThan(codes.indexOf(child.getCode()));
        // Each listed module carries its parent as a nested object that includes the parent's
        // code.
        assertThat((Map) modules.get(codes.indexOf(child.getCode())).get("parent")).containsEntry("code", parent.getCode());
    }

    @Test
    void sequenceGeneratorIsCreatedListedUpdatedAndDeleted() {
        HttpHeaders admin = admin();
        String code = unique("PO");
        call(HttpMethod.POST, "/api/system/sequence-generators", Map.of("code", code, "description", "Purchase orders",
                "sequenceFormat", "000", "referenceFormat", "PO${sequence}", "incrementValue", 1, "currentValue", 0), admin, Map.class);
        // The filter "purchase" finds the generator through its description "Purchase orders",
        // whatever the case.
        assertThat(call(HttpMethod.GET, "/api/system/sequence-generators?filter=purchase", null, admin, List.class))
                .extracting(g -> ((Map) g).get("code")).contains(code);

        call(HttpMethod.PUT, "/api/system/sequence-generators/" + code, Map.of("description", "Orders",
                "sequenceFormat", "00000", "referenceFormat", "PO${sequence}", "incrementValue", 5, "currentValue", 100), admin, Map.class);
        assertThat(call(HttpMethod.GET, "/api/system/sequence-generators/" + code, null, admin, Map.class))
                .containsEntry("description", "Orders").containsEntry("currentValue", 100);
        // 100 plus the increment of 5 gives 105, and the format 00000 pads it to "00105". The
        // reference format is not applied here.
        assertThat(systemService.generateSequenceGenerator(code)).isEqualTo("00105");

        call(HttpMethod.DELETE, "/api/system/sequence-generators/" + code, null, admin, Map.class);
        assertThat(systemService.countSequenceGenerator(code)).isZero();
    }

    @Test
    void publishedBusinessEventIsWrittenToTheAuditLog() {
        StateCodeEntity record = new StateCodeEntity();
        // The record is never saved. It only serves as the event's source, giving id 42 and its
        // class name to the audit row.
        record.setId(42L);
        String note = unique("approved ");
        // The user is set only around publishEvent, and the audit still names admin, so the user
        // is read while the event is handled within that call.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("admin", null, List.of()));
        try {
            publisher.publishEvent(new ApprovedEvent(record, note));
        } finally {
            SecurityContextHolder.clearContext();
        }

        List<Map> audits = call(HttpMethod.GET, "/api/system/meta-object-audits?filter=" + note, null, admin(), List.class);
        assertThat(audits).hasSize(1);
        assertThat(audits.get(0)).containsEntry("objectId", 42).containsEntry("objectClass", StateCodeEntity.class.getCanonicalName());
        assertThat((Map) audits.get(0).get("user")).containsEntry("name", "admin");
        // The service finds the same single audit from the source record and the note.
        assertThat(systemService.findMetaObjectAudits(record, note, 0, 20)).hasSize(1);
    }

    @Test
    void documentIsCreatedFoundUpdatedAndDeleted() {
        HttpHeaders admin = admin();
        String name = unique("invoice-");
        // The document belongs to object 7 of class example.Invoice and is found again through the
        // list filter on its name.
        call(HttpMethod.POST, "/api/system/meta-object-documents", Map.of("objectId", 7, "objectClass", "example.Invoice",
                "name", name + ".pdf", "path", "invoices/" + name, "mimeType", "application/pdf", "size", 1024), admin, Map.class);
        List<Map> listed = call(HttpMethod.GET, "/api/system/meta-object-documents?filter=" + name, null, admin, List.class);
        assertThat(listed).hasSize(1);
        Object id = listed.get(0).get("id");

        // The update replaces the name, MIME type and size, and the GET by id then shows all three
        // new values.
        call(HttpMethod.PUT, "/api/system/meta-object-documents/" + id, Map.of("name", name + ".txt", "path", "invoices/" + name,
                "mimeType", "text/plain", "size", 10), admin, Map.class);
        assertThat(call(HttpMethod.GET, "/api/system/meta-object-documents/" + id, null, admin, Map.class))
                .containsEntry("name", name + ".txt").containsEntry("mimeType", "text/plain").containsEntry("size", 10);

        // After deletion, the same filter finds nothing.
        call(HttpMethod.DELETE, "/api/system/meta-object-documents/" + id, null, admin, Map.class);
        assertThat(call(HttpMethod.GET, "/api/system/meta-object-documents?filter=" + name, null, admin, List.class)).isEmpty();
    }
}
